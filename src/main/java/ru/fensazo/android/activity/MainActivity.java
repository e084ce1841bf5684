/*
 * Fills the drawer header after the base class's profile setup and reads the shared profile
 * instance on every call.
 */
package ru.fensazo.android.activity;

import android.text.TextUtils;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.view.ImageProgressView;

/**
 * The main screen: the drawer with the user's name and photo, and the app's screens.
 */
public class MainActivity extends BaseMainActivity {

    /**
     * Also shows the logged-in user in the drawer: the name (the phone number while the profile has
     * no name) and the photo.
     */
    @Override
    public void initProfile() {
        super.initProfile();
        FensazoProfileObject profile = FensazoProfileObject.getInstance();

        // With first name A and last name B the text is "A B". A last name alone has no leading
        // space. With neither, the phone is used, and if the phone is null as well the text is set
        // empty.
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(profile.firstName)) {
            name.append(profile.firstName);
        }
        if (!TextUtils.isEmpty(profile.lastName)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(profile.lastName);
        }
        if (name.length() == 0 && profile.phone != null) {
            name.append(profile.phone);
        }
        ((TextView) findViewById(R.id.user_name_text_view)).setText(name);

        // Without a photo the view is left untouched, so whatever it showed before stays.
        if (profile.getPhoto() != null) {
            ((ImageProgressView) findViewById(R.id.my_image_view)).setImageURI(profile.getPhoto());
        }
    }
}
