/*
 * Sets up process-wide services once, when the application is created, and hands them out through
 * static getters: the application context, the analytics wrapper and two fixed date formats. Both
 * getters return null until onCreate has stored their values, so nothing may use them before it
 * runs. The context is stored first, so anything started later in onCreate can already read it.
 * The image pipeline, the database and the foreground service are all started here, one after
 * another.
 */
package ru.fensazo.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.fensazo.android.db.ActiveRecord;
import ru.fensazo.android.util.RemoveService;

/**
 * The application: keeps the app context, the analytics tracker and the shared date formats, and
 * sets up the image pipeline, the database and the service that clears the notifications when
 * the task is removed.
 */
public abstract class BaseFensazoApp extends Application {
    /**
     * Dates as the server sends and takes them.
     */
    public static final SimpleDateFormat DATE_BACK = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Dates as the user sees and types them.
     */
    public static final SimpleDateFormat DATE_UI = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Set when the reader was refused an issue; the main screen then offers a subscription.
     */
    public static boolean showSubscriptionDialog;

    /**
     * Set once in onCreate and null before then.
     */
    private static Context appContext;
    private static Analytics analytics;

    public static Context getAppContext() {
        return appContext;
    }

    public static Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Under Robolectric the native library loader is put into test mode before the image
        // library starts, so it does not try to load native libraries on the JVM.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            SoLoader.setInTestMode();
        }
        // Image memory is kept in Java buffers and native code is turned off, so the pipeline does
        // not rely on native memory chunks.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);

        // Called only to open the database at start-up; the returned handle is not kept.
        ActiveRecord.getDb();

        // The tracking id comes from a string resource.
        analytics = new Analytics(GoogleAnalytics.getInstance(this)
                .newTracker(getString(R.string.ga_tracking_id)));

        // On older Android versions ContextCompat falls back to a plain startService.
        ContextCompat.startForegroundService(this, new Intent(this, RemoveService.class));
    }

    /**
     * The app's Google Analytics tracker.
     */
    public static class Analytics {
        private final Tracker tracker;

        private Analytics(Tracker tracker) {
            this.tracker = tracker;
        }

        /**
         * Gives callers the underlying tracker for hits this wrapper does not build itself.
         */
        public Tracker raw() {
            return tracker;
        }

        /**
         * Reports a search: the query and how many results were found.
         */
        public void found(String query, int count) {
            // For example, found("pdf", 12) sends category search, action found, label pdf and
            // value 12.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("search")
                    .setAction("found")
                    .setLabel(query)
                    .setValue(count)
                    .build());
        }
    }
}
