/*
 * Fragment swaps go through the five-argument openFragment, which the shorter overloads call with
 * back stack and duplicate check on by default. The duplicate check compares the class of the
 * fragment being opened with the last entry of the manager's fragment list. openFragment and
 * addFragment both call checkDoubleOpening, but only openFragment also needs the static lastCheck
 * flag left by the previous call. logout clears stored session data in a fixed order, keeps a few
 * preferences across the clear and restarts at LoginActivity. The dp and px conversions share
 * getDensity, and the remaining helpers stand alone.
 */
package ru.fensazo.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.gcm.GCMAPI;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.ArticlesFragment;

/**
 * Static helpers for fragment navigation, keyboard, screen metrics, logout, HMAC and files. Most
 * of them read the application context from FensazoApp.
 */
public class AndroidUtils {
    /**
     * Opens with back stack and duplicate check on; tag becomes the back-stack entry name.
     */
    public static void openFragment(FragmentActivity activity, Fragment fragment, String tag) {
        openFragment(activity, fragment, true, true, tag);
    }

    /**
     * A new Bundle holding only argValue under argTag replaces any arguments the fragment already
     * had. The fragment then opens with back stack and duplicate check on and no stack name.
     */
    public static void openFragment(FragmentActivity activity, Fragment fragment, String argTag, int argValue) {
        Bundle bundle = new Bundle();
        bundle.putInt(argTag, argValue);
        fragment.setArguments(bundle);
        openFragment(activity, fragment);
    }

    public static void openFragment(FragmentActivity activity, Fragment fragment) {
        openFragment(activity, fragment, true, true, null);
    }

    /**
     * Passing false for checkDouble lets a fragment of the same class open again on top of itself.
     */
    public static void openFragment(FragmentActivity activity, Fragment fragment, boolean checkDouble) {
        openFragment(activity, fragment, true, checkDouble, null);
    }

    /**
     * Adds on top instead of replacing, so the fragment below stays in the container. Unlike
     * openFragment, a same-class top fragment always blocks the add, whatever lastCheck holds, and
     * the back-stack entry is named "".
     */
    @SuppressLint("CommitTransaction")
    public static void addFragment(FragmentActivity activity, Fragment fragment) {
        if (activity == null || fragment == null){
            return;
        }
        if(checkDoubleOpening(activity, fragment)){
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragments_layout, fragment);
        transaction.addToBackStack("");
        transaction.commit();
    }

    /**
     * Each openFragment call that gets past its checks sets this to true unless the opened
     * fragment is an ArticlesFragment. The next call skips a duplicate only when it is true.
     * Example: opening ArticlesFragment twice opens it both times, since the first call left
     * false; opening another class X twice skips the second call.
     */
    public static boolean lastCheck = false;

    @SuppressLint("CommitTransaction")
    public static void openFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack,
                                    boolean checkDouble, String stackName) {
        if (activity == null || fragment == null){
            return;
        }
        // The call is skipped only when all three hold: checkDouble is set, the top fragment has
        // the same class, and the previous call left lastCheck true.
        if (checkDouble && checkDoubleOpening(activity, fragment) && lastCheck)
            return;

        if (fragment instanceof ArticlesFragment ){
            lastCheck = false;
        } else {
            lastCheck = true;
        }

        // replace removes the fragments currently in R.id.fragments_layout before adding this one.
        // commit runs the transaction later on the main thread, so the manager does not list the
        // fragment immediately after this returns.
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragments_layout, fragment);
        if (addToBackStack)
            transaction.addToBackStack(stackName);
        transaction.commit();
    }

    /**
     * Any failure, such as a null activity, is printed and swallowed, so callers never see an
     * exception.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow()
                    .getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares class names only, so a different instance of the same class still counts as a
     * duplicate. Returns false for a null activity, manager, list or last entry, and for an empty
     * list.
     */
    public static boolean checkDoubleOpening(FragmentActivity activity, Fragment fragment) {
        if (activity == null) {
            return false;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager == null) {
            return false;
        }

        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return false;
        }

        if (fragments.size() == 0) {
            return false;
        }

        Fragment last = fragments.get(fragments.size() - 1);
        if (last == null) {
            return false;
        }

        return last.getClass().getName().equals(fragment.getClass().getName());
    }

    /**
     * Returns nothing itself: the request is enqueued on the FensazoApi.getApiLongOk client, and
     * the callback receives the raw response or failure on an OkHttp worker thread, not the main
     * thread.
     */
    public static void getBitmapFromURL(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        Call call = FensazoApi.getApiLongOk().newCall(request);
        call.enqueue(callback);
    }

    /**
     * If the fragment is in the list that getFragments returns, it is removed and appended to the
     * end, which is the entry checkDoubleOpening reads as the top. Otherwise nothing happens.
     */
    public static void moveFragment(FragmentActivity activity, Fragment fragment) {
        if (activity == null) return;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) return;
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return;
        if(fragments.indexOf(fragment) >= 0) {
            fragmentManager.getFragments().remove(fragment);
            fragmentManager.getFragments().add(fragment);
        }
    }

    /**
     * Takes effect only on KitKat and later. It makes the status bar translucent so content draws
     * beneath it, then sizes statusBarView to the real bar height, or 0 when not visible, and
     * paints it color.
     */
    public static void setTaskBarColored(Activity activity, View statusBarView, int color, boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarView.getLayoutParams().height = visible ? getStatusBarHeight(activity) : 0;
            statusBarView.setBackgroundColor(color);
        }
    }

    /**
     * Looks the platform dimen up by name at runtime; returns 0 when the resource is not found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static void onLogin() {
    }

    /**
     * skipAuth and the user id are read first, before the profile and token are saved as null
     * below.
     */
    public static void logout(Activity activity) {
        boolean skipAuth = FensazoProfileObject.skipAuth;
        long lastLoggedUserId = FensazoProfileObject.getInstance().id;
        GCMAPI.unregister();
        // A failure while deleting downloaded issues is printed and does not stop the logout.
        try {
            DownloadManager.deleteAllIssues(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FensazoProfileObject.save(null);
            FensazoTokenObject.getInstance().save(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SubscriptionInfoResponse.save(null);

        // These two flags are read before the clear and written back after it, so they survive
        // logout.
        boolean firstEnter = SharedPreferencesAPI.getBoolean("FIRST_ENTER");
        boolean tutorialShown = SharedPreferencesAPI.getBoolean("tutorialShown");

        SharedPreferencesAPI.clear();

        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", firstEnter);
        SharedPreferencesAPI.saveBoolean("tutorialShown", tutorialShown);
        // The "skipped" extra tells LoginActivity whether the user had skipped authentication.
        Intent myIntent = new Intent(activity, LoginActivity.class);
        myIntent.putExtra("skipped", skipAuth);

        activity.startActivity(myIntent);
        activity.finish();

        // Written after the clear so the last user id is kept along with the two flags.
        SharedPreferencesAPI.saveLong("lastLoggedUserId", lastLoggedUserId);
    }

    /**
     * Both strings are turned into bytes with the platform default charset. The result is the
     * 20-byte HMAC-SHA1 digest as 40 lowercase hex characters.
     */
    public static String hmacSha1(String value, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(value.getBytes());
        return bytesToHex(rawHmac);
    }

    private final static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two hex digits, high nibble first. Masking with 0xFF maps a negative byte
     * into 0..255: byte -1 gives v 255, giving "ff", and 0x0A gives "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * When no activity can handle the intent, the toast text is shown instead of letting
     * ActivityNotFoundException escape.
     */
    public static void startActivity4Result(Fragment fragment, Intent intent, int requestCode, @StringRes int toastTextResId) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), toastTextResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null both for a null reference and for one whose referent has been cleared.
     */
    public static <T> T getRef(Reference<T> reference) {
        return null == reference ? null : reference.get();
    }

    public static void require(Object object, String message) {
        if (null == object) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Returns the Settings.Secure.ANDROID_ID value, read through the application context's content
     * resolver.
     */
    public static String getDeviceId() {
        return android.provider.Settings.Secure.getString(FensazoApp.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static boolean isTablet() {
        return FensazoApp.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandTablet() {
        return FensazoApp.getAppContext().getResources().getBoolean(R.bool.isLandTablet);
    }

    /**
     * Display size in pixels of the default display, measured through the application context
     * rather than an activity.
     */
    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) FensazoApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Pixel height of R.dimen.toolbar_height; 60 when the application context is null.
     */
    public static int getActionBarHeight() {
        Context context = FensazoApp.getAppContext();
        return null == context ? 60 : context.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    /**
     * Divides by the density and rounds to the nearest int. Example: 300 px at density 2 gives
     * 150; 100 px at density 1.5 gives 66.67, which rounds to 67.
     */
    public static int pxToDp(int px) {
        return Math.round(px / getDensity());
    }

    public static float pxToDp(float px) {
        return px / getDensity();
    }

    /**
     * Multiplies and rounds: 100 dp at density 2 gives 200 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    public static float dpToPx(float dp) {
        return dp * getDensity();
    }

    /**
     * The system's dp scale, relative to 160 dpi: 320 dpi gives 2. Returns 1 when there is no
     * context.
     */
    private static float getDensity() {
        Context context = FensazoApp.getAppContext();
        return null == context ? 1F : context.getResources().getDisplayMetrics().density;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The 100 ms delay is the only wait before showing the
     * keyboard.
     */
    public static void showKeyboard(EditText et) {
        Handler handler = new Handler();
        Runnable delayedShowKeyboard = () -> forceShowKeyboard(et);
        handler.postDelayed(delayedShowKeyboard, 100);
    }

    private static void forceShowKeyboard(EditText et) {
        ((InputMethodManager) FensazoApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Turns the forgot_pass_dialog layout into a one-button alert: the email field and ok view are
     * hidden, and cancel is relabelled "OK" and dismisses the dialog. A null title hides the title
     * view.
     */
    public static void showAlertDialog(Context context, String title, String alertText) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View dialogLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.forgot_pass_dialog, null);

        EditText et = (EditText) dialogLayout.findViewById(R.id.email_edit_text);
        et.setVisibility(View.GONE);

        TextView cancel = (TextView) dialogLayout.findViewById(R.id.cancel);
        cancel.setText("OK");

        alertDialog.setView(dialogLayout);

        TextView alertTxt = ((TextView) dialogLayout.findViewById(R.id.alert_text));
        alertTxt.setText(alertText);

        // The click listener is attached only after show(), because the lambda needs the dialog
        // instance that show returns.
        AlertDialog dialog = alertDialog.show();
        cancel.setOnClickListener(v -> dismissDialog(dialog, v));
        ((TextView) dialogLayout.findViewById(R.id.ok)).setVisibility(View.GONE);

        TextView titleText = (TextView) dialogLayout.findViewById(R.id.alert_title);
        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reads the whole file in 8 KB chunks into memory. Returns null on any IOException, including
     * a missing file, and an empty array for an empty file.
     */
    public static byte[] convertFileToByteArray(File f) {
        byte[] byteArray = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;

            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }

            byteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Creates an empty, uniquely named .jpg file in the public Pictures/fensazo folder.
     */
    public static File createImageFile() throws IOException {
        return createFile("JPEG_", ".jpg");
    }

    /**
     * The name is prefix, a timestamp to the second and "_". createTempFile then adds random
     * characters before suffix, so two calls in the same second still get distinct files. The
     * public Pictures/fensazo directory is created when missing.
     */
    public static File createFile(String prefix, String suffix) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = prefix + timeStamp + "_";
        String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/fensazo/";
        File dir = new File(storageDir);

        if (!dir.exists()) {
            dir.mkdirs();
            dir.createNewFile();
        }

        return File.createTempFile(imageFileName, suffix, dir);
    }

    /**
     * @return absolute path to temp image
     */
    public static String saveTempImage(Bitmap image) {
        // Always writes to the single private file "tempImage", replacing the previous image, as
        // JPEG at quality 85. The returned path is built from getFilesDir, the directory
        // openFileOutput writes into.
        try {
            FileOutputStream fileOutputStream = FensazoApp.getAppContext().openFileOutput("tempImage", Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("AndroidUtils", ".saveTempImage", e);
            return null;
        }
        return FensazoApp.getAppContext().getFilesDir().getAbsolutePath() + "/tempImage";
    }

    /**
     * Null or empty input gives false; otherwise the whole string must match Android's
     * EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (TextUtils.isEmpty(target)) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Treats null and "" as equal. eq(null, "") and eq("a", "a") are true; eq("", "a") is false.
     * The identity check covers two nulls and the same instance.
     */
    public static boolean eq(String a, String b) {
        if (a == b) {
            return true;
        }
        boolean aEmpty = TextUtils.isEmpty(a);
        boolean bEmpty = TextUtils.isEmpty(b);
        // If both are empty the result is true. equals is reached only when both are non-empty, so
        // a is not null there.
        return aEmpty == bEmpty && (aEmpty || a.equals(b));
    }


}
