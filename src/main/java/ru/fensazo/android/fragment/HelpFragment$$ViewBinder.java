/*
 * Binds a HelpFragment's circles layout and pager fields to the views with those ids in the given
 * source, and returns an unbinder that sets both fields back to null. Call bind before unbind. A
 * second unbind finds its target already cleared and throws.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

// Generated code from Butter Knife. Do not modify!
public final class HelpFragment$$ViewBinder<T extends ru.fensazo.android.fragment.HelpFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so a layout
    // without either view stops binding rather than leaving a null field.
    view = finder.findRequiredView(source, R.id.circles, "field 'mCirclesLayout'");
    target.mCirclesLayout = finder.castView(view, R.id.circles, "field 'mCirclesLayout'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.HelpFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mCirclesLayout = null;
      target.mPager = null;
      target = null;
    }
  }
}
