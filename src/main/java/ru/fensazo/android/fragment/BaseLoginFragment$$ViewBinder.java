/*
 * Binds BaseLoginFragment's four layout views into its fields and wires three of them to click
 * handlers, returning an Unbinder that reverses the work. bind looks up each required id, casts
 * and stores the view, and keeps the clickable ones in the unbinder. unbind then clears their
 * listeners and nulls the fragment's fields. createUnbinder is the hook a subclass binder
 * overrides to supply its own InnerUnbinder.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class BaseLoginFragment$$ViewBinder<T extends BaseLoginFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The description string names the field and method in the error findRequiredView raises
        // when the id is missing.
        view = (View) finder.findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'onSignInClick'");
        target.signInButton = (Button) finder.castView(view, R.id.sign_in_button, "field 'signInButton'");
        unbinder.signInView = view;
        // DebouncingOnClickListener ignores taps that arrive right after an accepted one, so a
        // double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSignInClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.login_header, "field 'header' and method 'onSkipAuth'");
        target.header = (TextView) finder.castView(view, R.id.login_header, "field 'header'");
        unbinder.headerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSkipAuth();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackClick'");
        target.backButton = (TextView) finder.castView(view, R.id.back_button, "field 'backButton'");
        unbinder.backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackClick();
            }
        });
        // termsView gets no listener here, so the unbinder keeps no reference to its view.
        target.termsView = (TextView) finder
                .castView((View) finder.findRequiredView(source, R.id.terms_text_view, "field 'termsView'"),
                        R.id.terms_text_view, "field 'termsView'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }


    public static class InnerUnbinder<T extends BaseLoginFragment> implements Unbinder {
        private T target;
        View signInView;
        View headerView;
        View backView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws, because target is cleared at the end of the first.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbind(target);

            target = null;
        }

        /**
         * Each listener is removed from the stored view before the matching field is nulled, so
         * the views no longer call into the fragment.
         */
        protected void unbind(final T target) {
            signInView.setOnClickListener(null);
            target.signInButton = null;

            headerView.setOnClickListener(null);
            target.header = null;

            backView.setOnClickListener(null);
            target.backButton = null;

            target.termsView = null;
        }
    }
}
