/*
 * Hosts the splash fragment and passes it the push-notification extras from the intent that
 * launched the activity.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.os.Bundle;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.PreloadFragment;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Launcher: shows the splash screen, which opens the sign-in or the main screen.
 */
public class PreloadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // with its arguments, so it is not added a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            PreloadFragment fragment = new PreloadFragment();
            // Writes into the fragment's own arguments bundle, so the fragment must create one
            // itself. Missing extras arrive as null and 0.
            Bundle arguments = fragment.getArguments();
            arguments.putString("fromPush", intent.getStringExtra("fromPush"));
            arguments.putInt("pushId", intent.getIntExtra("pushId", 0));
            arguments.putInt("pushIssueId", intent.getIntExtra("pushIssueId", 0));
            AndroidUtils.openFragment(this, fragment);
        }
    }

}
