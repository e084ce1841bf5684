/*
 * Connects a WelcomeFragment's four view fields to views found by id in a source view, and returns
 * an unbinder that later nulls them. bind must run before the fragment touches those fields, and
 * the returned unbinder can be used once.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class WelcomeFragment$$ViewBinder<T extends ru.fensazo.android.fragment.WelcomeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is made before the lookups, through an overridable factory, so a subclass can
    // supply one that clears extra fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.mCirclesLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.circles, "field 'mCirclesLayout'"), R.id.circles, "field 'mCirclesLayout'");
    target.bgDown = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.bg_down, "field 'bgDown'"), R.id.bg_down, "field 'bgDown'");
    target.bgUp = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.bg_up, "field 'bgUp'"), R.id.bg_up, "field 'bgUp'");
    target.mPager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.pager, "field 'mPager'"), R.id.pager, "field 'mPager'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends ru.fensazo.android.fragment.WelcomeFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call fails fast instead of acting on a target whose bindings are gone.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference is what marks the bindings as cleared for the check above.
      target = null;
    }

    protected void unbind(T target) {
      target.mCirclesLayout = null;
      target.bgDown = null;
      target.bgUp = null;
      target.mPager = null;
    }
  }
}
