/*
 * Binds TermsFragment's terms text view and the back button's click handler. bind stores the text
 * view in the target's field and gives the back button a debouncing listener that calls
 * onBackClick. It keeps the button on the unbinder, whose unbind clears the field and removes that
 * listener, and it can do so only once.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

public class TermsFragment$$ViewBinder<T extends TermsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    TermsFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    target.termsText = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.terms_text_view, "field 'termsText'"), R.id.terms_text_view, "field 'termsText'");
    // The back button is not a field on the target, so the unbinder keeps the view to remove its
    // listener later.
    view = (View) finder.findRequiredView(source, R.id.back_button, "method 'onBackClick'");
    unbinder.backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends TermsFragment> implements Unbinder {
    private T target;
    View backButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first call, so a repeated unbind throws instead of clearing
      // twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.termsText = null;
      backButtonView.setOnClickListener(null);
    }
  }
}
