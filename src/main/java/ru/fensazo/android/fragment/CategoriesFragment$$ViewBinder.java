/*
 * ButterKnife binder for CategoriesFragment. It looks up recyclerView and tickButton, routes
 * tickButton clicks to onTickClick, and keeps the clicked view in the unbinder so unbind can
 * detach the listener.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class CategoriesFragment$$ViewBinder<T extends CategoriesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.tick_button, "field 'tickButton' and method 'onTickClick'");
    target.tickButton = view;
    viewBinding.tickButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the first one has been handled, so a
    // quick double tap gives one onTickClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTickClick();
      }
    });
    return viewBinding;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  public static class InnerUnbinder<T extends CategoriesFragment> implements Unbinder {
    private T target;

    /**
     * Kept separately because unbind nulls target.tickButton, yet it still has to remove the
     * listener from this view.
     */
    View tickButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.recyclerView = null;
      // Clearing the listener drops the view's hold on the fragment through the click callback.
      tickButtonView.setOnClickListener(null);
      target.tickButton = null;
    }
  }
}
