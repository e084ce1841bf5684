/*
 * Static helpers that show a light alert dialog with a message chosen by the caller. Its positive
 * button casts the context to FragmentActivity and opens a SubscriptionFragmentController through
 * AndroidUtils.openFragment; its negative button only dismisses. The article and magazine variants
 * differ only in the message string, and the back-and-open variant first leaves the current
 * screen.
 */
package ru.fensazo.android.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.SubscriptionFragmentController;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Offers of a subscription for content the user may not read yet. Accepting one opens the
 * subscription screen.
 */
public class SubscribeButtonLayout {

    /**
     * For a paid article.
     */
    public static void openArticleSubscribeDialog(Context context) {
        openSubscribeDialog(context, R.string.subscribe_dialog_article_text);
    }

    /**
     * For a paid issue.
     */
    public static void openMagazineSubscribeDialog(Context context) {
        openSubscribeDialog(context, R.string.subscribe_dialog_magazine_text);
    }

    /**
     * For an article screen that got no access: goes back from it, then offers the subscription.
     */
    public static void getBackAndOpenArticleSubscribeDialog(Activity activity) {
        // The back press runs before the dialog is built, so the dialog is shown on the activity
        // after it has left that screen.
        activity.onBackPressed();
        openArticleSubscribeDialog(activity);
    }

    /**
     * context must be the FragmentActivity that shows the screens.
     */
    private static void openSubscribeDialog(final Context context, @StringRes int text) {
        // The message view is looked up only after show(), because an AlertDialog creates its
        // views when it is shown. The FragmentActivity cast happens at click time, so a context of
        // another kind fails only when the button is pressed.
        TextView messageText = (TextView) new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                .setMessage(text)
                .setPositiveButton(R.string.subscribe_dialog_button,
                        (dialog, which) -> AndroidUtils.openFragment((FragmentActivity) context, new SubscriptionFragmentController()))
                .setNegativeButton(R.string.cancel_button, null)
                .show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
}
