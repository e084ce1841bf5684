/*
 * Shows and edits the user's profile: it fills bound views from the FensazoProfileObject singleton
 * and preferences, then refreshes push state and location from the server. Edits stay in the views
 * and in selectedLocation until saveProfile builds a new profile object from them, compares it
 * with the stored one and sends only changed data to the server, replacing the stored profile once
 * the server accepts it. Photo changes take a separate path: a permission request, then a camera
 * or gallery activity, then a scaled JPEG upload. Google sign-in uses AccountManager, with
 * activity results and permission results routed by the request codes. The profileSaving flag is
 * shared across the save, back-press and lifecycle methods.
 */
package ru.fensazo.android.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.SetPhotoResponse;
import ru.fensazo.android.api.object.SocialAccountObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.CitySearchDialog;
import ru.fensazo.android.dialog.CustomDatePickerDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.PermissionCallback;
import ru.fensazo.android.util.PermissionUtils;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SelectableImageButton;

/**
 * Acts as the phone field's TextWatcher, as the categories dialog callback and as the back-press
 * handler, so the activity and dialogs call back into it directly.
 */
public final class ProfileFragment extends BaseFragment implements TextWatcher, ProfileCategoriesDialogFragment.Callback, BackPressHandler
{
    @BindView(R.id.profile_photo)
    ImageProgressView photoView;

    @BindView(R.id.profile_username)
    TextView usernameView;
    @BindView(R.id.profile_surname)
    TextView surnameView;
    @BindView(R.id.profile_phone)
    EditText phoneView;
    @BindView(R.id.phone_number)
    TextView phoneNumber;
    @BindView(R.id.profile_email)
    TextView emailView;
    @BindView(R.id.profile_sex)
    RadioGroup sexGroup;
    @BindView(R.id.profile_birth_val)
    TextView birthView;
    @BindView(R.id.profile_password)
    View passwordView;
    @BindView(R.id.fb)
    SelectableImageButton fbButton;
    @BindView(R.id.google)
    SelectableImageButton googleButton;
    @BindView(R.id.vk)
    SelectableImageButton vkButton;
    @BindView(R.id.profile_geo_val)
    TextView geoValView;
    @BindView(R.id.profile_interesting_count)
    TextView interestingCatsView;
    @BindView(R.id.only_wifi_switch)
    SwitchCompat wifiSwitch;
    @BindView(R.id.push_notifications_switch)
    SwitchCompat pushNotifSwitch;
    @BindView(R.id.scroll_view)
    View scrollView;
    @BindView(R.id.subscription_status)
    TextView subscrView;
    @BindView(R.id.version)
    TextView versionView;

    /**
     * Created lazily for region "RU" on the first edit and reused. It is cleared after every
     * formatting pass, so it holds no state between edits.
     */
    private AsYouTypeFormatter phoneFormatter;
    /**
     * Set before the watcher calls phoneView.setText, so the re-entrant afterTextChanged caused by
     * that call is skipped once and the flag is reset.
     */
    boolean ignoreTextChange = false;
    /**
     * True while a save is in progress. It stops saveProfile from running twice and makes
     * onBackPressed let the default back handling through.
     */
    private boolean profileSaving;
    private Dialog photoDialog;
    /**
     * Filled from the REQUEST_GMAIL_AUTH result and matched against device Google accounts in
     * requestGoogleAuthToken.
     */
    private String googleAccountName = "";

    /**
     * Handles the result of an AccountManager token request. The confirming activity is started
     * with REQUEST_GMAIL_AUTH so that onActivityResult recognises it when it returns.
     */
    class OnGoogleTokenAcquired implements AccountManagerCallback<Bundle>
    {
        private OnGoogleTokenAcquired()
        {
        }

        /**
         * If AccountManager needs user confirmation, the result bundle carries an intent, and
         * launching it with REQUEST_GMAIL_AUTH brings the flow back through onActivityResult.
         */
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, REQUEST_GMAIL_AUTH);
                } else {
                    bundle.getString(AccountManager.KEY_AUTHTOKEN);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getFragmentLayout()
    {
        return R.layout.fragment_profile;
    }

    /**
     * Opens a date picker prefilled with the displayed birth date. The result reaches
     * onBirthDateSet together with whether a date existed before.
     */
    @OnClick(R.id.profile_birth)
    void changeBirthDate()
    {
        Date date;
        boolean hasDate = false;
        try
        {
            // An empty or unparseable label throws ParseException, so the picker starts at today
            // and the later selection counts as adding a birthday.
            date = FensazoApp.DATE_UI.parse(birthView.getText().toString());
            hasDate = true;
        }
        catch (ParseException e)
        {
            date = new Date();
        }
        // The lambda can capture only effectively final locals, hence the copy of hasDate.
        final boolean fhasDate = hasDate;
        CustomDatePickerDialog.build(getActivity(), date,
            R.color.button_green, R.string.set_date_title, R.string.set_button, System.currentTimeMillis(),
            (view, year, monthOfYear, dayOfMonth) -> onBirthDateSet(fhasDate, view, year, monthOfYear, dayOfMonth))
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    /**
     * monthOfYear is zero-based in both DatePicker and Calendar, so picking 15 March gives
     * set(year, 2, 15). Only the label is updated. The date reaches the server later, when
     * saveProfile parses it back.
     */
    final void onBirthDateSet(boolean hasDate, DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.set(year, monthOfYear, dayOfMonth);
        birthView.setText(FensazoApp.DATE_UI.format(new Date(calendar.getTimeInMillis())));
        if (hasDate)
        {
            getAnalyticsStrategy().changeBirthday();
        }
        else
        {
            getAnalyticsStrategy().addBirthday();
        }
    }

    /**
     * Tablets get a dialog that reports back through onCountChanged as the target fragment, and
     * phones get a full CategoriesFragment given the same method as a callback.
     */
    @OnClick(R.id.categories_layout)
    void categoriesClick()
    {
        if (AndroidUtils.isTablet())
        {
            ProfileCategoriesDialogFragment dialog = new ProfileCategoriesDialogFragment();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "ProfileCategoriesDialogFragment");
        }
        else
        {
            CategoriesFragment fragment = new CategoriesFragment();
            fragment.setFromProfile(true, this::onCountChanged);
            AndroidUtils.addFragment(getActivity(), fragment);
        }
    }

    /**
     * Persists the singleton, which the categories screen is expected to have updated, and shows
     * the new total with the locale's integer grouping, e.g. 1234 as "1,234" in an English locale.
     */
    @Override
    public void onCountChanged(int total)
    {
        FensazoProfileObject.save(FensazoProfileObject.getInstance());
        interestingCatsView.setText(NumberFormat.getIntegerInstance().format(total));
    }

    /**
     * Fills the views synchronously from the cached profile and preferences, then starts two
     * server calls whose results overwrite the push switch and the location label when they
     * arrive.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_operatorprofilescreen);

        subscrView.setText(SubscriptionInfoResponse.get().isActive() ?
                R.string.subscription_is_active :
                R.string.subscription_is_inactive);
        try
        {
            PackageInfo pi = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            // Shows the version name followed by the version code in parentheses. A missing
            // package only logs and leaves the label unchanged.
            versionView.setText(String.format("%s (%s)", pi.versionName, pi.versionCode));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        FensazoProfileObject profile = FensazoProfileObject.getInstance();
        if (profile.firstName != null)
        {
            usernameView.setText(profile.firstName);
        }

        if (profile.lastName != null)
        {
            surnameView.setText(profile.lastName);
        }

        if (profile.phone != null)
        {
            phoneView.setText(profile.phone);
            try
            {
                // The raw phone goes into the editable field and a formatted copy into
                // phoneNumber. A parse failure leaves phoneNumber untouched.
                phoneNumber.setText(FensazoProfileObject.formatPhone(profile.phone));
            }
            catch (NumberParseException e)
            {
                e.printStackTrace();
            }
        }

        if (profile.email != null)
        {
            emailView.setText(profile.email);
            // Removing the drawables clears any hint icon once an email is known. Editing is
            // disabled only when no social account is linked.
            emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (profile.socialAccounts == null || profile.socialAccounts.size() == 0)
            {
                emailView.setEnabled(false);
            }
        }
        else
        {
            // Without an email the password row is hidden.
            passwordView.setVisibility(View.GONE);
        }

        Date birthDate = profile.getBirthDate();
        if (birthDate != null)
        {
            birthView.setText(FensazoApp.DATE_UI.format(birthDate));
        }

        if (profile.sex != null)
        {
            // Server value "1" means female. Any other non-null value selects male, matching the
            // "1"/"2" mapping in saveProfile.
            sexGroup.check(profile.sex.equals("1") ? R.id.profile_sex_female : R.id.profile_sex_male);
        }

        if (profile.categories != null)
        {
            interestingCatsView.setText(NumberFormat.getIntegerInstance().format(profile.categories.size()));
        }

        if (profile.socialAccounts != null)
        {
            for (SocialAccountObject social : profile.socialAccounts)
            {
                // Only the three known sources check a button. Any other source string is ignored.
                switch (social.source)
                {
                    case "facebook":
                        fbButton.setChecked(true);
                        break;

                    case "google":
                        googleButton.setChecked(true);
                        break;

                    case "vkontakte":
                        vkButton.setChecked(true);
                        break;
                }
            }
        }

        // Local preferences give an immediate state. The push switch is then overwritten by the
        // isPushEnabled response.
        pushNotifSwitch.setChecked(SharedPreferencesAPI
                .getBoolean("push_notifications"));
        wifiSwitch.setChecked(SharedPreferencesAPI
                .getBoolean("load_on_wifi_only"));

        enqueue(FensazoApi.getApi()
                        .isPushEnabled(AndroidUtils.getDeviceId(),
                                FensazoTokenObject.getInstance().getToken()),
                new FragmentResponseCallback<PushResponse>(this)
                {
                    @Override
                    public void onSuccess(PushResponse response)
                    {
                        applyPushState(response);
                    }

                    void applyPushState(PushResponse response)
                    {
                        // The server reports a disable flag, so 0 means pushes are on.
                        pushNotifSwitch.setChecked(response.disable == 0);
                    }
                });

        // Location is fetched only when both ids are set and nonzero, because 0 means no location.
        // The city id is sent as a string.
        if (profile.countryId != null && profile.cityId != null
                && profile.countryId != 0 && profile.cityId != 0)
        {
            enqueue(FensazoApi.getApi().getLocationById("" + profile.cityId),
                    new FragmentResponseCallback<LocationObject>(this)
                    {
                        @Override
                        public void onSuccess(LocationObject response)
                        {
                            showLocation(response);
                        }

                        void showLocation(LocationObject obj)
                        {
                            geoValView.setText(getString(R.string.geolocation_format,
                                    obj.getFirstLine(), obj.getSecondLine()));
                        }

                        @Override
                        public void onError(int error, String message)
                        {
                            showError(error, message);
                        }
                    });
        }

        // Registered last so that the setText on phoneView above does not trigger phone
        // reformatting during setup.
        phoneView.addTextChangedListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FensazoProfileObject profile = FensazoProfileObject.getInstance();
        if (profile.getPhoto() != null)
        {
            photoView.setImageURI(profile.getPhoto());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    /**
     * Reformats the whole phone field on every edit. The setText below fires this method again,
     * and the flag makes that second call only reset itself.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {
        if (ignoreTextChange)
        {
            ignoreTextChange = false;
        }
        else
        {
            ignoreTextChange = true;
            if (phoneFormatter == null)
            {
                phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("RU");
            }

            char[] chars = editable.toString().toCharArray();
            if (chars.length == 0)
            {
                phoneView.setText("");
            }
            else
            {
                // Feeds every character except the last, keeping only digits and '+', so
                // separators from the previous formatting are dropped and the number is rebuilt
                // from scratch.
                for (int i = 0; i < chars.length - 1; i++)
                {
                    char c = chars[i];
                    if (Character.isDigit(c) || c == '+')
                    {
                        phoneFormatter.inputDigit(c);
                    }
                }

                // inputDigit returns the formatted text so far, so only the last call's output is
                // used. The last character is passed even if it is not a digit or '+'.
                String phone = phoneFormatter.inputDigit(chars[chars.length - 1]);
                // Clearing lets the next edit start the formatter from an empty state.
                phoneFormatter.clear();
                phoneView.setText(phone);
                // The cursor is moved to the end because setText would otherwise reset it.
                phoneView.setSelection(phone.length());
            }
        }
    }

    /**
     * Set by applyLocation when the user picks a city, and read only by saveProfile, which prefers
     * it over the stored ids.
     */
    private LocationObject selectedLocation;

    /**
     * Assumes the host is MainActivity. Cancel opens or closes the drawer and does not save.
     */
    @OnClick(R.id.profile_cancel)
    void back()
    {
        MainActivity activity = (MainActivity) getActivity();
        activity.toggleDrawer();
    }

    /**
     * The first back press starts a blocking save and consumes the event. Leaving the screen then
     * happens in saveProfile, either at once when nothing changed or after the server accepts the
     * save. While a save is pending, back is not consumed.
     */
    @Override
    public boolean onBackPressed()
    {
        if (!profileSaving)
        {
            saveProfile(false);
            return true;
        }

        return false;
    }

    /**
     * Saves in the background whenever the fragment stops, so edits are sent without waiting for a
     * back press.
     */
    @Override
    public void onStop()
    {
        saveProfile(true);
        super.onStop();
    }

    /**
     * Clears the flag so a new instance state does not inherit a pending save.
     */
    @Override
    public void onDestroy()
    {
        profileSaving = false;
        super.onDestroy();
    }

    /**
     * async true sends in the background with no progress UI and no navigation. async false shows
     * progress and pops the back stack on success, or at once when nothing changed. Push and wifi
     * preferences and the server push flag are written on every call that gets past the guard,
     * even when the profile itself is unchanged.
     */
    void saveProfile(final boolean async)
    {
        if (profileSaving)
        {
            return;
        }
        profileSaving = true;
        // A fresh object is built from the views, so fields with no view here must be copied from
        // the stored profile below for equals to compare like with like.
        final FensazoProfileObject currentProfile = new FensazoProfileObject();

        currentProfile.firstName = usernameView.getText().toString();
        currentProfile.lastName = surnameView.getText().toString();
        currentProfile.phone = phoneView.getText().toString();
        currentProfile.email = emailView.getText().toString();

        int id = sexGroup.getCheckedRadioButtonId();
        // -1 means no radio button is checked, in which case sex stays unset.
        if (id != -1)
        {
            currentProfile.sex = id == R.id.profile_sex_female ? "1" : "2";
        }
        try
        {
            // An empty or unparseable label leaves the birth date unset.
            currentProfile.setBirthDate(FensazoApp.DATE_UI.parse(birthView.getText().toString()));
        }
        catch (ParseException ignored)
        {

        }

        FensazoProfileObject oldProfile = FensazoProfileObject.getInstance();
        if (oldProfile != null)
        {
            currentProfile.id = oldProfile.id;
            currentProfile.emptyPassword = oldProfile.emptyPassword;
            // A location chosen on this screen wins, otherwise the stored ids are kept.
            currentProfile.countryId = selectedLocation == null ? oldProfile.countryId : selectedLocation.countryId;
            currentProfile.cityId = selectedLocation == null ? oldProfile.cityId : selectedLocation.cityId;
            currentProfile.categories = oldProfile.categories;
            currentProfile.socialAccounts = oldProfile.socialAccounts;
            currentProfile.photo = oldProfile.photo;
            currentProfile.distributionModel = oldProfile.distributionModel;

            SharedPreferencesAPI.saveBoolean("push_notifications",
                    pushNotifSwitch.isChecked());
            SharedPreferencesAPI.saveBoolean("load_on_wifi_only",
                    wifiSwitch.isChecked());
            // The server takes a disable flag: 0 when the switch is on, 1 when it is off. The
            // response is ignored.
            FensazoApi.getApi().disablePushes(AndroidUtils.getDeviceId(),
                    pushNotifSwitch.isChecked() ? 0 : 1,
                    FensazoTokenObject.getInstance().getToken()).enqueue(new EmptyCallback<>());

            // Uses FensazoProfileObject.equals, so no request is sent when the editable fields are
            // unchanged.
            if (oldProfile.equals(currentProfile))
            {
                profileSaving = false;
                if (!async)
                {
                    getFragmentManager().popBackStack();
                }
                return;
            }

            if (!async)
            {
                showProgress();
            }

            // Called before the request so the fields passed to profileSave have nulls replaced.
            currentProfile.removeNulls();
            Call<FensazoResponse> request =
            FensazoApi.getWeb().profileSave(currentProfile.firstName,
                    currentProfile.lastName, currentProfile.sex, currentProfile.birthDate,
                    currentProfile.countryId, currentProfile.cityId, currentProfile.phone,
                    FensazoTokenObject.getInstance().getToken());

            // The background save clears profileSaving in both callbacks. On an unsuccessful HTTP
            // response the stored profile is left as it was.
            if (async)
            {
                // The stored profile is replaced only after the server accepts it.
                request.enqueue(new Callback<FensazoResponse>()
                {
                    @Override
                    public void onResponse(Call<FensazoResponse> call, Response<FensazoResponse> response)
                    {
                        profileSaving = false;
                        if (!response.isSuccessful())
                        {
                            return;
                        }
                        FensazoProfileObject.save(currentProfile);
                        // The fragment may already be detached when the response arrives, so the
                        // activity is checked before it refreshes the profile.
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof MainActivity)
                        {
                            ((MainActivity) activity).initProfile();
                        }
                    }

                    @Override
                    public void onFailure(Call<FensazoResponse> call, Throwable t)
                    {
                        profileSaving = false;
                    }
                });
            }
            else
            {
                // The blocking path goes through enqueue with a FragmentResponseCallback, whose
                // releaseUi clears the flag and hides progress.
                enqueue(request, new FragmentResponseCallback<FensazoResponse>(this)
                {
                    @Override
                    public void onSuccess(FensazoResponse response)
                    {
                        onProfileSaved(response);
                    }

                    void onProfileSaved(FensazoResponse success)
                    {
                        FensazoProfileObject.save(currentProfile);
                        // Stores the profile first, then leaves the screen.
                        getFragmentManager().popBackStack();
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof MainActivity)
                        {
                            ((MainActivity) activity).initProfile();
                        }

                    }

                    @Override
                    public void onError(int error, String message)
                    {
                        showError(error, message);
                    }

                    // Clears profileSaving so a later back press or stop can save again.
                    @Override
                    public void releaseUi()
                    {
                        profileSaving = false;
                        hideProgress();
                    }
                });
            }
        }
    }

    /**
     * Request codes shared by permission requests and activity results.
     */
    private static final int UPLOAD_FROM_GALLERY = 14;
    private static final int TAKE_FROM_CAMERA = 15;
    private static final int REQUEST_ACCOUNTS_PERMISSION = 111;
    private static final int REQUEST_GMAIL_AUTH = 234;

    /**
     * Builds a bottom-aligned, full-width dialog each time it is opened and keeps it in
     * photoDialog so permission results can dismiss it. The options only request permissions, and
     * the real action starts in onRequestPermissionsResult.
     */
    @OnClick(R.id.profile_photo)
    public void openBottomSheet()
    {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View mDialogView = factory.inflate(R.layout.profile_photo_picture_bottom_sheet_layout, null);
        CustomTextView upload = ButterKnife.findById(mDialogView, R.id.upload_text_view);
        CustomTextView take = ButterKnife.findById(mDialogView, R.id.camera_text_view);
        CustomButton cancel = ButterKnife.findById(mDialogView, R.id.cancel_button);

        photoDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        photoDialog.setContentView(mDialogView);
        photoDialog.setCancelable(true);
        photoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        photoDialog.getWindow().setGravity(Gravity.BOTTOM);

        photoDialog.show();

        upload.setOnClickListener(v -> requestStoragePermission(v));

        take.setOnClickListener(v -> requestCameraPermission(v));
        cancel.setOnClickListener(v -> dismissPhotoDialog(v));
    }

    private void requestStoragePermission(View v)
    {
        // The request code doubles as the activity request code passed on once the permission is
        // granted.
        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                UPLOAD_FROM_GALLERY);
    }

    private void requestCameraPermission(View v)
    {
        requestPermissions(new String[] {Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                TAKE_FROM_CAMERA);
    }

    private void dismissPhotoDialog(View v)
    {
        photoDialog.dismiss();
    }

    /**
     * Stops with a toast if no app handles image capture. Otherwise it creates a file, records its
     * path and asks the camera to write there.
     */
    private void startCameraCapture(int requestId)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null)
        {
            showError(0,
                    "Cannot find Camera application.");
            return;
        }
        try
        {
            Uri file = Uri.fromFile(AndroidUtils.createImageFile());
            // The path is kept in shared preferences because the capture intent returns no path.
            // onActivityResult reads it back.
            SharedPreferencesAPI.saveString("current_file", file.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
            startActivityForResult(intent, requestId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            showError(0,
                    "Cannot create file for taking picture.");
        }
    }

    /**
     * Picks from external images. The selected URI is resolved to a file path in onActivityResult.
     */
    private void startGalleryPick(int requestId)
    {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivityForResult(intent, requestId);
        }
        else
        {
            showError(0,
                    "Cannot find Gallery application.");
        }
    }

    /**
     * Reads only the bounds first, then decodes with inSampleSize equal to the longer side divided
     * by minSize. For 4000x3000 and 512 that is 4000/512 = 7. A picture smaller than minSize gives
     * 0, which BitmapFactory treats as no subsampling.
     */
    private Bitmap decodeScaledBitmap(String path, int minSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale =
        options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale / minSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The chosen suggestion arrives as an Object and is cast to LocationObject, so the dialog must
     * return that type.
     */
    @OnClick(R.id.location_layout)
    void locationClick()
    {
        CitySearchDialog dialog = new CitySearchDialog();
        dialog.setOnSuggestionChooseListener((suggestion, token) ->
                applyLocation((LocationObject) suggestion, token));
        dialog.show(getActivity());
    }

    /**
     * Analytics report a change when the stored profile already had both ids nonzero, otherwise an
     * addition. The selection is only shown and kept in memory until saveProfile sends it. A null
     * suggestion changes nothing.
     */
    private void applyLocation(LocationObject suggestion,
                               String token)
    {
        if (suggestion != null)
        {
            FensazoProfileObject profile = FensazoProfileObject.getInstance();
            if (profile.countryId != null && profile.countryId != 0 &&
                    profile.cityId != null && profile.cityId != 0)
            {
                getAnalyticsStrategy().changeLocation();
            }
            else
            {
                getAnalyticsStrategy().addLocation();
            }
            selectedLocation = suggestion;
            geoValView.setText(
                    getString(R.string.geolocation_format, selectedLocation.getFirstLine(),
                            selectedLocation.getSecondLine()));
            geoValView.setTag(suggestion);
        }
    }

    /**
     * Requires each row to have its SwitchCompat at child index 1. The new switch state is
     * persisted only by saveProfile. Analytics are sent only for the push row.
     */
    @OnClick({R.id.profile_push_notifications, R.id.profile_only_wifi})
    void toggleSwitch(ViewGroup parent)
    {
        ((SwitchCompat) parent.getChildAt(1)).toggle();
        if (parent.getId() == R.id.profile_push_notifications)
        {
            if (((SwitchCompat) parent.getChildAt(1)).isChecked())
            {
                getAnalyticsStrategy().enablePush();
            }
            else
            {
                getAnalyticsStrategy().disablePush();
            }
        }
    }

    /**
     * Each request code starts the action it guards, but only after every requested permission is
     * granted. The photo dialog stays open when permission is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ACCOUNTS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestGoogleAuthToken();
                }
                else
                {
                    showError(0, "Требуется разрешение");
                }
                break;

            case UPLOAD_FROM_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startGalleryPick(UPLOAD_FROM_GALLERY);
                    photoDialog.dismiss();
                }
                break;

            case TAKE_FROM_CAMERA:
                // Two permissions are requested for the camera, so two grants are expected.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    startCameraCapture(TAKE_FROM_CAMERA);
                    photoDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Looks up the device Google account whose name was returned earlier. If no account matches,
     * it shows an error and requests no token.
     */
    private void requestGoogleAuthToken()
    {
        AccountManager accountManager = AccountManager.get(getActivity());
        Account account = null;
        for (Account current : accountManager
                .getAccountsByType("com.google"))
        {
            if (current.name.equals(googleAccountName))
            {
                account = current;
                break;
            }
        }

        if (account == null)
        {
            showError(0, "Ошибка при ");
            return;
        }

        // Passing the activity lets AccountManager show its own prompt. Otherwise
        // OnGoogleTokenAcquired receives a confirmation intent and launches it.
        accountManager.getAuthToken(
                account,
                "oauth2:https://www.googleapis.com/auth/userinfo.profile",
                null,
                getActivity(),
                new OnGoogleTokenAcquired(),
                null);
    }

    /**
     * Handles three independent request codes. The Google branch needs the accounts permission
     * before fetching a token, and the photo branches turn a file into a bitmap and upload it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_GMAIL_AUTH)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                PermissionUtils.verifyAccountsPermissions(getActivity(), new PermissionCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        requestGoogleAuthToken();
                    }

                    @Override
                    public void onDecline()
                    {
                        showError(0, "Требуется разрешение");
                    }
                });
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                showError(0, "Авторизация отменена");
            }
        }

        if (requestCode == TAKE_FROM_CAMERA && resultCode == Activity.RESULT_OK)
        {
            // Reads the path written by startCameraCapture. A null value means no capture file was
            // recorded.
            String filePath = SharedPreferencesAPI.getString("current_file");

            if (filePath == null)
            {
                showError(0, "Phone's internal storage seems to be insufficient.");
                return;
            }
            File currentFile = new File(filePath);
            // Cleared right away so a later result cannot reuse the same file.
            SharedPreferencesAPI.saveString("current_file", null);

            Bitmap bitmap = decodeScaledBitmap(currentFile.getAbsolutePath(), 512);
            uploadPhoto(bitmap);
        }

        if (requestCode == UPLOAD_FROM_GALLERY && resultCode == Activity.RESULT_OK)
        {
            Uri selectedImage = data.getData();
            Cursor cursor = null;
            try
            {
                // Resolves the gallery URI to a file path through the DATA column so the same
                // path-based decoder can be used for both sources.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                cursor =
                getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap bitmap = decodeScaledBitmap(filePath, 512);
                uploadPhoto(bitmap);
            }
            catch (Exception ex)
            {
                // Any failure, including a null cursor or a missing column, ends here. The cursor
                // is closed if it was opened.
                if (cursor != null)
                {
                    cursor.close();
                }
                showError(0, "File not found");
                hideProgress();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 90, Base64-encodes it and sends it with signed form
     * parameters. On success the new photo is stored in the profile and shown both here and in the
     * activity's my_image_view.
     */
    private void uploadPhoto(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] b = baos.toByteArray();

        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        // TreeMap keeps the keys in sorted order (app, content, format, token), so the signed
        // string is always built the same way.
        Map<String, String> params = new TreeMap<>();
        params.put("content", encodedImage);
        params.put("format", "json");
        params.put("app", "2");
        params.put("token", FensazoTokenObject.getInstance().getToken());

        // Pairs are joined with no separators, e.g. "app=2content=...format=jsontoken=...", and
        // that exact string is what gets signed.
        StringBuilder built = new StringBuilder();
        for (Map.Entry<String, String> stringStringEntry : params.entrySet())
        {
            built.append(stringStringEntry.getKey()).append("=").append(stringStringEntry.getValue());
        }

        String hash = "";
        try
        {
            // Passed to AndroidUtils.hmacSha1 with a fixed key, and the result is sent next to the
            // params. If signing throws, the upload still goes ahead.
            hash = AndroidUtils.hmacSha1(built.toString(), "YOUR_PHOTO_SIGNATURE_KEY");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        showProgress();
        enqueue(FensazoApi.getWeb().setPhoto(params, hash),
                new FragmentResponseCallback<SetPhotoResponse>(this)
                {
                    @Override
                    public void onSuccess(SetPhotoResponse response)
                    {
                        onPhotoUploaded(response);
                    }

                    void onPhotoUploaded(SetPhotoResponse response)
                    {
                        FensazoProfileObject object = FensazoProfileObject.getInstance();
                        object.photo = response.items;
                        FensazoProfileObject.save(object);
                        String photo = object.getPhoto();
                        // Evicted from Fresco's cache so the views reload the image instead of
                        // showing an old copy stored under the same URL.
                        Fresco.getImagePipeline().evictFromCache(Uri.parse(photo));
                        photoView.setImageURI(photo);
                        ((ImageProgressView) getActivity().findViewById(R.id.my_image_view))
                                .setImageURI(photo);
                        hideProgress();
                    }

                    @Override
                    public void onError(int error, String message)
                    {
                        showError(error, message);
                        hideProgress();
                    }
                });
    }

    /**
     * Maps known server codes to localized strings, so far only 1006 to already_bound. Any other
     * code, including 0 for local errors, shows the given text unchanged.
     */
    private void showError(int code, String error)
    {
        int message = 0;
        switch (code)
        {
            case 1006:
                message = R.string.already_bound;
                break;
        }

        if (message == 0)
        {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
