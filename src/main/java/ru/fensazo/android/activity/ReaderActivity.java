/*
 * Hosts the reader fragment and copies every extra of the launch intent into the fragment's
 * arguments.
 */
package ru.fensazo.android.activity;

import android.os.Bundle;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.AndroidUtils;

/**
 * The reader. Its intent carries "issue" (the IssueObject as JSON) and, optionally, "articleId"
 * (the article to open); both are handed to the ReaderFragment as arguments.
 */
public class ReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Skipped after recreation, when the fragment comes back with its arguments. The intent
        // must carry extras, because getExtras() returns null when it has none.
        if (savedInstanceState == null) {
            ReaderFragment fragment = new ReaderFragment();
            fragment.getArguments().putAll(getIntent().getExtras());
            AndroidUtils.openFragment(this, fragment);
        }
    }

}
