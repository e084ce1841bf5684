/*
 * Binds three views of a PreviewsFragment from a source by resource id: the toolbar, the pager and
 * the circles layout. It returns an unbinder that clears the same three fields. bind must run
 * before the fragment reads those fields, and the unbinder may be used once; a second unbind
 * throws IllegalStateException.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class PreviewsFragment$$ViewBinder<T extends PreviewsFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<T>(target);
    View view;
    // findRequiredView throws with the quoted field description when the id is absent, and
    // castView then checks the type, so each field is assigned only after both steps succeed.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (ViewPager) finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.circles, "field 'circlesLayout'");
    target.circlesLayout = (LinearLayout) finder.castView(view, R.id.circles, "field 'circlesLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends PreviewsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target doubles as the "still bound" flag: it is nulled last, after the fields, so any
      // later call ends here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.pager = null;
      target.circlesLayout = null;
      target = null;
    }
  }
}
