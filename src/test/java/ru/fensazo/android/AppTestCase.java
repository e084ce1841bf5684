/*
 * Base for Robolectric tests that drive the real app against a local FensazoServer. Before each
 * test the server starts and the device id is set. After it, endProcess drains the HTTP calls
 * still running on the api's two OkHttp clients, stops the server and Fresco, and resets statics
 * by reflection. The helpers then walk the app as a user would: signIn calls the api directly,
 * launch and follow start activities, waitFor spins the main looper until a condition holds, and
 * find, current and screenText read the view tree.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoCodeResponse;
import ru.fensazo.android.api.object.GetPhoneResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.reader.ReaderController;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.WifiDownloader;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.db.ActiveRecord;
import ru.fensazo.server.FensazoServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the replacement server (stubs/server), one fresh process
 * state per test: the statics a real process would start without are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** The device's id (Settings.Secure.ANDROID_ID). */
    public static final String DEVICE = "device-1";
    /**
     * endProcess stops whatever server this field holds, so a test that starts a new one stores it
     * here.
     */
    protected FensazoServer server;

    @Before
    public void startServer() {
        // The same port for every test, which works because endProcess stopped the previous test's
        // server.
        server = FensazoServer.start(FensazoServer.DEFAULT_PORT);
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void endProcess() throws Exception {
        // Calls still under way end here: their callbacks would otherwise run when the next test's
        // host starts (Robolectric idles the main looper then), after this test's state is cleared.
        long end = System.currentTimeMillis() + 5000;
        do {
            while (runningCalls() > 0 && System.currentTimeMillis() < end) Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        } while (runningCalls() > 0 && System.currentTimeMillis() < end);
        // The server stops only after the drain, so the draining calls get answers rather than
        // connection errors.
        server.stop();
        Fresco.shutDown();
        // Singletons cached in a static field named instance; nulling them makes the next test
        // start with nothing cached, as a new process would.
        for (Class<?> type : new Class<?>[]{FensazoTokenObject.class, FensazoProfileObject.class,
                SubscriptionInfoResponse.class, CategoriesResponse.class, InterestingCategoriesResponse.class,
                GetPhoneResponse.class, NotificationUtils.class}) {
            setStatic(type, "instance", null);
        }
        FensazoProfileObject.skipAuth = false;
        FensazoApp.showSubscriptionDialog = false;
        MyShelfFragment.selectedTab = 0;
        ArticlesFragment.instance = null;
        setStatic(CategoryObject.class, "cacheCategories", null);
        setStatic(ActiveRecord.class, "db", null);
        setStatic(DownloadManager.class, "savedIssues", null);
        // These collections are emptied in place rather than replaced, keeping the objects their
        // classes hold.
        for (String name : new String[]{"downloads", "downloading"}) {
            ((Map<?, ?>) getStatic(DownloadManager.class, name)).clear();
        }
        ((Set<?>) getStatic(DownloadManager.class, "articlesLoader")).clear();
        setStatic(WifiDownloader.class, "receiver", null);
        ((Queue<?>) getStatic(WifiDownloader.class, "pendingDownloads")).clear();
        setStatic(ReaderController.class, "lastStatisticTime", 0L);
        // ButterKnife's DebouncingOnClickListener turns this off on a click and back on through a
        // posted task; a test ending before that task runs would otherwise leave later clicks
        // ignored.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * Sums the running calls of the static OkHttp clients ok and longOk; a client not yet created
     * counts as 0.
     */
    private static int runningCalls() throws Exception {
        int count = 0;
        for (String name : new String[]{"ok", "longOk"}) {
            okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) getStatic(FensazoApi.class, name);
            if (client != null) count += client.dispatcher().runningCallsCount();
        }
        return count;
    }

    /**
     * Reflection reaches private statics; a wrong name throws NoSuchFieldException, which fails
     * the teardown.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Signs the user in through the app's own calls, keeping the token and profile as a login does. */
    public FensazoTokenObject signIn(String phone) throws Exception {
        // The calls run synchronously on the test thread, and the login uses the code the server
        // last issued for this phone, as if the user had entered it.
        FensazoCodeResponse code = FensazoApi.getWeb().getLoginCode(phone).execute().body();
        FensazoTokenObject token = FensazoApi.getWeb().login(server.lastCode(phone), code.getAuthToken()).execute().body();
        token.save();
        FensazoProfileObject.save(FensazoApi.getWeb().profileInfo(token.getToken()).execute().body());
        return token;
    }

    /** The main screen of a signed-in user, reached from the launcher. */
    public MainActivity mainScreen(String phone) throws Exception {
        signIn(phone);
        // signIn runs first so the launcher finds a stored token; the activity that follows it is
        // cast to MainActivity.
        return (MainActivity) follow(launch());
    }

    /** Turns the device's network on or off. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active, connected Wi-Fi network; offline means no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the main looper and the network run until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each turn runs up to 50 ms of main-looper time and sleeps 5 ms of real time so network
        // threads can deliver. A condition that is already true returns at once. After success,
        // one more idle runs the work posted meanwhile.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher as the host does. */
    public static Activity launch() {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(ru.fensazo.android.activity.PreloadActivity.class).setup().get();
    }

    /** Waits for the activity to start another one, and starts it as the host would. */
    public static Activity follow(Activity from) {
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second follow from the same activity
        // waits for a newer start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The activity is built with the recorded intent, so its extras reach the new
            // activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment that the activity shows in fragments_layout. */
    public static Fragment current(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    /** The first view of this type in the tree, depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        // The view itself counts, so searching a RecyclerView for a RecyclerView returns that
        // view.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts that the screen shows, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // Hidden subtrees are skipped whole: the children of a GONE or INVISIBLE parent are not
        // read even if they are visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
