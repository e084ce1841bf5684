package ru.fensazo.android.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.object.IssueObject;

/**
 * Static entry point into ReaderActivity; cannot be instantiated.
 */
public abstract class Articles {
    private Articles() {
        // private ctor
        throw new AssertionError();
    }

    /**
     * Sends the issue as Gson JSON under "issue" and the article id under "articleId". A null issue
     * only shows an error toast.
     */
    public static void openInReader(Context context, IssueObject issue, int articleId) {
        if (null == issue) {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, ReaderActivity.class);
            intent.putExtra("issue", new Gson().toJson(issue));
            intent.putExtra("articleId", articleId);
            context.startActivity(intent);
        }
    }
}
