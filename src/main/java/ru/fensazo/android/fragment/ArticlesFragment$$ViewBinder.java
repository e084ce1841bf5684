/*
 * Binds the three view fields of an ArticlesFragment to the views with matching ids in a given
 * source, and returns an unbinder that clears them again. bind looks up each required view, casts
 * it to the field's type and assigns it. unbind nulls those fields and its own target, so only the
 * first call succeeds.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.SlidingTabLayout;

public final class ArticlesFragment$$ViewBinder<T extends ArticlesFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    // The quoted text names the field in the error that is raised when this id is missing from the
    // source.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.sliding_tab_layout, "field 'slidingTabLayout'");
    target.slidingTabLayout = finder.castView(view, R.id.sliding_tab_layout, "field 'slidingTabLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ArticlesFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled at the end of the first unbind, which is what makes this guard trip
      // on any later call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.viewPager = null;
      target.slidingTabLayout = null;
      target = null;
    }
  }
}
