/*
 * Runs the splash step before the main screen. onViewCreated registers for push and reports
 * analytics for a returning user who is online. It then posts runnableCode, which checks every 200
 * ms whether the needed data has loaded. Subclasses start that loading through loadConnectedInfo
 * and loadCategories, and these set the isCategoriesLoaded and isTokenLoaded flags that the poll
 * reads. Once the flags allow, control moves to MainActivity. It moves to LoginActivity instead
 * when there is no usable session, or when a failed category load triggers errorLogout.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;

public class BasePreloadFragment extends BaseFragment
{
    /**
     * Read by runnableCode on each poll. loadCategories sets it right away when the cache is
     * usable, or only after a successful refresh otherwise.
     */
    protected boolean isCategoriesLoaded = false;
    /**
     * Matters only when a token exists: then polling goes on until both flags are true. This class
     * only reads it.
     */
    protected boolean isTokenLoaded = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Debug.info("Loading...");
        // Push registration and the splash analytics screen run only when a token is stored and
        // the device is online.
        if (FensazoTokenObject.getInstance() != null && Connectivity.isConnected())
        {
            GCMAPI.register();
            FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_splashscreen);
        }

        // post queues the first check on the UI thread, so loadConnectedInfo below starts its
        // requests before that check runs.
        view.post(runnableCode);

        if (Connectivity.isConnected())
        {
            loadConnectedInfo();
        }
    }

    /**
     * Empty here and called only when online; a subclass can override it to start the loads that
     * set the flags.
     */
    protected void loadConnectedInfo()
    {
    }

    // Polls every 200 ms until the required data is loaded, then opens the next screen.
    @NonNull
    protected Runnable runnableCode = new Runnable()
    {
        @Override
        public void run()
        {
            FensazoTokenObject tokenObject = FensazoTokenObject.getInstance();

            View view = getView();
            if (view != null)
            {
                // Offline with a stored token, MainActivity opens with withInternet false. Offline
                // without a token, a dialog appears, and any dismissal of it opens LoginActivity.
                if (!Connectivity.isConnected())
                {
                    if (tokenObject != null)
                    {
                        FensazoProfileObject.skipAuth = false;
                        startMainActivity(false);
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity(), R.style.LightAlertDialogStyle).setMessage(R.string.no_connection).setPositiveButton(R.string.ok, (di, i) -> dismissDialog(di, i)).setOnDismissListener(di -> goToLogin(di)).show();
                    }
                }
                else
                {
                    // Online without a token, only the categories must be loaded; with a token,
                    // both flags must be true. Example: token present, categories loaded,
                    // isTokenLoaded false, so the check runs again in 200 ms.
                    if (isCategoriesLoaded && (tokenObject == null || isTokenLoaded))
                    {
                        if (tokenObject == null)
                        {
                            // Polling ends here because runnableCode is not reposted. After one
                            // more 200 ms delay, the code chooses between fetching categories and
                            // going to login.
                            view.postDelayed(() -> loadCategoriesOrLogin(), 200);
                        }
                        else
                        {
                            startMainActivity(true);
                        }
                    }
                    else
                    {
                        view.postDelayed(runnableCode, 200);
                    }
                }
            }
            else
            {
                // Nothing is reposted in this case, so polling stops for good.
                Debug.error("View is null");
            }
        }


        final void loadCategoriesOrLogin()
        {
            // If FIRST_ENTER is true, categories are fetched for the device language, cut to two
            // lower-case letters (for example "fil" becomes "fi"), saved, and MainActivity opens
            // as online. Otherwise LoginActivity opens and this activity finishes.
            if(SharedPreferencesAPI.getBoolean("FIRST_ENTER")) {
                enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()), new FragmentResponseCallback(BasePreloadFragment.this) {
                    @Override
                    public void onSuccess(Object response) {
                        saveCategoriesAndEnter((CategoriesResponse) response);
                    }

                    public void saveCategoriesAndEnter(CategoriesResponse response) {
                        CategoriesResponse.save(response);

                        FensazoProfileObject.save(true);
                        AndroidUtils.onLogin();
                        startMainActivity(true);
                    }

                    @Override
                    public void onError(int status, String appCode) {
                        // Only the progress is hidden on failure. Polling has already stopped, and
                        // nothing retries the request.
                        hideProgress();
                    }
                });
            } else {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        }

        // Set as the dialog's dismiss listener, so both the OK button, which dismisses, and any
        // other dismissal lead here.
        final void goToLogin(DialogInterface dialog) {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        }

        void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    protected void loadCategories()
    {
        // When initFromCache returns true, the cached categories are used, the flag is set at
        // once, and the refresh runs in the background with its result and error both ignored.
        // When it returns false, the flag waits for a successful refresh.
        if(CategoryObject.initFromCache()) {
            CategoryObject.refreshAll(this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    handleResult(result);
                }

                public void handleResult(Void response) {}

                @Override
                public void onError(Throwable throwable) {}
            });
            isCategoriesLoaded = true;
        } else {
            CategoryObject.refreshAll(this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    handleResult(result);
                }

                public void handleResult(Void response) {
                    isCategoriesLoaded = true;
                }

                @Override
                public void onError(Throwable throwable) {
                    // Stops the 200 ms polling so it does not keep running behind the logout and
                    // finish below.
                    cancelCallback();
                    Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    errorLogout();
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Clears all preferences except FIRST_ENTER and tutorialShown, which are read before the clear
     * and written back after it. The token is dropped too, then LoginActivity opens.
     */
    protected void errorLogout() {
        // A NullPointerException here is printed and swallowed, so the rest of the logout still
        // runs.
        try {
            FensazoProfileObject.save(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SubscriptionInfoResponse.save(null);

        boolean isFirstEnter = SharedPreferencesAPI.getBoolean("FIRST_ENTER");
        boolean isTutorialShown = SharedPreferencesAPI.getBoolean("tutorialShown");
        SharedPreferencesAPI.clear();
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER",isFirstEnter);
        SharedPreferencesAPI.saveBoolean("tutorialShown",isTutorialShown);
        // The token is cleared and LoginActivity is started, but this activity is not finished
        // here; the caller in loadCategories finishes it.
        FensazoTokenObject.save(null);
        Intent i = new Intent(getActivity(),LoginActivity.class);
        startActivity(i);
    }

    /**
     * Empty here and not called by this class.
     */
    protected void loadSubscriptionInfo()
    {
    }

    /**
     * Removes any pending runnableCode posts from the view's queue, which ends the polling loop.
     * It does nothing once the view is gone.
     */
    protected void cancelCallback()
    {
        View v = getView();
        if (v != null)
        {
            v.removeCallbacks(runnableCode);
        }
    }

    /**
     * CLEAR_TOP with NEW_TASK starts MainActivity, and this activity is finished. Push data is
     * copied from the arguments; a missing pushId or pushIssueId arrives as 0 and a missing fromPush as null.
     */
    protected void startMainActivity(boolean withInternet)
    {
        final Intent i = new Intent(getActivity(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("withInternet", withInternet);

        if (getArguments() != null)
        {
            i.putExtra("fromPush", getArguments().getString("fromPush"));
            i.putExtra("pushId", getArguments().getInt("pushId"));
            i.putExtra("pushIssueId", getArguments().getInt("pushIssueId"));
        }

        getActivity().startActivity(i);
        getActivity().finish();
    }

    @Override
    public int getFragmentLayout()
    {
        return R.layout.fragment_preload;
    }
}
