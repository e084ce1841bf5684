/*
 * String constants shared across the app: names for category and current-file data, two operator
 * identifiers, and settings flags for Wi-Fi-only loading, profile, push notifications and issue
 * list display. It also holds names for push-token and topic state.
 */
package ru.fensazo.android.util;

public class Strings {
	public static final String INTERESTING_CATEGORIES = "interesting_categories";
	public static final String CATEGORIES = "categories";
	public static final String CURRENT_FILE = "current_file";


	public static final String OPERATOR_TELE2_RU = "tele2-ru";
	public static final String OPERATOR_BEELINE_RU = "beeline-ru";

	public static final String LOAD_ON_WIFI_ONLY = "load_on_wifi_only";
	public static final String PROFILE = "my_profile";
	public static final String PUSH_NOTIFICATIONS = "push_notifications";
	public static final String ISSUES_FILTER_ARTICLES = "issuesFilterArticles";
	public static final String ISSUES_GRID_MODE = "issuesGridMode";

	public static final String SENT_TOKEN_TO_SERVER = "tokenSentToServer";
	public static final String PUSH_TOKEN = "pushToken";
	public static final String GCM_ALLOWED_TOPICS = "gcmAllowedTopics";
}
