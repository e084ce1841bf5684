/*
 * Runs phone sign-in in two stages, each a separate instance of this fragment chosen by the
 * isRegister argument. The first stage validates the masked phone, requests a code, and opens a
 * second instance that carries the returned auth token and both phone forms as arguments. The
 * second stage sends the typed code with that token. A received token starts a chain of requests
 * (subscription info, chosen categories, category list, profile) that ends in MainActivity, or in
 * category selection first. The second stage also runs a resend countdown on a Handler that
 * onPause stops and onResume restarts, while the header click skips sign-in after loading
 * categories.
 */
package ru.fensazo.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.GetPhoneResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoCodeResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.MaskedWatcher;
import ru.fensazo.android.view.CustomEditText;

public class LoginFragment extends BaseFragment {

    public static final String IS_REGISTER = "isRegister";
    public static final String AUTH_TOKEN = "authToken";
    public static final String PHONE = "phone";
    public static final String FORMATTED_PHONE = "formatted_phone";
    public static final String FIRST_ENTER = "FIRST_ENTER";
    public static final String SMS_CODE = "SMS_Code";
    /**
     * Must agree with MASK: requestLoginCode takes the four digit groups of the masked text from
     * this pattern's groups 1 to 4.
     */
    public static final String REGEX_MASK = "\\+7 \\((\\d\\d\\d)\\) (\\d\\d\\d)\\-(\\d\\d)\\-(\\d\\d)";
    public static final String MASK = "+7 (###) ###-##-##";
    /**
     * Length of the resend countdown in milliseconds, which is 90 seconds.
     */
    public static final long END_TIME = 90000;
    @BindView(R.id.phone_edit_text) CustomEditText phoneInput;
    @BindView(R.id.code_edit_text) CustomEditText codeInput;
    @BindView(R.id.sign_in_button) Button signInButton;
    @BindView(R.id.hint_text) TextView hintText;
    @BindView(R.id.terms_text_view) TextView termsTextView;
    @BindView(R.id.back_button) TextView backButton;
    @BindView(R.id.phone_layout) TextInputLayout phoneLayout;
    @BindView(R.id.code_layout) TextInputLayout codeLayout;
    @BindView(R.id.resend_code) TextView resendCode;
    @BindView(R.id.login_with_text) TextView loginWithText;

    /**
     * Every post and removal of the countdown goes through this one handler, so removeCallbacks
     * here cancels any pending tick.
     */
    private Handler resendHandler = new Handler();
    public String authToken;
    public String phone;
    /**
     * Uptime in milliseconds when the current countdown began. It is -1 after the countdown ends
     * and 0 before any start, so a positive value means a countdown is running or paused.
     */
    long resendStartTime;
    public static final String SMS_CODE_RECEIVE = "ru.fensazo.android.SMSCODERECEIVE";



    // Ticks once a second and updates the resend-code countdown until END_TIME has passed
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The next tick is scheduled before the check, so the countdown keeps going by
            // default; the finished branch then cancels that pending tick with removeCallbacks,
            // which it could not do if the order were reversed.
            long now = SystemClock.uptimeMillis();
            resendHandler.postAtTime(this, now + 1000);

            long delta = now - resendStartTime;
            boolean finished = delta > END_TIME;
            if (finished) {
                resendCode.setText(getResources().getString(R.string.resend_code));
                resendCode.setClickable(true);
                resendStartTime = -1;
                resendHandler.removeCallbacks(resendRunnable);
            } else {
                // Adding one second makes the display round up. At a delta of 30,000 the timer is
                // 61,000, shown as 1 minute 1 second. At a delta of 89,500 it is 1,500, shown as
                // 0:01 rather than 0:00.
                long timer = END_TIME - delta + 1000;
                int seconds = (int) (timer /= 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                resendCode.setText(getResources().getString(R.string.resend_code_timer, minutes, seconds));
                resendCode.setClickable(false);
            }
        }
    };

    /**
     * Marks the tutorial and first entry as done, clears skipAuth (which onCreateView sets) and
     * saves the token before the requests below, which read a token back through
     * FensazoTokenObject.
     */
    private void onTokenReceived(FensazoTokenObject tokenObject) {
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
        FensazoProfileObject.skipAuth = false;
        tokenObject.save();
        Log.d("Token", "Token saved");
        AndroidUtils.hideSoftKeyboard(getActivity());

        enqueue(FensazoApi.getWeb().getSubscriptionInfo(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback(this)
        {
            @Override
            public void onSuccess(Object response)
            {
                handleSubscriptionInfo((SubscriptionInfoResponse)response);
            }

            protected void handleSubscriptionInfo(SubscriptionInfoResponse response)
            {
                SubscriptionInfoResponse.save(response);

                enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getCurToken()), new FragmentResponseCallback(LoginFragment.this) {
                    @Override
                    public void onSuccess(Object response) {
                        handleInterestingCategories((InterestingCategoriesResponse)response);
                    }

                    @Override
                    public void releaseUi() {
                        hideProgress();
                    }

                    protected void handleInterestingCategories(InterestingCategoriesResponse interestingCategoriesResponse) {
                        // A user with no chosen categories is sent to pick them; the category
                        // screen then ends the login through completeLogin.
                        if (interestingCategoriesResponse.getItems() == null || interestingCategoriesResponse.getItems().isEmpty()) {
                            AndroidUtils.openFragment(getActivity(), new CategoriesFragment());
                            hideProgress();
                        } else {
                            completeLogin(getActivity());
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends a login once the user has chosen categories: loads the category list and the profile,
     * then opens the main screen. The requests belong to the fragment shown in the activity (this
     * screen, or the category choice of a new user). A failed step stops the chain there.
     */
    public static void completeLogin(final FragmentActivity activity) {
        // The owner is whichever fragment sits in R.id.fragments_layout at call time, and both
        // callbacks are tied to it; the cast requires that fragment to extend BaseFragment.
        final BaseFragment owner = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
        // Requests the category list for the first two characters of the default locale's
        // language, lower-cased.
        owner.enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0,2).toLowerCase()), new FragmentResponseCallback(owner) {
            @Override
            public void onSuccess(Object response) {
                handleCategories((CategoriesResponse)response);
            }

            @Override
            public void onError(int code, String message) {
                owner.hideProgress();
            }

            protected void handleCategories(CategoriesResponse categoriesResponse) {
                CategoriesResponse.save(categoriesResponse);
                owner.enqueue(FensazoApi.getWeb().profileInfo(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback(owner) {
                    @Override
                    public void onSuccess(Object response) {
                        handleProfile((FensazoProfileObject) response);
                    }

                    protected void handleProfile(FensazoProfileObject profileResponse) {
                        // The profile is saved before onLogin and push registration run, and only
                        // then is MainActivity started from the activity passed in.
                        FensazoProfileObject.save(profileResponse);
                        AndroidUtils.onLogin();
                        GCMAPI.register(true);
                        startMainActivity(activity);
                    }

                    @Override
                    public void releaseUi() {
                        owner.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Each setter creates the arguments Bundle on first use and returns this, so calls chain as in
     * openRegisterScreen; the getters below return false or an empty string when an argument is
     * missing.
     */
    public LoginFragment setIsRegister(boolean isRegister) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }

        args.putBoolean(IS_REGISTER, isRegister);
        return this;
    }

    public LoginFragment setAuthToken(String authToken) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }

        args.putString(AUTH_TOKEN, authToken);
        return this;
    }

    public LoginFragment setPhones(String real, String formatted) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }

        args.putString(PHONE, real);
        args.putString(FORMATTED_PHONE, formatted);
        return this;
    }

    private boolean isRegister() {
        Bundle args = getArguments();
        boolean result = false;
        if (args != null) {
            result = args.getBoolean(IS_REGISTER, false);
        }

        return result;
    }

    private String getAuthToken() {
        String result = "";
        Bundle args = getArguments();
        if (args != null) {
            result = args.getString(AUTH_TOKEN, "");
        }

        return result;
    }

    private String getPhone() {
        String result = "";
        Bundle args = getArguments();
        if (args != null) {
            result = args.getString(PHONE, "");
        }

        return result;
    }

    private String getFormattedPhone() {
        String result = "";
        Bundle args = getArguments();
        if (args != null) {
            result = args.getString(FORMATTED_PHONE, "");
        }

        return result;
    }

    /**
     * Second stage: rejects an empty code, then exchanges the code and the auth token from the
     * arguments for a session token; the button stays disabled until releaseUi enables it again.
     */
    private void signInWithCode() {
        String code = codeInput.getText().toString();
        if (code.isEmpty()) {
            codeInput.setError(R.string.code_empty);
            return;
        }

        signInButton.setEnabled(false);
        showProgress();

        enqueue(FensazoApi.getWeb().login(code, getAuthToken()), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                handleToken((FensazoTokenObject)response);
            }

            protected void handleToken(FensazoTokenObject tokenResponse) {
                onTokenReceived(tokenResponse);
            }

            @Override
            public void onError(int code, String message) {
                // Only code 1111 gets the incorrect-code message; every other error code falls
                // back to the unknown-error message.
                switch (code) {
                    case 1111:
                        codeInput.setError(R.string.code_incorrect);
                        break;
                    default:
                        codeInput.setError(R.string.unknown_error);
                }
            }

            @Override
            public void releaseUi()
            {
                signInButton.setEnabled(true);
                hideProgress();
            }
        });
    }

    /**
     * First stage: the phone text is matched against REGEX_MASK and reduced to digits, so +7 (912)
     * 345-67-89 makes this.phone 79123456789. find scans the whole text and the loop keeps
     * overwriting, so the last match wins and any text around it is ignored.
     */
    private void requestLoginCode() {
        String phone = phoneInput.getText().toString();
        if (phone.isEmpty()) {
            phoneInput.setError(R.string.phone_empty);
            return;
        }

        Pattern regexPattern = Pattern.compile(REGEX_MASK);
        Matcher regexMatcher = regexPattern.matcher(phone);
        boolean matches = false;
        while(regexMatcher.find()){
            MatchResult regexMatchResult = regexMatcher.toMatchResult();
            this.phone = "7" + regexMatchResult.group(1) + regexMatchResult.group(2)+ regexMatchResult.group(3) + regexMatchResult.group(4);
            matches = true;
        }

        if (!matches) {
            phoneInput.setError(R.string.phone_format_incorrect);
            return;
        }

        signInButton.setEnabled(false);
        // Stores both phone forms in this fragment's arguments, where openRegisterScreen reads
        // them back to pass them to the code-entry instance.
        setPhones(this.phone, phone);

        showProgress();
        enqueue(FensazoApi.getWeb().getLoginCode(this.phone), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                handleCodeResponse((FensazoCodeResponse)response);
            }

            protected void handleCodeResponse(FensazoCodeResponse response) {
                openRegisterScreen(response.getAuthToken());
            }

            @Override
            public void onError(int code, String message) {
                // Only codes 16 and 17 set an error on the phone field; any other error code
                // leaves the field unchanged.
                switch (code) {
                    case 16:
                        phoneInput.setError(R.string.phone_incorrect);
                        break;
                    case 17:
                        phoneInput.setError(R.string.send_code_error);
                        break;
                }
            }

            @Override
            public void releaseUi()
            {
                signInButton.setEnabled(true);
                hideProgress();
            }
        });
    }

    /**
     * Skips sign-in without any token. It loads categories, marks first entry, records the profile
     * state and opens the main screen. Only the error path hides progress here.
     */
    @OnClick(R.id.login_header)
    void onSkipAuth() {
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0,2).toLowerCase()), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                handleCategories((CategoriesResponse)response);
            }


            @Override
            public void onError(int code, String message) {
                hideProgress();
                super.onError(code, message);
            }

            protected void handleCategories(CategoriesResponse categoriesResponse) {
                SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                CategoriesResponse.save(categoriesResponse);
                FensazoProfileObject.save(true);
                AndroidUtils.onLogin();
                startMainActivity(getActivity());
           }
        });
    }

    /**
     * One button serves both stages: the isRegister argument decides whether it requests a code or
     * signs in with one.
     */
    @OnClick(R.id.sign_in_button)
    void onSignInClick() {
        if (isRegister()) {
            signInWithCode();
        } else {
            requestLoginCode();
        }
    }

    /**
     * The new instance starts in the code-entry stage and carries the auth token and both phone
     * forms from this one.
     */
    private void openRegisterScreen(String authToken) {
        LoginFragment fragment = new LoginFragment().setAuthToken(authToken).setIsRegister(true).setPhones(getPhone(), getFormattedPhone());
        AndroidUtils.openFragment(getActivity(), fragment);
    }

    @OnClick(R.id.resend_code)
    void onResendCode() {
        // In the phone stage the resend view is invisible, so this guard only matters if the click
        // arrives anyway.
        if (!isRegister()) {
            return;
        }

        enqueue(FensazoApi.getWeb().getLoginCode(getPhone()), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                handleResendResponse((FensazoCodeResponse)response);
            }

            protected void handleResendResponse(FensazoCodeResponse response) {
                // The next sign-in must send the token of this resend, which getAuthToken reads.
                setAuthToken(response.getAuthToken());
                // The countdown restarts from now, and the first tick runs after 100 ms; the ticks
                // keep the resend view unclickable until 90 seconds pass.
                resendStartTime = SystemClock.uptimeMillis();
                resendHandler.postDelayed(resendRunnable, 100);
            }

            @Override
            public void onError(int code, String message) {
                switch (code) {
                }
            }

            @Override
            public void releaseUi()
            {
                signInButton.setEnabled(true);
                hideProgress();
            }
        });
    }

    @OnClick(R.id.back_button)
    void onBackButton() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.terms_text_view)
    void onTermsClick() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set each time the view is created; within this class only onTokenReceived sets it back
        // to false.
        FensazoProfileObject.skipAuth = true;
        return view;
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The code-entry stage shows the code field, back button, hint with the formatted phone
        // and the resend timer, and starts the countdown at once because a code was just
        // requested.
        if (isRegister()) {
            backButton.setVisibility(View.VISIBLE);
            signInButton.setText(getResources().getString(R.string.login));
            resendCode.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(String.format(getResources().getString(R.string.phone_sended_text), getFormattedPhone()));
            resendStartTime = SystemClock.uptimeMillis();
            resendHandler.postDelayed(resendRunnable, 100);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_authcodescreen);
        } else {
            // Collects only the permissions not yet granted and asks for all of them in one
            // request with request code 1; nothing is requested when every one is already granted.
            List<String> permissions = new ArrayList<>();
            if (!hasPermission(Manifest.permission.INTERNET)) {
                permissions.add(Manifest.permission.INTERNET);
            }
            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!hasPermission(Manifest.permission.CAMERA)) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (!hasPermission(Manifest.permission.CALL_PHONE)) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }

            if (permissions.size() > 0) {
                String[] arrPerm = new String[permissions.size()];
                ActivityCompat.requestPermissions(getActivity(),
                        permissions.toArray(arrPerm),
                        1);
            }

            FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_operatorauthorizationscreen);

            // Asks the server for a phone number to prefill. isRegister is checked again in the
            // callback, a null or empty phone leaves the field unchanged, and failures are
            // ignored.
            FensazoApi.getWeb().getPhone().enqueue(new Callback<GetPhoneResponse>() {
                @Override
                public void onResponse(Call<GetPhoneResponse> call, Response<GetPhoneResponse> response) {
                    GetPhoneResponse.save(response.body());
                    if (!isRegister() && GetPhoneResponse.getInstance().getPhone() != null && !GetPhoneResponse.getInstance().getPhone().isEmpty()) {
                        phoneInput.setText(GetPhoneResponse.getInstance().getPhone());

                    }
                }

                @Override
                public void onFailure(Call<GetPhoneResponse> call, Throwable t) {

                }
            });

            // The watcher is built from MASK, the same layout that REGEX_MASK later parses in
            // requestLoginCode.
            MaskedWatcher watcher = new MaskedWatcher(MASK);
            backButton.setVisibility(View.GONE);
            signInButton.setText(getResources().getString(R.string.get_code));
            resendCode.setVisibility(View.INVISIBLE);
            codeLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.INVISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneInput.addTextChangedListener(watcher);

            phoneInput.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChange(v, hasFocus));
        }

        String fullText = getResources().getString(R.string.terms_and_conditions_full);
        String clickableText = getResources().getString(R.string.terms_and_conditions_clickable);
        SpannableString spannableString = new SpannableString(fullText);

        ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!Connectivity.isConnected()) {
                        IssueFragment.openNoConnectionDialog(LoginFragment.this);;
                        return;
                    }
                    AndroidUtils.openFragment(getActivity(), new TermsFragment());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
        };
        // If clickableText is not in fullText, indexOf returns -1 and setSpan throws; the catch
        // prints the error and the text is shown without the link. The colour span runs from the
        // start of the link to the end of the full text, not just over the link.
        try {
            int index = fullText.indexOf(clickableText);
            spannableString.setSpan(clickableSpan, index, index + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sign_in_color)), index, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        termsTextView.setText(spannableString);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onPhoneFocusChange(View view, boolean hasFocus) {
        String phoneText = phoneInput.getText().toString();
        // Prefills +7 only while the field holds fewer than two characters, so a number already
        // typed is not replaced; the cursor move is posted to the view's queue so it runs after
        // this focus callback returns.
        if (phoneText.length() >= 2) return;
        phoneInput.setText("+7");
        phoneInput.post(() -> moveCursorAfterPrefix());
    }

    final void moveCursorAfterPrefix() {
        phoneInput.setSelection(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive start time means a countdown began and has not finished, so ticking resumes.
        // After the countdown ends, the -1 keeps it stopped.
        if (isRegister() && resendStartTime > 0) {
            resendHandler.postDelayed(resendRunnable, 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the code-entry stage ever posts the countdown, so only it has ticks to cancel while
        // paused.
        if (isRegister()) {
            resendHandler.removeCallbacks(resendRunnable);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_login;
    }

    /**
     * Starts MainActivity with NEW_TASK and CLEAR_TOP, then finishes the given activity.
     */
    static void startMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onDrop() {
        if(isRegister()) {

        }
    }
}
