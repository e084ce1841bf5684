/*
 * Hosts sign-in using the base activity layout, with WelcomeFragment as the first screen.
 */
package ru.fensazo.android.activity;

import android.os.Bundle;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.WelcomeFragment;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Activity for user Authorization
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Only on a fresh start, since after a restore the fragment manager brings the fragment
        // back itself.
        if (savedInstanceState == null) {
            AndroidUtils.openFragment(this, new WelcomeFragment());
        }
    }

}
