/*
 * Sign-in or registration screen built on BaseFragment, with its views bound by the matching
 * ViewBinder. Tapping the header skips authentication. Offline, that opens a no-connection dialog;
 * online, it fetches the category list for the device language, stores it with a first-enter flag
 * and a profile, then replaces the task with MainActivity. Once the view exists, the fragment
 * reports the screen to analytics and makes part of the terms text a tappable link to openTerms.
 * When destroyed without a recent state save, onDrop reports a dropped registration or
 * authorization according to the isRegister argument.
 */
package ru.fensazo.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;

import android.support.v7.app.AlertDialog;

public class BaseLoginFragment extends BaseFragment {
    protected static final int RC_SIGN_IN = 234;
    @BindView(R.id.terms_text_view)
    TextView termsView;
    @BindView(R.id.sign_in_button)
    Button signInButton;
    @BindView(R.id.login_header)
    TextView header;
    @BindView(R.id.back_button)
    TextView backButton;
    /**
     * String resource id that onViewCreated sends as the analytics screen; a subclass must change
     * it before that runs.
     */
    protected int loginScreenNameId = R.string.analytic_screen_authorizationscreen;

    protected void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.back_button)
    void onBackClick() {
        getActivity().onBackPressed();
    }

    /**
     * The flag lives in the arguments bundle, so it survives recreation and onDrop can still read
     * it.
     */
    public void setIsRegister(boolean isRegister) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean("isRegister", isRegister);
    }

    protected boolean isRegister() {
        Bundle args = getArguments();
        // Gives false when there are no arguments or the flag was never set.
        return (args != null) && args.getBoolean("isRegister", false);
    }

    // Called when the sign-in button is clicked; does nothing here.
    void signIn() {

    }

    @OnClick(R.id.sign_in_button)
    void onSignInClick() {
        signIn();
    }

    @OnClick(R.id.login_header)
    void onSkipAuth() {
        if (!Connectivity.isConnected()) {
            IssueFragment.openNoConnectionDialog(this);
        }
        else {
            // The language code is the first two letters of the default locale's language,
            // lowercased; for example, a Russian locale gives ru.
            enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()),
                    new FragmentResponseCallback(this) {
                        @Override
                        public void onSuccess(Object result) {
                            onCategoriesLoaded((CategoriesResponse) result);
                        }

                        public void onCategoriesLoaded(CategoriesResponse response) {

                            // All of this state is stored, and AndroidUtils.onLogin runs, before
                            // startMainActivity finishes this activity.
                            SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                            CategoriesResponse.save(response);
                            FensazoProfileObject.save(true);
                            AndroidUtils.onLogin();
                            startMainActivity(getActivity());
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Hides progress. Offline it shows a dialog whose OK button finishes the
                            // activity; online it shows the error's message.
                            hideProgress();
                            if (!Connectivity.isConnected()) {
                                new AlertDialog.Builder(getActivity(), R.style.LightAlertDialogStyle)
                                        .setMessage(R.string.no_connection)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> onDialogDismissed(dialog, which)).show();
                            }
                            else {
                                super.onError(errorCode, message);
                            }
                        }

                        final void onDialogDismissed(DialogInterface dialog, int which) {

                            getActivity().finish();
                        }
                    });

        }
    }

    protected WelcomeFragment getParent() {
        return WelcomeFragment.fromActivity(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void openTerms() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(loginScreenNameId);
        String source = getResources().getString(R.string.terms_and_conditions_full);
        String clickable = getResources().getString(R.string.terms_and_conditions_clickable);
        SpannableString result = new SpannableString(source);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openTerms();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        try {
            // If the clickable phrase is absent, indexOf gives -1 and setSpan throws. The catch
            // logs it, and the text is shown with no link or colour.
            int startIndex = source.indexOf(clickable);
            result.setSpan(clickableSpan, startIndex, startIndex + clickable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The colour runs from the start of the phrase to the end of the text, not just over
            // the phrase. With a 40-character text and a 12-character phrase at index 20, the link
            // covers 20–32 and the colour covers 20–40.
            result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sign_in_color)), startIndex, source.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        termsView.setText(result);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_login;
    }

    public static final String FIRST_ENTER = "FIRST_ENTER";

    public static void startMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // The calling activity is finished right after the start, so it leaves the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onDrop() {
        // Picks the analytics drop event from the isRegister argument.
        if (isRegister()) {
            getAnalyticsStrategy().dropReg();
        }
        else {
            getAnalyticsStrategy().dropAuth();
        }
    }
}
