/*
 * Adds one analytics strategy to the base application; it is created once, when the class loads,
 * and every caller of the static getter gets that same object.
 */
package ru.fensazo.android;

import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.util.analytics.AnalyticsStrategyGlobal;

/**
 * The application of this build. Its analytics events follow the global strategy (the Latin
 * American one is for another market).
 */
public class FensazoApp extends BaseFensazoApp {
    private static final AnalyticsStrategy analyticsStrategy = new AnalyticsStrategyGlobal();

    public static AnalyticsStrategy getAnalyticsStrategy() {
        return analyticsStrategy;
    }
}
