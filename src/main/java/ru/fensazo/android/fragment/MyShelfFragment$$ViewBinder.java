/*
 * Binds the shelf fragment's tab list, pager, content frame and toolbar fields by resource id
 * through the Finder. It returns an unbinder that later nulls those same four fields, so bind must
 * run before unbind, and unbind works only once.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class MyShelfFragment$$ViewBinder<T extends MyShelfFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

    View view;
    // Each field is found with findRequiredView and then cast to the field's type, with the field
    // name passed alongside the id.
    view = finder.findRequiredView(source, R.id.tabs_recycler_view, "field 'tabsRecyclerView'");
    target.tabsRecyclerView = finder.castView(view, R.id.tabs_recycler_view, "field 'tabsRecyclerView'");
    view = finder.findRequiredView(source, R.id.content_view_pager, "field 'contentViewPager'");
    target.contentViewPager = finder.castView(view, R.id.content_view_pager, "field 'contentViewPager'");
    view = finder.findRequiredView(source, R.id.content_frame_layout, "field 'contentLayout'");
    target.contentLayout = finder.castView(view, R.id.content_frame_layout, "field 'contentLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    return unbinder;
  }

  /**
   * Keeps the bound fragment so unbind can clear exactly the fields that bind set.
   */
  public static final class InnerUnbinder<T extends MyShelfFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.tabsRecyclerView = null;
      target.contentViewPager = null;
      target.contentLayout = null;
      target.toolbar = null;

      // Dropping the target makes any second unbind call fail at the check above.
      target = null;
    }
  }
}
