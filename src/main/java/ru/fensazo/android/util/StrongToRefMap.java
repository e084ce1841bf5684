package ru.fensazo.android.util;

import android.support.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A mapping from strong {@link Object#hashCode} and {@link Object#equals}-based keys to possible cleared values (i.e. values without strong references).
 * <p>
 * The class uses {@link WeakReference weak references} and {@link SoftReference soft references} for values.
 * A value's reference is cleared when the value object becomes weakly reachable or soft reachable accordingly.
 *
 * @param <K>
 * 		the type of keys
 * @param <V>
 * 		the type of mapped values
 * @see WeakValueRef
 * @see SoftValueRef
 */
@SuppressWarnings("WeakerAccess")
public final class StrongToRefMap<K, V> implements Map<K, V> {
	/**
	 * Backing map supplied by the caller. It holds the references, not the values.
	 */
	private final Map<K, ValueRef<V>> map;
	private final RefType refType;

	public StrongToRefMap(Map<K, ValueRef<V>> map) {
		this(map, RefType.WEAK);
	}

	public StrongToRefMap(Map<K, ValueRef<V>> map, RefType refType) {
		this.map = map;
		this.refType = refType;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Wraps the argument so that equals compares referents. A stored weak ref to "a" matches
		// "a", and a cleared ref matches only null.
		return map.containsValue(new StrongValueRef<V>((V) value));
	}

	/**
	 * Not supported, and neither is values(). Iterate keySet and call get instead.
	 */
	@NonNull
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public V get(Object key) {
		// A cleared reference reads as null and its entry is dropped here. Until then,
		// containsKey, size, isEmpty and keySet still count it.
		final ValueRef<V> ref = map.get(key);
		final V value;
		if (ref == null) {
			value = null;
		} else {
			value = ref.get();
			if (value == null) {
				map.remove(key);
			}
		}
		return value;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@NonNull
	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public V put(K key, V value) {
		// A null value is stored as a reference that reads as null, so a later get removes it.
		final ValueRef<V> ref = refType.create(value);
		final ValueRef<V> previousValue = map.put(key, ref);
		// Returns the previous value, or null when it was absent or already cleared.
		return previousValue == null ? null : previousValue.get();
	}

	@Override
	public void putAll(@NonNull Map<? extends K, ? extends V> another) {
		for (Entry<? extends K, ? extends V> entry : another.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		final ValueRef<V> oldValue = map.remove(key);
		return oldValue == null ? null : oldValue.get();
	}

	@Override
	public int size() {
		return map.size();
	}

	@NonNull
	@Override
	public Collection<V> values() {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * A reference type to use in a {@link StrongToRefMap} instance.
	 */
	public enum RefType {
		WEAK {
			@Override
			public <T> ValueRef<T> create(T value) {
				return new WeakValueRef<T>(value);
			}
		},

		SOFT {
			@Override
			public <T> ValueRef<T> create(T value) {
				return new SoftValueRef<T>(value);
			}
		};

		public abstract <T> ValueRef<T> create(T value);
	}

	/**
	 * A reference used to store mapped values in a {@link StrongToRefMap} instance.
	 *
	 * @param <T>
	 * 		the type of the referent
	 */
	interface ValueRef<T> {
		/**
		 * Returns a reference to the value.
		 *
		 * @return the reference to the value, or {@code null} if the reference has been cleared
		 */
		T get();
	}

	/**
	 * A non-clearable {@link ValueRef} implementation that provides a strong reference to a value (i.e. to the referent).
	 *
	 * @param <T>
	 * 		the type of the referent
	 */
	static class StrongValueRef<T> implements ValueRef<T> {
		T value;

		StrongValueRef(T value) {
			this.value = value;
		}

		/**
		 * Returns a strong reference to the value.
		 *
		 * @return a strong reference to the value
		 */
		@Override
		public T get() {
			return value;
		}

		@Override
		public int hashCode() {
			return referenceHashCode(this);
		}

		@Override
		public boolean equals(Object another) {
			return referenceEquals(this, another);
		}

		/**
		 * The hash follows the referent and drops to 0 once it is cleared, so a ref's hash can
		 * change over time.
		 */
		static <T> int referenceHashCode(ValueRef<T> ref) {
			final T value = ref.get();
			return value == null ? 0 : value.hashCode();
		}

		/**
		 * Unwraps java.lang.ref.Reference arguments, so a weak or soft ref equals a raw value or
		 * another Reference with an equal referent. Two cleared refs are equal.
		 */
		static boolean referenceEquals(ValueRef ref, Object another) {
			final Object value = ref.get();
			final Object anotherValue;
			if (another instanceof Reference) {
				anotherValue = ((Reference) another).get();
			} else {
				anotherValue = another;
			}

			//noinspection EqualsBetweenInconvertibleTypes
			return value == null ? anotherValue == null : value.equals(anotherValue);
		}
	}

	/**
	 * A clearable implementation of {@link ValueRef} that is implemented using a weak reference (to the value).
	 *
	 * @param <T>
	 * 		the type of the referent
	 */
	static class WeakValueRef<T> extends WeakReference<T> implements ValueRef<T> {
		WeakValueRef(T referent) {
			super(referent);
		}

		@Override
		public int hashCode() {
			return StrongValueRef.referenceHashCode(this);
		}

		@Override
		public boolean equals(Object another) {
			return StrongValueRef.referenceEquals(this, another);
		}
	}

	/**
	 * A clearable implementation of {@link ValueRef} that is implemented using a soft reference (to the value).
	 *
	 * @param <T>
	 * 		the type of the referent
	 */
	static class SoftValueRef<T> extends SoftReference<T> implements ValueRef<T> {
		SoftValueRef(T referent) {
			super(referent);
		}

		@Override
		public int hashCode() {
			return StrongValueRef.referenceHashCode(this);
		}

		@Override
		public boolean equals(Object another) {
			return StrongValueRef.referenceEquals(this, another);
		}
	}
}
