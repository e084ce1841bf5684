package ru.fensazo.android.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * {@link ViewBinder} subclass for the fragment-target of {@link MainFragment}
 *
 * @param <T> The fragment to which this ViewBinder is associated
 */
public final class MainFragment$$ViewBinder<T extends MainFragment> implements ViewBinder<T> {
  /**
   * Set up the view bindings for {@code ru.fensazo.android.fragment.MainFragment}.
   *
   * @return a Butterknife {@link butterknife.Unbinder Unbinder} which can clear each of the view
   *         bindings on the target fragment (see {@link butterknife.Unbinder#unbind() unbind}).
   */
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder keeps the target so that unbind can clear the same fields bound here.
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // findRequiredView fails with the given field description if the layout lacks the id.
    target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.swipeRefreshLayout = finder.castView(finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'"), R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T_T extends MainFragment> implements Unbinder{

    private T_T target;

    protected InnerUnbinder(T_T target){
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call throws, because the first one nulls the target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.swipeRefreshLayout = null;
      target = null;
    }
  }
}
