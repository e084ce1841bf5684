/*
 * Connects LoginFragment to its inflated layout. bind finds each required view by id, casts it to
 * the field's type and stores it in the fragment. It also attaches click handlers that forward to
 * the fragment's onSignInClick, onTermsClick, onBackButton, onResendCode and onSkipAuth. The
 * clicked views are kept in an InnerUnbinder, whose unbind clears those listeners and nulls the
 * fragment's view fields. unbind may run once per bind, and a second call throws.
 */
package ru.fensazo.android.fragment;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomEditText;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ViewBinder<T> {
  /**
   * Each findRequiredView call passes a description that Butter Knife puts into its error when the
   * id is absent from source, so a layout missing any of these ids fails here rather than leaving
   * a null field. The shared local view is reused for each view that also gets a click handler, so
   * one instance is both stored in the fragment field and recorded in the unbinder.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    target.phoneInput = (CustomEditText) finder.castView((View) finder.findRequiredView(source, R.id.phone_edit_text, "field 'phoneInput'"), R.id.phone_edit_text, "field 'phoneInput'");
    target.codeInput = (CustomEditText) finder.castView((View) finder.findRequiredView(source, R.id.code_edit_text, "field 'codeInput'"), R.id.code_edit_text, "field 'codeInput'");
    view = (View) finder.findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'onSignInClick'");
    target.signInButton = (Button) finder.castView(view, R.id.sign_in_button, "field 'signInButton'");
    unbinder.signInView = view;
    // Butter Knife's DebouncingOnClickListener filters rapid repeat taps before calling doClick,
    // which only forwards to the fragment's handler; the same pattern repeats for the other
    // clickable views below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignInClick();
      }
    });
    target.hintText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.hint_text, "field 'hintText'"), R.id.hint_text, "field 'hintText'");
    view = (View) finder.findRequiredView(source, R.id.terms_text_view, "field 'termsTextView' and method 'onTermsClick'");
    target.termsTextView = (TextView) finder.castView(view, R.id.terms_text_view, "field 'termsTextView'");
    unbinder.termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackButton'");
    target.backButton = (TextView) finder.castView(view, R.id.back_button, "field 'backButton'");
    unbinder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButton();
      }
    });
    target.phoneLayout = (TextInputLayout) finder.castView((View) finder.findRequiredView(source, R.id.phone_layout, "field 'phoneLayout'"), R.id.phone_layout, "field 'phoneLayout'");
    target.codeLayout = (TextInputLayout) finder.castView((View) finder.findRequiredView(source, R.id.code_layout, "field 'codeLayout'"), R.id.code_layout, "field 'codeLayout'");
    view = (View) finder.findRequiredView(source, R.id.resend_code, "field 'resendCode' and method 'onResendCode'");
    target.resendCode = (TextView) finder.castView(view, R.id.resend_code, "field 'resendCode'");
    unbinder.resendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResendCode();
      }
    });
    target.loginWithText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.login_with_text, "field 'loginWithText'"), R.id.login_with_text, "field 'loginWithText'");
    // The header view gets a click handler but no fragment field, so the unbinder holds the only
    // reference used later to remove its listener.
    view = (View) finder.findRequiredView(source, R.id.login_header, "method 'onSkipAuth'");
    unbinder.skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipAuth();
      }
    });
    return unbinder;
  }

  /**
   * Kept as a separate factory so a subclass binder can return its own InnerUnbinder subtype.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target until unbind, plus the five views whose click listeners bind installed, so
   * unbind can detach them.
   */
  public static class InnerUnbinder<T extends LoginFragment> implements Unbinder {
    private T target;

    View signInView;

    View termsView;

    View backView;

    View resendView;

    View skipView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target doubles as the bound flag: it is non-null from construction until the first unbind,
      // so a second unbind throws instead of touching the views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removes every listener bind installed so the views no longer call into the fragment, and
     * nulls each field bind assigned; it is reached through the final unbind() above, which has
     * already checked that the target is set.
     */
    protected void unbind(T target) {
      target.phoneInput = null;
      target.codeInput = null;
      signInView.setOnClickListener(null);
      target.signInButton = null;
      target.hintText = null;
      termsView.setOnClickListener(null);
      target.termsTextView = null;
      backView.setOnClickListener(null);
      target.backButton = null;
      target.phoneLayout = null;
      target.codeLayout = null;
      resendView.setOnClickListener(null);
      target.resendCode = null;
      target.loginWithText = null;
      skipView.setOnClickListener(null);
    }
  }
}
