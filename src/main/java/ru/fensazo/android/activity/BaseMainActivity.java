/*
 * Main screen activity built around a navigation drawer, whose items open fragments or dialogs.
 * Static helpers let any BaseActivity fetch an issue or an article from the API and open it, or
 * open a category list. onCreate picks the drawer variant for signed-in or guest users and opens
 * the start fragment, which is the shelf's downloads tab when launched without internet, plus any
 * issue or article named by push extras. It then wires the click listeners and registers a
 * receiver for the notification Cancel and Reload actions, which onDestroy unregisters. Public
 * static dispatch methods give outside code access to the private handlers.
 */
package ru.fensazo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.HelpFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.BaseNotificationUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.view.CustomClickableTextView;
import ru.fensazo.android.view.SubscribeButtonLayout;

import unnamed.BackStackListenerFactory;
import unnamed.DrawerItemClickFactory;
import unnamed.LoginDialogClickFactory;
import unnamed.LogoutClickFactory;
import unnamed.NoDialogClickFactory;

public class BaseMainActivity extends BaseActivity {

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Raised by one each time incrementTrips runs, which outside code can reach only through
     * dispatchIncrementTrips; it starts at 0 for each activity instance.
     */
    protected int trips = 0;
    /**
     * Created in registerNotificationReceiver and set back to null after unregistering, so the
     * null check keeps a second unregister from running.
     */
    protected BroadcastReceiver notificationReceiver = null;
    protected LinearLayout drawerList;
    /**
     * Built during field initialisation, before onCreate, with this activity; initItems attaches
     * this same listener to every drawer child.
     */
    protected View.OnClickListener onItemClick = DrawerItemClickFactory.create(this);
    public Fragment currentFragment;

    /**
     * Runs before every navigation action; the default closes all drawers, and subclasses can
     * override it per item id.
     */
    protected void onNavigationDrawersBehaviour(int id) {
        drawerLayout.closeDrawers();
    }

    protected void onNavigationItemClick(int itemId) {
        onNavigationDrawersBehaviour(itemId);
        switch (itemId) {
            case R.id.journals_item:
                showCategory(-3);
                break;
            case R.id.articles_item:
                Debug.info("Click on menu item articles_item");
                AndroidUtils.openFragment(this, ArticlesFragment.newInstance());
                break;
            case R.id.logout_image:
                // Guests have no session, so this item sends them to sign in, while signed-in
                // users must confirm before logging out.
                if (FensazoProfileObject.skipAuth) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.confirm_exit)
                            .setPositiveButton(R.string.yes, LogoutClickFactory.create(this))
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                break;
            case R.id.my_shelf_item:
                AndroidUtils.openFragment(this, new MyShelfFragment());
                break;
            case R.id.user_name_text_view:
                AndroidUtils.openFragment(this, new ProfileFragment());
                break;
            case R.id.subscription_item:
                AndroidUtils.openFragment(this, new SubscriptionFragmentController());
                break;
            case R.id.help_item:
                AndroidUtils.openFragment(this, new HelpFragment());
                break;
        }
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logoutPositive();
    }

    protected void logoutPositive() {
        AndroidUtils.logout(this);
    }

    private void onDrawerItemClicked(View v) {
        // While offline, only logout, profile, shelf and help pass through; every other item shows
        // the no-connection dialog and stops there.
        if (!Connectivity.isConnected()) {
            switch (v.getId()) {
                case R.id.logout_image:
                case R.id.user_name_text_view:
                case R.id.my_shelf_item:
                case R.id.help_item:
                    break;
                default:
                    IssueFragment.openNoConnectionDialog(this);
                    return;
            }
        }
        onNavigationItemClick(v.getId());
    }

    public int getTrips() {
        return this.trips;
    }

    /**
     * Empty hook called in onCreate right after the drawer layout is found, for subclasses to
     * override.
     */
    protected void setDrawerScrollViewWidth() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Written before super.onCreate, so the flag is set on every creation of this screen,
        // restores included.
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setDrawerScrollViewWidth();
        drawerList = (LinearLayout) findViewById(R.id.drawer_list);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        );
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
        // The static skipAuth flag picks the drawer variant: the full profile or the reduced guest
        // one.
        if (!FensazoProfileObject.skipAuth) {
            initProfile();
        } else {
            initSkippedProfile();
        }
        // Initial fragments are opened only on a fresh start; after a restore the fragment manager
        // brings back the previous stack.
        if (savedInstanceState == null) {
            // A missing withInternet extra reads as true, so MainFragment is the default start
            // screen.
            if (getIntent().getBooleanExtra("withInternet", true)) {
                AndroidUtils.openFragment(this, new MainFragment());
                // Push extras open an issue or an article on top of MainFragment. An unknown or
                // null type opens nothing more, and a missing pushId reads as 0.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromPush")) {
                    String type = getIntent().getExtras().getString("fromPush");
                    int id = getIntent().getExtras().getInt("pushId");
                    if (type != null && type.equals("kzissue")) {
                        showIssue(id);
                    } else if (type != null && type.equals("kzarticle")) {
                        showArticle(id, getIntent().getExtras().getInt("pushIssueId"), this);
                    }
                }
            } else {
                MyShelfFragment myShelfFragment = new MyShelfFragment();
                myShelfFragment.setSelectedTab(MyShelfFragment.DOWNLOADS_TAB);
                AndroidUtils.openFragment(this, myShelfFragment);
            }
        }
        // Runs on every creation, restores included, because click listeners are not saved with
        // the instance state.
        initItems();
        registerNotificationReceiver();
        getSupportFragmentManager().addOnBackStackChangedListener(BackStackListenerFactory.create(this));
    }

    private void incrementTrips() {
        this.trips += 1;
    }

    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Cancel");
        filter.addAction("Reload");
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BaseNotificationUtils notificationUtils = NotificationUtils.getInstance();
                // Missing int extras read as -1.
                int notificationID = intent.getIntExtra("NotificationID", -1);
                switch (action) {
                    // Cancel removes the progress notification and posts a new one with the given
                    // message under the same id. It then stops the issue download named by
                    // NotificationExtID.
                    case "Cancel":
                        notificationUtils.cancel(notificationID);
                        notificationUtils.createNotification(
                                intent.getStringExtra("NotificationMessage"),
                                notificationID, -1, null, -1, -1);
                        DownloadManager.cancelIssue(intent.getIntExtra("NotificationExtID", -1));
                        break;
                    // Reload removes the notification and queues the full issue download again,
                    // using the same external id and message.
                    case "Reload":
                        notificationUtils.cancel(notificationID);
                        DownloadManager.enqueueFullIssueDownload(
                                intent.getIntExtra("NotificationExtID", -1),
                                intent.getStringExtra("NotificationMessage")
                        );
                        break;
                }
            }
        };
        // Not exported: only this app's own notification actions reach it (Android 13 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
    }

    private void unregisterNotificationReceiver() {
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag is reset before the dialog is shown, so each time the flag is set
        // produces exactly one subscribe dialog.
        if (FensazoApp.showSubscriptionDialog) {
            FensazoApp.showSubscriptionDialog = false;
            SubscribeButtonLayout.openArticleSubscribeDialog(this);
        }
    }

    protected void showCategory(int category) {
        showCategory(category, this);
    }

    /**
     * Static so any BaseActivity can open a category list; the value reaches IssuesFragment as its
     * "category" argument.
     */
    public static void showCategory(int category, final BaseActivity activity) {
        IssuesFragment issueFragment = new IssuesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category", category);
        issueFragment.setArguments(bundle);
        AndroidUtils.openFragment(activity, issueFragment);
    }

    protected void showArticle(int id) {
        showArticle(id, -1, this);
    }

    protected void showArticle(int id, int issueID) {
        showArticle(id, issueID, this);
    }

    /**
     * Without a connection, this shows only the no-connection dialog. With distribution model 2
     * the whole issue is fetched: a bought issue opens in the reader at the article, otherwise
     * IssueFragment opens with the article id set. Any other model downloads the article itself.
     */
    public static void showArticle(final int id, int issueId, final BaseActivity activity) {
        if (Connectivity.isConnected()) {
            if (FensazoProfileObject.getDistributionModel().intValue() == 2) {
                FensazoApi.getApi().issue(issueId, FensazoTokenObject.getCurToken(), 1, 1).enqueue(new retrofit2.Callback<IssueObject>() {
                    @Override
                    public void onResponse(Call<IssueObject> call, Response<IssueObject> response) {
                        activity.hideProgress();
                        IssueObject issueObject = response.body();
                        // A response without a body, as Retrofit gives for non-2xx statuses, is
                        // dropped after the progress is hidden.
                        if (issueObject == null) {
                            return;
                        }
                        if (issueObject.isBought()) {
                            Articles.openInReader(activity, issueObject, id);
                        } else {
                            final IssueFragment fragment = new IssueFragment();
                            fragment.setIssue(issueObject, issueObject.magazine);
                            fragment.setArticleId(id);
                            AndroidUtils.openFragment(activity, fragment);
                        }
                    }

                    @Override
                    public void onFailure(Call<IssueObject> call, Throwable t) {
                        activity.hideProgress();
                    }
                });
            } else {
                FensazoApi.getApi().downloadArticle(id, FensazoTokenObject.getCurToken(), 1).enqueue(new retrofit2.Callback<ArticleObject>() {
                    @Override
                    public void onResponse(Call<ArticleObject> call, Response<ArticleObject> response) {
                        activity.hideProgress();
                        // Branches on the raw HTTP status. 200 opens the article's issue in the
                        // reader at that article, 403 is handled by the access checks below, and
                        // any other status shows the generic error.
                        switch (response.raw().code()) {
                            case 200:
                                if (response.body() != null) {
                                    Articles.openInReader(activity, response.body().issue, response.body().id);
                                }
                                break;
                            case 403:
                                // For 403, a guest is asked to sign in, a signed-in user without
                                // an active subscription gets the subscribe dialog, and an active
                                // subscriber sees the generic error.
                                if (FensazoProfileObject.skipAuth) {
                                    openLoginDialog(activity);
                                } else if (!SubscriptionInfoResponse.isSubscriptionActive()) {
                                    SubscribeButtonLayout.openArticleSubscribeDialog(activity);
                                } else {
                                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ArticleObject> call, Throwable t) {
                        activity.hideProgress();
                        Toast.makeText(activity, R.string.article_not_found, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            IssueFragment.openNoConnectionDialog(activity);
        }
    }

    protected void showIssue(int id) {
        showIssue(id, this);
    }

    /**
     * Shows the progress dialog, fetches the issue and opens it in IssueFragment. An empty body
     * only hides the progress, and a failure shows issue not found.
     */
    public static void showIssue(final int id, final BaseActivity activity) {
        if (Connectivity.isConnected()) {
            activity.showProgress();
            FensazoApi.getApi().issue(id, FensazoTokenObject.getCurToken(), 1, 1).enqueue(new retrofit2.Callback<IssueObject>() {
                @Override
                public void onResponse(Call<IssueObject> call, Response<IssueObject> response) {
                    activity.hideProgress();
                    if (response.body() != null) {
                        final IssueFragment fragment = new IssueFragment();
                        fragment.setIssue(response.body(), response.body().magazine);
                        AndroidUtils.openFragment(activity, fragment);
                    }
                }

                @Override
                public void onFailure(Call<IssueObject> call, Throwable t) {
                    activity.hideProgress();
                    Toast.makeText(activity, R.string.issue_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            IssueFragment.openNoConnectionDialog(activity);
        }
    }

    protected void initItems() {
        // Every direct child of the drawer list gets the shared listener, so the items are told
        // apart by view id in onNavigationItemClick.
        for (int i = 0; i < drawerList.getChildCount(); i++) {
            drawerList.getChildAt(i).setOnClickListener(onItemClick);
        }
    }

    /**
     * Guest drawer: the logout item gets the reversed icon, since for guests it leads to sign-in,
     * and the name and shelf items are hidden and made unclickable.
     */
    public void initSkippedProfile() {
        CustomClickableTextView logoutImage = (CustomClickableTextView) findViewById(R.id.logout_image);
        Drawable[] drawables = logoutImage.getCompoundDrawables();
        Drawable logout = getResources().getDrawable(R.drawable.ic_logout_reverse);
        // ScaleDrawable.getDrawable returns the wrapped drawable itself, so the bounds set below
        // are what fix the 20 dp size.
        Drawable resized = new ScaleDrawable(logout, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20)).getDrawable();
        resized.setBounds(0, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));
        resized.setColorFilter(getResources().getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP);
        // Only the left compound drawable is replaced; the other three are kept as they were.
        logoutImage.setCompoundDrawables(resized, drawables[1], drawables[2], drawables[3]);

        TextView name = (TextView) findViewById(R.id.user_name_text_view);
        name.setVisibility(View.GONE);
        name.setClickable(false);
        CustomClickableTextView myShelf = (CustomClickableTextView) findViewById(R.id.my_shelf_item);
        myShelf.setVisibility(View.GONE);
        myShelf.setClickable(false);
    }

    /**
     * Signed-in drawer: the regular logout icon gets the same 20 dp tinted treatment, and the
     * other items stay as laid out.
     */
    public void initProfile() {
        CustomClickableTextView logoutImage = (CustomClickableTextView) findViewById(R.id.logout_image);
        Drawable[] drawables = logoutImage.getCompoundDrawables();
        Drawable logout = getResources().getDrawable(R.drawable.ic_logout);
        Drawable resized = new ScaleDrawable(logout, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20)).getDrawable();
        resized.setBounds(0, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));
        resized.setColorFilter(getResources().getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP);
        logoutImage.setCompoundDrawables(resized, drawables[1], drawables[2], drawables[3]);

    }

    public void toggleDrawer() {
        // Opens the left drawer when it is closed and closes it when it is open.
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state is restored makes the toggle match whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        unregisterNotificationReceiver();
        super.onDestroy();
    }

    /**
     * Static so the API callbacks can ask a guest to sign in from any context; the yes and no
     * listeners come from the factories.
     */
    public static void openLoginDialog(final Context context) {
        new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                .setTitle(R.string.login_dialog_header)
                .setMessage(R.string.login_dialog_text)
                .setNegativeButton(R.string.no, NoDialogClickFactory.create())
                .setPositiveButton(R.string.yes, LoginDialogClickFactory.create(context))
                .show();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * dialog and which are ignored; only the context is needed to start LoginActivity.
     */
    private static void startLoginActivity(Context context, DialogInterface dialog, int which) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void openLoginFromDialog(Context context, DialogInterface dialog, int which) {
        startLoginActivity(context, dialog, which);
    }

    public static void onNoDialogClick(DialogInterface dialog, int which) {
        ignoreDialogClick(dialog, which);
    }

    /**
     * These public static bridges let outside code call the private handlers of a given activity
     * without making those handlers public.
     */
    public static void dispatchIncrementTrips(BaseMainActivity activity) {
        activity.incrementTrips();
    }

    public static void dispatchLogoutConfirmed(BaseMainActivity activity, DialogInterface dialog, int which) {
        activity.onLogoutConfirmed(dialog, which);
    }

    public static void dispatchDrawerItemClick(BaseMainActivity activity, View v) {
        activity.onDrawerItemClicked(v);
    }

}
