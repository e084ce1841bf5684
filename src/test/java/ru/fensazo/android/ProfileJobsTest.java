/*
 * Tests the profile screen opened from the drawer: viewing it, editing and saving it on Back or in
 * the background, birthday, city search, chosen categories, the two switches and the photo upload.
 * openProfile keeps the MainActivity controller in a field so a test can pause, stop and resume
 * it, which triggers a background save. Results are checked on the server through
 * FensazoApi.getWeb's profileInfo and in stored preferences, not only on screen. The Gallery
 * provider returns a prepared image file for the pick intent's result URI.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.dialog.CitySearchDialog;
import ru.fensazo.android.fragment.CategoriesFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.util.Strings;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.ProfileCategoriesAdapter;
import ru.fensazo.server.FensazoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile (drawer -> user name): view, edit and save on Back, birthday, city,
 * chosen categories, push and Wi-Fi-only switches, photo.
 */
public class ProfileJobsTest extends AppTestCase {
    private static final String PHONE = "79001234567";
    /**
     * Set by openProfile and used to leave and re-enter the app; it is null before that call.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void viewShowsTheProfileTheCityAndThePushStateFromTheServer() throws Exception {
        MainActivity a = openProfile();
        // The city name arrives from the server after the page opens, so the test waits for it.
        waitFor("the city", () -> text(a, R.id.profile_geo_val).equals("Almaty, Almaty Region, Kazakhstan"));
        // push.get (on for a new device) overrides the stored switch (never set: off)
        waitFor("the push state", ((SwitchCompat) a.findViewById(R.id.push_notifications_switch))::isChecked);
        String screen = screenText(a);
        for (String shown : new String[]{"Ivan", "Petrov", "+7 900 123-45-67", "ivan.petrov@mail.example", "15.04.1990", "1.0 (1)",
                a.getString(R.string.subscription_is_inactive)})
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        // The preset user starts with two chosen categories.
        assertEquals("2", text(a, R.id.profile_interesting_count));
        assertEquals(R.id.profile_sex_male, ((RadioGroup) a.findViewById(R.id.profile_sex)).getCheckedRadioButtonId());
        assertTrue(((android.widget.Checkable) a.findViewById(R.id.google)).isChecked());
        assertFalse(((SwitchCompat) a.findViewById(R.id.only_wifi_switch)).isChecked());
    }

    @Test
    public void editedNameIsSavedOnBackAndShownInTheDrawer() throws Exception {
        MainActivity a = openProfile();
        ((TextView) a.findViewById(R.id.profile_surname)).setText("Sidorov");
        a.onBackPressed();
        waitFor("the profile closed after the save", () -> profile(a) == null);
        assertEquals("Sidorov", serverProfile().lastName);
        assertEquals("Ivan Sidorov", text(a, R.id.user_name_text_view));
        // what the form does not edit stays: the catalogue and the issue page read the pay-per-issue model
        assertEquals(2, (int) FensazoProfileObject.getDistributionModel());
    }

    @Test
    public void unchangedSaveSendsNothingAndLaterEditsAreStillSaved() throws Exception {
        MainActivity a = openProfile();
        String token = FensazoTokenObject.getInstance().getToken();
        // Changing the first name elsewhere lets the test see whether the background save
        // overwrote it with the form's stale value.
        FensazoApi.getWeb().profileSave("Boris", null, null, null, null, null, null, token).execute(); // changed elsewhere
        main.pause().stop(); // leaving the app saves in the background: nothing changed in the form
        // The background save changes nothing on screen, so a fixed wait lets it reach the server
        // first.
        settle();
        assertEquals("Boris", serverProfile().firstName);
        main.start().resume();
        ((TextView) a.findViewById(R.id.profile_surname)).setText("Sidorov");
        a.onBackPressed();
        waitFor("the profile closed after the save", () -> profile(a) == null);
        assertEquals("Sidorov", serverProfile().lastName);
    }

    @Test
    public void phoneOfAnotherAccountIsRefusedOnBackAndInTheBackground() throws Exception {
        // Signing in as the other account first makes sure that phone is bound on the server.
        signIn("79005550000"); // the other account
        MainActivity a = openProfile();
        ((TextView) a.findViewById(R.id.profile_phone)).setText("79005550000");
        a.onBackPressed();
        waitFor("the refusal", () -> a.getString(R.string.already_bound).equals(ShadowToast.getTextOfLatestToast()));
        // A refused save keeps the profile open.
        assertNotNull(profile(a));

        main.pause().stop(); // the background save is refused too
        settle();
        // The refused background save must not replace the locally stored phone either.
        assertEquals(PHONE, FensazoProfileObject.getInstance().phone);
        main.start().resume();
        // Resetting the toast makes the next wait see a new refusal rather than the earlier one.
        ShadowToast.reset();
        a.onBackPressed(); // so Back still sends the edit and shows the refusal
        waitFor("the refusal", () -> a.getString(R.string.already_bound).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PHONE, serverProfile().phone);
    }

    @Test
    public void birthdayIsPickedUpToTodayShownInUiFormatAndSaved() throws Exception {
        MainActivity a = openProfile();
        click(a.findViewById(R.id.profile_birth));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertEquals(1990, picker.getYear());
        // The picker may not go past today, so its max date is at or before now.
        assertTrue(picker.getMaxDate() <= System.currentTimeMillis());
        // The month is zero-based, so 0 is January.
        picker.updateDate(1985, 0, 2);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("02.01.1985", text(a, R.id.profile_birth_val));
        a.onBackPressed();
        waitFor("the profile closed after the save", () -> profile(a) == null);
        // The screen shows day.month.year, while the server stores the date as year-month-day.
        assertEquals("1985-01-02", serverProfile().birthDate);
    }

    @Test
    public void cityIsSearchedAsTypedChosenAndSaved() throws Exception {
        MainActivity a = openProfile();
        // Opening the search only after the stored city has loaded means a late load cannot
        // overwrite the choice made below.
        waitFor("the stored city", () -> !text(a, R.id.profile_geo_val).isEmpty());
        click(a.findViewById(R.id.location_layout));
        CitySearchDialog search = (CitySearchDialog) a.getSupportFragmentManager().findFragmentByTag("CitySearchDialog");
        ((TextView) search.getDialog().findViewById(R.id.search_edit_text)).setText("Ast");
        RecyclerView list = search.getDialog().findViewById(R.id.search_recycler_view);
        waitFor("the cities", () -> list.getChildCount() == 1);
        click(list.getChildAt(0));
        assertEquals("Astana, Akmola Region, Kazakhstan", text(a, R.id.profile_geo_val));
        a.onBackPressed();
        waitFor("the profile closed after the save", () -> profile(a) == null);
        // The chosen city is saved by its id, 2, not by its name.
        assertEquals(Integer.valueOf(2), serverProfile().cityId);
    }

    @Test
    public void citySearchThatFailsIsReported() throws Exception {
        MainActivity a = openProfile();
        click(a.findViewById(R.id.location_layout));
        CitySearchDialog search = (CitySearchDialog) a.getSupportFragmentManager().findFragmentByTag("CitySearchDialog");
        // The server is stopped only after the dialog is open, so just the search request fails.
        server.stop();
        ShadowToast.reset();
        ((TextView) search.getDialog().findViewById(R.id.search_edit_text)).setText("Ast");
        waitFor("the failure shown", () -> ShadowToast.getLatestToast() != null);
        // A new server on the default port goes back into the shared field for the rest of the
        // run.
        server = FensazoServer.start(FensazoServer.DEFAULT_PORT);
    }

    @Test
    public void chosenCategoriesAreCountedAndKept() throws Exception {
        MainActivity a = openProfile();
        click(a.findViewById(R.id.categories_layout));
        waitFor("the categories", () -> current(a) instanceof CategoriesFragment);
        RecyclerView list = current(a).getView().findViewById(R.id.recycler_view);
        ProfileCategoriesAdapter adapter = (ProfileCategoriesAdapter) list.getAdapter();
        // More than two rows must be on screen, so at least one unchosen row exists to tap.
        waitFor("the chosen ones ticked", () -> adapter.selectedIds().size() == 2 && list.getChildCount() > 2);
        List<CategoryObject> items = adapter.getItems();
        int row = 0;
        // Finds the first unchosen row, which assumes the child index matches the item index while
        // the list sits at its top.
        while (items.get(row).selected)
            row++;
        click(list.getChildAt(row));
        click(current(a).getView().findViewById(R.id.tick_button));
        waitFor("back on the profile", () -> profile(a) != null);
        assertEquals("3", text(a, R.id.profile_interesting_count));
        // The server now returns three categories, the two old ones and the one just ticked.
        assertEquals(3, FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()).execute().body().getItems().size());
        // as the app reads it after a restart
        assertEquals(3, SharedPreferencesAPI.<FensazoProfileObject>getObject(Strings.PROFILE, FensazoProfileObject.class).categories.size());
    }

    @Test
    public void switchesAreSavedAndPushStateSentOnBack() throws Exception {
        MainActivity a = openProfile();
        // Waiting for the server's push state first stops its late arrival from undoing the click.
        waitFor("the push state", ((SwitchCompat) a.findViewById(R.id.push_notifications_switch))::isChecked);
        click(a.findViewById(R.id.profile_push_notifications));
        click(a.findViewById(R.id.profile_only_wifi));
        a.onBackPressed();
        waitFor("pushes off on the server",
                () -> call(() -> FensazoApi.getApi().isPushEnabled(DEVICE, FensazoTokenObject.getInstance().getToken()).execute().body().disable == 1));
        assertFalse(SharedPreferencesAPI.getBoolean(Strings.PUSH_NOTIFICATIONS));
        // Wi-Fi only is stored under the key that DownloadManager reads.
        assertTrue(SharedPreferencesAPI.getBoolean(Strings.LOAD_ON_WIFI_ONLY)); // the key DownloadManager reads
    }

    @Test
    public void photoFromTheGalleryIsSentSignedAndShown() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // An 800 by 600 blue JPEG is written to the cache so the upload has a real file to send.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = file.getPath();
        // Registers Gallery under the authority "gallery", which the result URI below names.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        // Without a matching ResolveInfo the pick intent would resolve to no activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);

        MainActivity a = openProfile();
        click(a.findViewById(R.id.profile_photo));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.upload_text_view));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Granting the requested permission is what lets the pick intent start.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // The Gallery provider answers the query for this URI with the path of the prepared file.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        waitFor("the photo", () -> FensazoProfileObject.getInstance().getPhoto() != null);
        // The photo held locally must match the one the server returns.
        assertEquals(serverProfile().getPhoto(), FensazoProfileObject.getInstance().getPhoto());
        assertNotNull(((ImageProgressView) a.findViewById(R.id.my_image_view)).getController());
    }

    @Test
    public void deniedStorageStartsNoPick() throws Exception {
        MainActivity a = openProfile();
        click(a.findViewById(R.id.profile_photo));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.upload_text_view));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // After a denial the choice sheet stays open and no pick is started.
        assertTrue("the sheet stays for another choice", ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast()); // no pick, so no failed one
    }

    // ---- helpers ----

    /** The gallery's content provider: one picture, with its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is queried and returned for every URI.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection and selection, and always returns one row holding the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The signed-in preset user's main screen (kept as a controller, so a test can leave and come back), then drawer -> user name. */
    private MainActivity openProfile() throws Exception {
        signIn(PHONE);
        // The launch opens the splash screen, whose started intent is then used to build the main
        // screen under a controller.
        Activity splash = launch();
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // setup runs create, start and resume, so the drawer can be tapped at once.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity a = main.get();
        click(a.findViewById(R.id.user_name_text_view));
        // isResumed means the profile is fully on screen and not still being attached.
        waitFor("the profile", () -> profile(a) != null && profile(a).isResumed());
        return a;
    }

    private static ProfileFragment profile(FragmentActivity a) {
        // Returns null whenever another fragment is on top, which the tests use to see that the
        // profile has closed.
        return current(a) instanceof ProfileFragment ? (ProfileFragment) current(a) : null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Lets requests that nothing shows on the screen (background saves) reach the server and come back. */
    private static void settle() {
        // Lets 1500 ms of wall-clock time pass by polling with waitFor, giving background requests
        // time to finish.
        long end = System.currentTimeMillis() + 1500;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
    }

    private interface Check {
        /**
         * Like Callable but returns a primitive boolean, so a check can make a blocking request
         * inside a waitFor lambda.
         */
        boolean get() throws Exception;
    }

    private static boolean call(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            // Any exception, such as a failed request, ends the test with a RuntimeException
            // instead of a false result.
            throw new RuntimeException(e);
        }
    }

    private FensazoProfileObject serverProfile() throws Exception {
        // Reads the profile straight from the server with the current token, apart from what the
        // app has cached.
        return FensazoApi.getWeb().profileInfo(FensazoTokenObject.getInstance().getToken()).execute().body();
    }
}
