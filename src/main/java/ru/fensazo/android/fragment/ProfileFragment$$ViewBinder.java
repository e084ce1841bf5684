/*
 * Connects the profile screen's layout to a ProfileFragment by looking up each view by id, storing
 * it in the fragment's fields and attaching click listeners that call the fragment's handler
 * methods. bind does all lookups and wiring in one pass and returns an InnerUnbinder that holds
 * the target and every view that got a listener. Calling unbind on that object detaches those
 * listeners and nulls the fragment's view fields. It may be called only once per bind, because a
 * second call throws.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SelectableImageButton;

/**
 * Binds views for any ProfileFragment subtype T, so the same binder serves subclasses that keep
 * these fields and handler methods.
 */
public final class ProfileFragment$$ViewBinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a missing id stops binding at that point with an error
   * that carries the description string, and nothing after it is wired. Each assignment writes to
   * a package-visible field of target, so those fields must not be made private.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // This view is both a field and a click target, so it is cast for the field and also kept in
    // the unbinder so its listener can be cleared later.
    view = (View) finder.findRequiredView(source, R.id.profile_photo, "field 'photoView' and method 'openBottomSheet'");
    target.photoView = (ImageProgressView) finder.castView(view, R.id.profile_photo, "field 'photoView'");
    unbinder.viewProfilePhoto = view;
    // DebouncingOnClickListener drops repeated clicks that arrive before the previous click has
    // been handled, so a fast double tap does not open the photo sheet twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openBottomSheet();
      }
    });
    // Field-only bindings: the view is found, cast to the declared field type and assigned. No
    // reference is kept in the unbinder because these views get no listener.
    target.usernameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_username, "field 'usernameView'"), R.id.profile_username, "field 'usernameView'");
    target.surnameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_surname, "field 'surnameView'"), R.id.profile_surname, "field 'surnameView'");
    target.phoneView = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.profile_phone, "field 'phoneView'"), R.id.profile_phone, "field 'phoneView'");
    target.emailView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_email, "field 'emailView'"), R.id.profile_email, "field 'emailView'");
    target.phoneNumber = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber'"), R.id.phone_number, "field 'phoneNumber'");
    target.sexGroup = (RadioGroup) finder.castView((View) finder.findRequiredView(source, R.id.profile_sex, "field 'sexGroup'"), R.id.profile_sex, "field 'sexGroup'");
    target.birthView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_birth_val, "field 'birthView'"), R.id.profile_birth_val, "field 'birthView'");
    // passwordView and scrollView are declared as plain View, so no castView step is needed.
    target.passwordView = (View) finder.findRequiredView(source, R.id.profile_password, "field 'passwordView'");
    target.fbButton = (SelectableImageButton) finder.castView((View) finder.findRequiredView(source, R.id.fb, "field 'fbButton'"), R.id.fb, "field 'fbButton'");
    target.googleButton = (SelectableImageButton) finder.castView((View) finder.findRequiredView(source, R.id.google, "field 'googleButton'"), R.id.google, "field 'googleButton'");
    target.vkButton = (SelectableImageButton) finder.castView((View) finder.findRequiredView(source, R.id.vk, "field 'vkButton'"), R.id.vk, "field 'vkButton'");
    target.geoValView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_geo_val, "field 'geoValView'"), R.id.profile_geo_val, "field 'geoValView'");
    target.interestingCatsView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_interesting_count, "field 'interestingCatsView'"), R.id.profile_interesting_count, "field 'interestingCatsView'");
    target.wifiSwitch = (SwitchCompat) finder.castView((View) finder.findRequiredView(source, R.id.only_wifi_switch, "field 'wifiSwitch'"), R.id.only_wifi_switch, "field 'wifiSwitch'");
    target.pushNotifSwitch = (SwitchCompat) finder.castView((View) finder.findRequiredView(source, R.id.push_notifications_switch, "field 'pushNotifSwitch'"), R.id.push_notifications_switch, "field 'pushNotifSwitch'");
    target.scrollView = (View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    target.subscrView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.subscription_status, "field 'subscrView'"), R.id.subscription_status, "field 'subscrView'");
    target.versionView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.version, "field 'versionView'"), R.id.version, "field 'versionView'");
    // From here on the views are click targets only: they are not stored in the fragment, just in
    // the unbinder for listener removal.
    view = (View) finder.findRequiredView(source, R.id.profile_birth, "method 'changeBirthDate'");
    unbinder.viewProfileBirth = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.changeBirthDate();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.categories_layout, "method 'categoriesClick'");
    unbinder.viewCategoriesLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.categoriesClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.profile_cancel, "method 'back'");
    unbinder.viewProfileCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.location_layout, "method 'locationClick'");
    unbinder.viewLocationLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.locationClick();
      }
    });
    // The push and wifi rows both route to toggleSwitch, each with its own listener and its own
    // unbinder field.
    view = (View) finder.findRequiredView(source, R.id.profile_push_notifications, "method 'toggleSwitch'");
    unbinder.viewProfilePushNotifications = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // castParam casts the clicked view to ViewGroup, which toggleSwitch needs to reach the
        // switch inside the row. A row that is not a ViewGroup fails here at click time, not at
        // bind time.
        target.toggleSwitch((ViewGroup) finder.castParam(p0, "doClick", 0, "toggleSwitch", 0));
      }
    });
    view = (View) finder.findRequiredView(source, R.id.profile_only_wifi, "method 'toggleSwitch'");
    unbinder.viewProfileOnlyWifi = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleSwitch((ViewGroup) finder.castParam(p0, "doClick", 0, "toggleSwitch", 0));
      }
    });
    // The caller must keep this unbinder and call unbind when the fragment's views are destroyed.
    return unbinder;
  }

  /**
   * Holds the bound fragment and the seven views that received listeners. target is nulled at the
   * end of unbind, which is how a repeated call is detected.
   */
  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements Unbinder {
    private T target;

    /**
     * Click-bearing views, one field per listener set in bind, so that unbind can remove exactly
     * those listeners.
     */
    View viewProfilePhoto;

    View viewProfileBirth;

    View viewCategoriesLayout;

    View viewProfileCancel;

    View viewLocationLayout;

    View viewProfilePushNotifications;

    View viewProfileOnlyWifi;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind, or one after target was cleared, throws instead of silently doing
      // nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Removing listeners drops the anonymous classes' references to target, so the detached
      // views no longer hold the fragment.
      viewProfilePhoto.setOnClickListener(null);
      target.photoView = null;
      target.usernameView = null;
      target.surnameView = null;
      target.phoneView = null;
      target.emailView = null;
      target.phoneNumber = null;
      target.sexGroup = null;
      target.birthView = null;
      target.passwordView = null;
      target.fbButton = null;
      target.googleButton = null;
      target.vkButton = null;
      target.geoValView = null;
      target.interestingCatsView = null;
      target.wifiSwitch = null;
      target.pushNotifSwitch = null;
      target.scrollView = null;
      target.subscrView = null;
      target.versionView = null;
      viewProfileBirth.setOnClickListener(null);
      viewCategoriesLayout.setOnClickListener(null);
      viewProfileCancel.setOnClickListener(null);
      viewLocationLayout.setOnClickListener(null);
      viewProfilePushNotifications.setOnClickListener(null);
      viewProfileOnlyWifi.setOnClickListener(null);

      // Marks this unbinder as used. Any further unbind call hits the check above.
      this.target = null;
    }
  }
}
