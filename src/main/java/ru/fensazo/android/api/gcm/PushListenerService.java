/*
 * Shows a notification for a push only when it came from a topic that GCMAPI saved as allowed. The
 * topic picks which id the notification opens. The issue id travels along in both cases, and the
 * optional icon chooses the richer notification.
 */
package ru.fensazo.android.api.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.reflect.TypeToken;

import java.util.Set;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.Strings;

/**
 * Turns pushes into notifications that open the issue or article (see BaseMainActivity).
 * A push comes from a topic ("/topics/kzissue" or "/topics/kzarticle") that GCMAPI kept as allowed,
 * with the data "issue_id" (and "article_id" for an article), "title", "body" and optionally
 * "icon", the URL of a picture for the notification.
 */
public class PushListenerService extends GcmListenerService {
    private static final String TOPICS = "/topics/";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Pushes sent directly to the device, not through a topic, are ignored.
        if (!from.startsWith(TOPICS)) return;
        // For example, "/topics/kzarticle" gives "kzarticle".
        String pushFrom = from.substring(TOPICS.length());
        Set<String> allowed = SharedPreferencesAPI.getObject(Strings.GCM_ALLOWED_TOPICS, new TypeToken<Set<String>>() {}.getType());
        // Null means no topics were saved, or unregister cleared them, so nothing is shown.
        if (allowed == null || !allowed.contains(pushFrom)) return;

        int pushId;
        // The issue id is read for both kinds; an article push needs it to open the article's
        // issue.
        int pushIssueId = id(data, "issue_id");
        if ("kzissue".equals(pushFrom)) {
            pushId = pushIssueId;
        } else if ("kzarticle".equals(pushFrom)) {
            pushId = id(data, "article_id");
        } else {
            return;
        }

        String title = data.getString("title");
        String body = data.getString("body");
        String icon = data.getString("icon");
        if (icon != null) {
            NotificationUtils.getInstance().createPushNotification(title, body, FensazoApp.getAppContext().getPackageName(),
                    R.drawable.fensazo_white, icon, pushFrom, pushId, pushIssueId);
        } else {
            NotificationUtils.getInstance().createPushNotification(body, pushFrom, pushId, pushIssueId);
        }
    }

    /**
     * The id under key, or -1 when the push has none.
     */
    private static int id(Bundle data, String key) {
        String value = data.getString(key);
        // A value that is not a plain integer makes Integer.parseInt throw NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }
}
