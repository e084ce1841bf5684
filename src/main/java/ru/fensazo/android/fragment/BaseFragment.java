/*
 * Base for the app's fragments: each instance stores a screen name in its arguments when it is
 * constructed, creates a Presenter on attach, and forwards view creation, network calls, progress
 * and teardown to it. From resume until destroy it listens for the package's "Refresh" broadcast
 * and calls internetRefresh, which subclasses override. On resume it also reports the screen name
 * to analytics. On destroy it calls onDrop unless a state save happened just before. Methods that
 * forward to the presenter, such as enqueue or showProgress, need onAttach to have run first,
 * because presenter is null until then.
 */
package ru.fensazo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.Presenter;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

public abstract class BaseFragment extends Fragment {
    private Presenter presenter;
    /**
     * Uptime in milliseconds of the last onSaveInstanceState. It is 0 until the first save, so a
     * destroy without any save always counts as a drop.
     */
    private long mLastSaveTime;
    BroadcastReceiver refreshReceiver = null;
    Handler handler = new Handler();

    protected BaseFragment() {
        // The screen name is the class name cut at "Fragment": LoginFragment gives Login. A class
        // named just Fragment (index 0), or one without the word, keeps its whole name.
        String className = getClass().getSimpleName();
        int fragmentIndex = className.indexOf("Fragment");
        setArgument("screenName", fragmentIndex > 0
                ? className.substring(0, fragmentIndex) : className);
    }

    protected BaseFragment(String screenName) {
        setArgument("screenName", screenName);
    }

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        presenter.enqueue(call, callback);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        presenter = new Presenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (getActivity() instanceof BaseMainActivity) {
            ((BaseMainActivity) getActivity()).currentFragment = this;
        }
        presenter.onCreateView();
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    private void registerRefreshReceiver() {
        // Removes any receiver left from an earlier resume, so a second onResume does not register
        // a second one.
        unregisterRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FensazoApp.getAppContext().getPackageName() + "Refresh");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already admits only this action; this check repeats it before
                // refreshing.
                if (intent.getAction().equals(FensazoApp.getAppContext().getPackageName() + "Refresh")) {
                    internetRefresh();
                }
            }
        };
        // Not exported: only this app's own broadcasts reach it (Android 13 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }
    }

    private void unregisterRefreshReceiver() {
        // Does nothing when no receiver is registered, so onDestroy can call this even if onResume
        // never ran.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    public void internetRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        registerRefreshReceiver();
        // ReaderFragment keeps the shared Presenter unbinders; every other fragment clears them
        // each time it resumes.
        if (!(this instanceof ReaderFragment)) {
            Presenter.clearUnbinders();
        }
        String screenName = getArgument("screenName");
        if (screenName != null) {
            getAnalytics().raw().setScreenName(screenName);
        }
    }


    protected abstract int getFragmentLayout();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated(this, view);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Presenter teardown runs 500 ms later on the looper of the thread that built the
        // fragment, not at once. The handler keeps a reference to presenter until then.
        handler.postDelayed(presenter::onDestroyView, 500);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // A destroy within 50 ms of a state save (a rotation) is no drop.
        if (mLastSaveTime < SystemClock.uptimeMillis() - 50) {
            onDrop();
        }
        // The receiver stays registered through pause and stop and is removed only here.
        unregisterRefreshReceiver();
        super.onDestroy();
    }

    public BaseActivity getBaseActivity() {
        return presenter.getBaseActivity();
    }

    public void hideProgress() {
        presenter.hideProgress();
    }

    public void showProgress() {
        presenter.showProgress();
    }

    /**
     * Returns the argument under argsKey only if it is stored as an Integer. Otherwise it reads
     * prefsKey from SharedPreferencesAPI with defValue, or returns defValue when prefsKey is null.
     * For example, an argument held as the String "3" is ignored and the preference is read
     * instead.
     */
    protected int getIntFromArgsOrPrefs(@Nullable String argsKey,
                                        @Nullable String prefsKey,
                                        int defValue) {
        if (argsKey != null) {
            Bundle args = getArguments();
            if (args != null) {
                Object value = args.get(argsKey);
                if (value instanceof Integer) {
                    return (Integer) value;
                }
            }
        }
        int result = defValue;
        if (prefsKey != null) {
            result = SharedPreferencesAPI.getInt(prefsKey, defValue);
        }
        return result;
    }

    protected BaseFensazoApp.Analytics getAnalytics() {
        return FensazoApp.getAnalytics();
    }

    protected AnalyticsStrategy getAnalyticsStrategy() {
        return FensazoApp.getAnalyticsStrategy();
    }

    protected void setArgument(String key, int arg) {
        ensureArguments();
        getArguments().putInt(key, arg);
    }

    protected void setArgument(String key, String arg) {
        ensureArguments();
        getArguments().putString(key, arg);
    }

    protected void setArgument(String key, String[] arg) {
        ensureArguments();
        getArguments().putStringArray(key, arg);
    }

    /**
     * The cast is unchecked: a wrong type fails with ClassCastException where the caller assigns
     * the result, and an absent key gives null.
     */
    protected <T> T getArgument(String key) {
        return (T) getArguments().get(key);
    }

    /**
     * Both constructors reach this through setArgument, so a freshly built instance always has a
     * bundle.
     */
    private void ensureArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onDestroy compares against this time to tell a configuration change from the fragment
        // being left.
        mLastSaveTime = SystemClock.uptimeMillis();
        super.onSaveInstanceState(outState);
    }

    protected void onDrop() {
    }

}
