/*
 * A static service that runs its work on a fixed pool of three threads ordered by priority. Reader
 * requests for an issue, an article or a PDF run first and report back through deliver(), which
 * posts to the main thread. A full download runs at the lowest priority: a prepare task fetches
 * the package, contents and articles, saves the issue, then submits one task per file; fileDone
 * counts the files until complete() marks the saved issue downloaded. Shared across threads are
 * the saved-issue map under savedLock, the concurrent map of running downloads, each
 * IssueDownload's own monitor, and a lock per URL that stops two tasks fetching the same file at
 * once. Saved issues and articles are JSON files under the app's issues and articles folders; page
 * and image files are kept in FsCache.
 */
package ru.fensazo.android.api.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.PriorityExecutorService;
import ru.fensazo.android.util.Strings;
import ru.fensazo.android.util.WifiDownloader;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

/**
 * Downloads and keeps issues for the reader and the offline shelf.
 * <ul>
 * <li>The issue package and table of contents for the reader (from the server when online, from
 * the saved copy when offline), single articles and per-page PDF files.</li>
 * <li>Full issue downloads: the package, the table of contents, every article and every file the
 * reader shows (cover, pages, thumbnails, article images) into {@link FsCache}, with progress as a
 * local broadcast ({@link #ACTION_ISSUE_DOWNLOAD_STATUS}, int extras "id" and "progress") and as a
 * notification. With the Wi-Fi only setting, files wait in {@link WifiDownloader} for Wi-Fi unless
 * the user allowed any network.</li>
 * <li>Saved issues: a copy of package and contents per issue, marked downloaded once all its files
 * are in the cache.</li>
 * </ul>
 * Work runs on a priority pool; callbacks run on the main thread, and not at all once their owner
 * fragment is no longer added. A failure reaches a callback as an ExecutionException whose cause
 * is the failure; for an HTTP error the cause's message is the status code, e.g. "403" when the
 * user has no access to the issue.
 */
public final class DownloadManager {
    /**
     * The "id" extra is the issue id; "progress" is a percentage from 0 to 99, or
     * PROGRESS_ENQUEUED, PROGRESS_DONE or PROGRESS_STOPPED.
     */
    public static final String ACTION_ISSUE_DOWNLOAD_STATUS = "ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS";

    /**
     * Called at most once per request, and only while the owner fragment is still added or when
     * there is no owner.
     */
    public interface Callback<T> {
        void onSuccess(T data);

        void onError(Throwable t);
    }

    // Lower values run first.
    private static final int PRIORITY_NOW = 1;
    /**
     * A file of a full download waits behind every queued reader request, so the reader is served
     * first while an issue downloads.
     */
    private static final int PRIORITY_LATER = 5;
    private static final int PRIORITY_FULL_ISSUE = 10;

    // Broadcast progress values besides the percentages 0..99 (see IssueProgressReceiver).
    private static final int PROGRESS_ENQUEUED = -1;
    /**
     * 100 never clashes with a percentage, because fileDone stops reporting before the last file
     * and complete sends this value instead.
     */
    private static final int PROGRESS_DONE = 100;
    /**
     * Sent on cancel and on failure alike, so a receiver cannot tell the two apart.
     */
    private static final int PROGRESS_STOPPED = -2;

    /**
     * Captures the value of each img tag's src, in single or double quotes, matched in any case.
     * The src must follow whitespace, so an attribute such as data-src does not match.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Three workers: at most three requests or file downloads run at once, taken in priority
     * order.
     */
    private static final PriorityExecutorService executor = PriorityExecutorService.newFixedThreadPool(3);
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();

    /**
     * Saved issues by id, read from disk on first use. Guarded by savedLock.
     */
    private static Map<Integer, SavedIssue> savedIssues;
    private static final Object savedLock = new Object();

    /**
     * Running full downloads by issue id.
     */
    private static final Map<Integer, IssueDownload> downloads = new ConcurrentHashMap<>();

    /**
     * A lock per URL being downloaded, so a second request for it waits for the first.
     */
    private static final Map<String, Object> downloading = new HashMap<>();

    /**
     * Ids of the articles the reader is loading now (main thread only).
     */
    private static final Set<Integer> articlesLoader = new HashSet<>();

    private DownloadManager() {
    }

    /**
     * One saved issue as stored in issues/<id>.json; Gson writes and reads all four fields.
     */
    private static final class SavedIssue {
        IssueResponseEx issue;
        ArticlesResponse toc;
        /**
         * All files of the issue are in the cache.
         */
        boolean downloaded;
        /**
         * Set when the issue is first saved and moved to the completion time when its download
         * finishes; getCachedIssues sorts by it.
         */
        long savedAt;
    }

    /**
     * One running full download. A pageId is an index into urls, and done holds the ones already
     * counted, so a file reported twice counts once. urls, done, shownProgress and notifiedAt are
     * changed under this object's monitor; stopped is volatile, so tasks can read it without the
     * lock.
     */
    private static final class IssueDownload {
        final int issueId;
        final boolean anyNetwork;
        final String title;
        final int notificationId;
        final List<String> urls = new ArrayList<>();
        final Set<Integer> done = new HashSet<>();
        /**
         * Every submitted task is kept, so stop() can cancel the ones that have not started yet.
         */
        final List<Future<?>> tasks = new ArrayList<>();
        int shownProgress = 0;
        long notifiedAt;
        volatile boolean stopped;

        IssueDownload(int issueId, boolean anyNetwork, String title, int notificationId) {
            this.issueId = issueId;
            this.anyNetwork = anyNetwork;
            this.title = title;
            this.notificationId = notificationId;
        }

        /**
         * A task submitted after the stop is cancelled at once and not kept.
         */
        synchronized void add(Future<?> task) {
            if (stopped) {
                task.cancel(false);
            } else {
                tasks.add(task);
            }
        }

        /**
         * Returns false when it had already stopped.
         */
        synchronized boolean stop() {
            // The single point where a download ends: whichever of complete, fail or cancelIssue
            // gets true here sends the final report, and the others return.
            if (stopped) return false;
            stopped = true;
            for (Future<?> task : tasks) {
                // cancel(false) does not interrupt a running task; that task checks stopped, and
                // fileDone and fail do nothing once it is set.
                task.cancel(false);
            }
            return true;
        }
    }

    /**
     * Hands back the application's single strategy object.
     */
    public static AnalyticsStrategy getAnalyticsStrategy() {
        return FensazoApp.getAnalyticsStrategy();
    }

    // ---------------------------------------------------------------- reader

    /**
     * The issue package and table of contents: from the server when online, from the saved copy
     * when offline.
     */
    public static void enqueueIssueDownload(final int issueId, final Fragment owner, final Callback<FullIssue> callback) {
        executor.submit(() -> {
            try {
                SavedIssue saved = getSaved(issueId);
                FullIssue issue;
                // The saved copy is used only when offline. Online, the server's answer is used
                // even when a copy exists. Offline without a copy, the fetch is still tried and
                // its failure is delivered.
                if (!Connectivity.isConnected() && saved != null) {
                    issue = new FullIssue(saved.issue, saved.toc);
                } else {
                    issue = new FullIssue(fetchIssue(issueId), fetchToc(issueId));
                }
                deliver(owner, callback, issue, null, null);
            } catch (Exception e) {
                deliver(owner, callback, null, e, null);
            }
        }, PRIORITY_NOW);
    }

    /**
     * True while the reader loads the article (between loadArticle and loadArticleComplete).
     */
    public static boolean hasArticle(int articleId) {
        // A Set, so loading the same id twice makes one entry, and one completion removes it.
        return articlesLoader.contains(articleId);
    }

    public static void loadArticle(int articleId) {
        articlesLoader.add(articleId);
    }

    public static void loadArticleComplete(int articleId) {
        articlesLoader.remove(articleId);
    }

    public static boolean isArticlesLoaderEmpty() {
        return articlesLoader.isEmpty();
    }

    /**
     * The article with its content, from the article cache or else from the server (then cached).
     * An immediate one goes before the others.
     */
    public static void enqueueArticleDownload(boolean immediate, final int articleId, final Fragment owner, final Callback<ArticleObject> callback) {
        executor.submit(() -> {
            try {
                ArticleObject article = cachedOrFetched(articleId);
                // loadArticleComplete runs here only when the owner is gone; when the result is
                // delivered, the callback must call it itself.
                deliver(owner, callback, article, null, () -> loadArticleComplete(articleId));
            } catch (Exception e) {
                deliver(owner, callback, null, e, () -> loadArticleComplete(articleId));
            }
        }, immediate ? PRIORITY_NOW : PRIORITY_LATER);
    }

    /**
     * The cached article, or null.
     */
    public static ArticleObject getArticleIfCached(int articleId) {
        // A file that is corrupt or cannot be read counts as not cached, so cachedOrFetched
        // downloads the article again and overwrites it.
        File file = articleFile(articleId);
        if (!file.isFile()) return null;
        try {
            return gson.fromJson(read(file), ArticleObject.class);
        } catch (IOException | JsonSyntaxException e) {
            Debug.error("Cannot read article " + articleId + ": " + e);
            return null;
        }
    }

    /**
     * The file of a page PDF in the cache, downloaded first if needed. The current page goes before
     * the others. Without a callback the file is only fetched ahead.
     */
    public static void enqueuePdfDownload(boolean current, final String url, final Fragment owner, final Callback<File> callback) {
        executor.submit(() -> {
            try {
                // cacheFile blocks this worker for the whole download; another request for the
                // same url waits on its lock and then finds the file cached.
                deliver(owner, callback, cacheFile(url), null, null);
            } catch (Exception e) {
                deliver(owner, callback, null, e, null);
            }
        }, current ? PRIORITY_NOW : PRIORITY_LATER);
    }

    /**
     * Runs the callback on the main thread unless its owner is gone; then whenDropped runs instead.
     */
    private static <T> void deliver(final Fragment owner, final Callback<T> callback, final T data, final Throwable error, final Runnable whenDropped) {
        // Everything in the posted task runs on the main thread, so the isAdded check and the
        // callback see the same fragment state.
        mainThread.post(() -> {
            // A null owner is never treated as gone. With no callback either, the result is simply
            // dropped, which is how prefetching a page works.
            if (owner != null && !owner.isAdded()) {
                if (whenDropped != null) whenDropped.run();
                return;
            }
            if (callback == null) return;
            if (error == null) {
                callback.onSuccess(data);
            } else {
                // Callers get the real failure with getCause().
                callback.onError(new ExecutionException(error));
            }
        });
    }

    // ---------------------------------------------------------------- saved issues

    /**
     * With downloaded, only an issue whose files are all in the cache counts; without it, any saved
     * copy does.
     */
    public static boolean isIssueSaved(int issueId, boolean downloaded) {
        SavedIssue saved = getSaved(issueId);
        // For example, a copy saved by prepare whose files are not all downloaded gives true when
        // downloaded is false, and false when downloaded is true.
        return saved != null && (saved.downloaded || !downloaded);
    }

    /**
     * The saved issues, the last saved first; with downloaded, only those whose files are all in
     * the cache.
     */
    public static Iterable<IssueResponseEx> getCachedIssues(boolean downloaded) {
        // Collected under the lock and sorted outside it; the list holds the map's own SavedIssue
        // objects, not copies.
        List<SavedIssue> list = new ArrayList<>();
        synchronized (savedLock) {
            for (SavedIssue saved : savedIssues().values()) {
                if (saved.downloaded || !downloaded) list.add(saved);
            }
        }
        // Sorted by savedAt, newest first.
        Collections.sort(list, (a, b) -> Long.compare(b.savedAt, a.savedAt));
        List<IssueResponseEx> issues = new ArrayList<>();
        for (SavedIssue saved : list) {
            issues.add(saved.issue);
        }
        return issues;
    }

    /**
     * Saves a copy of the issue package and contents, replacing the saved one (which stays
     * downloaded if it was).
     */
    public static void saveIssue(IssueResponseEx issue, ArticlesResponse toc) throws IOException {
        // Needs issue.issue to be set; its id names the file issues/<id>.json.
        int issueId = issue.issue.id;
        synchronized (savedLock) {
            SavedIssue old = savedIssues().get(issueId);
            SavedIssue saved = new SavedIssue();
            saved.issue = issue;
            saved.toc = toc;
            // Keeps the downloaded flag and the first save time, so refreshing the package does
            // not hide a finished download or move the issue in the list.
            saved.downloaded = old != null && old.downloaded;
            saved.savedAt = old != null ? old.savedAt : System.currentTimeMillis();
            // The file is written before the map is updated, so a failed write throws and the old
            // entry stays in memory.
            write(issueFile(issueId), gson.toJson(saved));
            savedIssues().put(issueId, saved);
        }
    }

    /**
     * Replaces package and contents of an issue that is saved already; nothing happens otherwise.
     */
    public static void updateIssue(IssueResponseEx issue, ArticlesResponse toc) {
        synchronized (savedLock) {
            // savedLock is held across both the check and the save; Java monitors are re-entrant,
            // so saveIssue taking the lock again does not block.
            if (savedIssues().containsKey(issue.issue.id)) {
                try {
                    saveIssue(issue, toc);
                } catch (IOException e) {
                    // A write failure is only logged; the caller gets no error.
                    Debug.error("Cannot update issue " + issue.issue.id + ": " + e);
                }
            }
        }
    }

    /**
     * Deletes the saved issue with its articles and cached files.
     */
    public static void deleteIssue(int issueId) {
        SavedIssue saved;
        synchronized (savedLock) {
            // The issue is removed from the map and from disk under the lock; cleaning up its
            // files below happens outside the lock, so readers of the saved list are not held up.
            saved = savedIssues().remove(issueId);
            issueFile(issueId).delete();
        }
        if (saved == null) return;
        Context context = FensazoApp.getAppContext();
        // The same URLs prepare gathered: the package and contents files plus the images in each
        // cached article's HTML.
        Set<String> urls = filesOf(saved.issue, saved.toc);
        for (ArticleObject item : saved.toc.items) {
            ArticleObject article = getArticleIfCached(item.id);
            if (article != null) {
                urls.addAll(imagesOf(article));
            }
            // The article file is deleted whether or not it could be read.
            articleFile(item.id).delete();
        }
        for (String url : urls) {
            FsCache.INSTANCE.getFile(context, url).delete();
        }
    }

    /**
     * With downloaded, deletes the downloaded issues. Without it, stops every download and deletes
     * every saved issue, article and cached file.
     */
    public static void deleteAllIssues(boolean downloaded) {
        // Deletes issue by issue, so issues that are saved but not fully downloaded keep their
        // files.
        if (downloaded) {
            // The ids are copied under the lock, because deleteIssue takes the lock again and
            // changes the map.
            List<Integer> ids = new ArrayList<>();
            synchronized (savedLock) {
                for (Map.Entry<Integer, SavedIssue> entry : savedIssues().entrySet()) {
                    if (entry.getValue().downloaded) ids.add(entry.getKey());
                }
            }
            for (int id : ids) {
                deleteIssue(id);
            }
            return;
        }
        // Works on a copy of the ids, since cancelIssue removes each one from the map.
        for (int id : new ArrayList<>(downloads.keySet())) {
            cancelIssue(id);
        }
        synchronized (savedLock) {
            // The map stays loaded but empty, so it is not read from disk again.
            savedIssues().clear();
            deleteFiles(issuesFolder());
        }
        deleteFiles(articlesFolder());
        // Clears every cached file, including files that belong to no saved issue.
        FsCache.INSTANCE.clear(FensazoApp.getAppContext());
    }

    /**
     * Takes the lock itself, unlike savedIssues().
     */
    private static SavedIssue getSaved(int issueId) {
        synchronized (savedLock) {
            return savedIssues().get(issueId);
        }
    }

    /**
     * Call with savedLock held.
     */
    private static Map<Integer, SavedIssue> savedIssues() {
        // Loaded lazily: the first caller reads every file in the issues folder. A file that
        // cannot be read is logged, skipped and left on disk.
        if (savedIssues == null) {
            savedIssues = new HashMap<>();
            File[] files = issuesFolder().listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        SavedIssue saved = gson.fromJson(read(file), SavedIssue.class);
                        savedIssues.put(saved.issue.issue.id, saved);
                    } catch (IOException | JsonSyntaxException e) {
                        Debug.error("Cannot read saved issue " + file + ": " + e);
                    }
                }
            }
        }
        return savedIssues;
    }

    // ---------------------------------------------------------------- full downloads

    public static boolean isIssueEnqueued(int issueId) {
        return downloads.containsKey(issueId);
    }

    /**
     * Without anyNetwork, so the Wi-Fi only setting applies.
     */
    public static void enqueueFullIssueDownload(int issueId, String title) {
        enqueueFullIssueDownload(issueId, false, title);
    }

    /**
     * Downloads the whole issue for reading offline. anyNetwork: the user agreed to download
     * without Wi-Fi, so the Wi-Fi only setting does not hold the files back.
     */
    public static void enqueueFullIssueDownload(int issueId, boolean anyNetwork, String title) {
        // One download per issue; a request for an issue already downloading is ignored.
        if (downloads.containsKey(issueId)) return;
        final IssueDownload download = new IssueDownload(issueId, anyNetwork, title, NotificationUtils.getInstance().nextId());
        downloads.put(issueId, download);
        // Listeners see the queued state before any percentage.
        broadcast(issueId, PROGRESS_ENQUEUED);
        // Starts the once-a-second clock for notifications, so the first progress notification
        // comes at least a second after this one.
        download.notifiedAt = SystemClock.uptimeMillis();
        NotificationUtils.getInstance().createNotification(title, download.notificationId, 0, issueId);
        // prepare is itself a cancellable task of the download, so a cancel that comes before it
        // starts keeps it from running.
        download.add(executor.submit(() -> prepare(download), PRIORITY_FULL_ISSUE));
    }

    /**
     * Downloads file pageId (url) of a running full download; WifiDownloader hands back here the
     * files it held until Wi-Fi came.
     */
    public static void enqueueFullIssueDownload(int issueId, int pageId, String url) {
        // Ignored when the download has since finished, failed or been cancelled, since it is then
        // no longer in downloads.
        IssueDownload download = downloads.get(issueId);
        if (download != null) {
            downloadFile(download, pageId, url);
        }
    }

    /**
     * Stops the full download of the issue; what is cached stays.
     */
    public static void cancelIssue(int issueId) {
        // Removed before it is stopped, so isIssueEnqueued turns false at once and the issue can
        // be queued again.
        IssueDownload download = downloads.remove(issueId);
        // Returns quietly when the download has already completed or failed.
        if (download == null || !download.stop()) return;
        broadcast(issueId, PROGRESS_STOPPED);
        NotificationUtils.getInstance().createNotification(R.string.download_rly_cancel, download.notificationId, -1);
    }

    /**
     * Fetches package, contents and articles, saves the issue (not yet downloaded), then queues
     * every file.
     */
    private static void prepare(IssueDownload download) {
        List<String> urls;
        try {
            IssueResponseEx issue = fetchIssue(download.issueId);
            ArticlesResponse toc = fetchToc(download.issueId);
            // The package files come first, then the article images, all in one LinkedHashSet, so
            // a URL that appears twice is downloaded and counted once.
            Set<String> files = filesOf(issue, toc);
            for (ArticleObject item : toc.items) {
                // A cancel during the article loop returns without saving or reporting, because
                // cancelIssue has already done the reporting.
                if (download.stopped) return;
                // Fetching the articles here also fills the article cache, so the issue can be
                // read offline.
                files.addAll(imagesOf(cachedOrFetched(item.id)));
            }
            // Saved before the files are fetched, so the issue already shows among the saved
            // issues that are not yet downloaded.
            saveIssue(issue, toc);
            urls = new ArrayList<>(files);
        } catch (Exception e) {
            // A failure of the package, the contents, any article or the save ends the whole
            // download.
            fail(download, e);
            return;
        }
        // urls is filled under the monitor before any file task is submitted, so fileDone never
        // compares against a list that is empty or only partly filled.
        synchronized (download) {
            download.urls.addAll(urls);
        }
        // An issue with no files completes at once, and the loop below does nothing.
        if (urls.isEmpty()) {
            complete(download);
        }
        for (int i = 0; i < urls.size(); i++) {
            // The index is the pageId, so the same number reaches fileDone even when the file
            // comes back later through WifiDownloader.
            downloadFile(download, i, urls.get(i));
        }
    }

    private static void downloadFile(final IssueDownload download, final int pageId, final String url) {
        download.add(executor.submit(() -> {
            // A task that started before a stop exits here.
            if (download.stopped) return;
            Context context = FensazoApp.getAppContext();
            // The file is held back only when all four hold: any network was not allowed, the
            // Wi-Fi only setting is on, Wi-Fi is off, and the file is not cached yet. A cached
            // file goes on to fileDone without using the network.
            if (!download.anyNetwork && SharedPreferencesAPI.getBoolean(Strings.LOAD_ON_WIFI_ONLY)
                    && !Connectivity.wifiEnabled() && !FsCache.INSTANCE.inCache(context, url)) {
                // Passed to WifiDownloader on the main thread. The file stays uncounted, so the
                // download keeps running until the file comes back through
                // enqueueFullIssueDownload(issueId, pageId, url).
                mainThread.post(() -> WifiDownloader.enqueue(download.issueId, pageId, url));
                return;
            }
            try {
                cacheFile(url);
                fileDone(download, pageId);
            } catch (Exception e) {
                // One failed file ends the whole download.
                fail(download, e);
            }
        }, PRIORITY_FULL_ISSUE));
    }

    /**
     * Counts the file; reports each new percentage, and completes the download with its last file.
     * Reports are made under the download's lock, so none comes after a cancel or failure.
     */
    private static void fileDone(IssueDownload download, int pageId) {
        synchronized (download) {
            // done.add returns false for a pageId already counted, so a repeated report is
            // ignored.
            if (download.stopped || !download.done.add(pageId)) return;
            if (download.done.size() < download.urls.size()) {
                // Integer percentage: 7 of 20 files gives 35. With 300 files, the first and second
                // give 0, the same as shownProgress, so nothing is sent until the third gives 1.
                int progress = download.done.size() * 100 / download.urls.size();
                if (progress != download.shownProgress) {
                    download.shownProgress = progress;
                    broadcast(download.issueId, progress);
                    // The system drops a package's notifications beyond a few a second, so the
                    // notification follows at most once a second.
                    long now = SystemClock.uptimeMillis();
                    // Each new percentage is broadcast; only the notification is limited to one a
                    // second.
                    if (now - download.notifiedAt >= 1000) {
                        download.notifiedAt = now;
                        NotificationUtils.getInstance().createNotification(download.title, download.notificationId, progress, download.issueId);
                    }
                }
                return;
            }
        }
        // Called outside the monitor; the stop() inside complete makes sure only one thread
        // finishes the download.
        complete(download);
    }

    private static void complete(IssueDownload download) {
        // Stops first, which cancels any leftover tasks and turns a late cancel or failure into a
        // no-op.
        if (!download.stop()) return;
        // The two-argument remove drops only this download, so a newer download queued for the
        // same issue after a cancel stays in place.
        downloads.remove(download.issueId, download);
        synchronized (savedLock) {
            SavedIssue saved = savedIssues().get(download.issueId);
            if (saved != null) {
                // savedAt moves to the completion time, so the most recently finished download
                // comes first.
                saved.downloaded = true;
                saved.savedAt = System.currentTimeMillis();
                try {
                    write(issueFile(download.issueId), gson.toJson(saved));
                } catch (IOException e) {
                    // A failed write is only logged; the flag stays set in memory for the rest of
                    // this run.
                    Debug.error("Cannot save issue " + download.issueId + ": " + e);
                }
            }
        }
        broadcast(download.issueId, PROGRESS_DONE);
        NotificationUtils.getInstance().createNotification(
                FensazoApp.getAppContext().getString(R.string.notification_download_complete, download.title),
                download.notificationId, -1, -1);
    }

    /**
     * Stops the download and offers to reload it.
     */
    private static void fail(IssueDownload download, Exception error) {
        // Only the first failure of a download reports; later failures from other file tasks
        // return here.
        if (!download.stop()) return;
        Debug.error("Download of issue " + download.issueId + " failed: " + error);
        downloads.remove(download.issueId, download);
        broadcast(download.issueId, PROGRESS_STOPPED);
        NotificationUtils.getInstance().createNotification(download.title, download.notificationId, null, download.issueId, false);
    }

    private static void broadcast(int issueId, int progress) {
        Intent intent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);
        intent.putExtra("id", issueId);
        intent.putExtra("progress", progress);
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Every file the reader and the shelf show for an issue: cover, pages (PDFs when the issue has
     * them), thumbnails and the contents' images.
     */
    private static Set<String> filesOf(IssueResponseEx issue, ArticlesResponse toc) {
        Set<String> urls = new LinkedHashSet<>();
        urls.add(issue.issue.getLargeImageUrl());
        for (ImageObject page : issue.getImages(true)) {
            urls.add(page.url);
        }
        for (ImageObject thumb : issue.getThumbs()) {
            urls.add(thumb.url);
        }
        // Only the first image of each contents item is taken.
        for (ArticleObject item : toc.items) {
            if (item.image != null && !item.image.isEmpty()) {
                urls.add(item.image.get(0).url);
            }
        }
        // Missing URLs from any source are dropped here, so every queued file task has a URL to
        // fetch.
        urls.remove(null);
        urls.remove("");
        return urls;
    }

    /**
     * The images in the article's HTML, which the reader's WebView takes from the cache.
     */
    private static Set<String> imagesOf(ArticleObject article) {
        Set<String> urls = new LinkedHashSet<>();
        if (article.content != null) {
            Matcher matcher = IMG_SRC.matcher(article.content);
            while (matcher.find()) {
                // Undoes the HTML escaping of ampersands, so a?x=1&amp;y=2 becomes a?x=1&y=2.
                String url = matcher.group(1).replace("&amp;", "&");
                // Only absolute http and https URLs are kept; relative paths and data URIs are
                // skipped.
                if (url.startsWith("http")) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    // ---------------------------------------------------------------- network and files

    private static IssueResponseEx fetchIssue(int issueId) throws IOException {
        // A blocking call, made only from pool threads.
        return body(FensazoApi.getApi().issuePages(issueId, 1, FensazoTokenObject.getCurToken()).execute());
    }

    private static ArticlesResponse fetchToc(int issueId) throws IOException {
        return body(FensazoApi.getApi().issueArticles(issueId, FensazoTokenObject.getCurToken(), 1).execute());
    }

    /**
     * The cached article, or else the downloaded one.
     */
    private static ArticleObject cachedOrFetched(int articleId) throws IOException {
        ArticleObject article = getArticleIfCached(articleId);
        return article != null ? article : fetchArticle(articleId);
    }

    /**
     * Downloads the article and keeps it in the article cache.
     */
    private static ArticleObject fetchArticle(int articleId) throws IOException {
        // The article is written to the cache only after a 2xx answer; a failure leaves no file
        // behind.
        ArticleObject article = body(FensazoApi.getApi().downloadArticle(articleId, FensazoTokenObject.getCurToken(), 0).execute());
        write(articleFile(articleId), gson.toJson(article));
        return article;
    }

    private static <T> T body(retrofit2.Response<T> response) throws IOException {
        if (!response.isSuccessful()) {
            // The status code becomes the message, which callers compare with strings such as
            // "403".
            throw new IOException(Integer.toString(response.code()));
        }
        return response.body();
    }

    /**
     * The cached file of url, downloaded first if it is not in the cache. The file appears whole
     * or not at all.
     */
    private static File cacheFile(String url) throws IOException {
        Context context = FensazoApp.getAppContext();
        File file = FsCache.INSTANCE.getFile(context, url);
        Object urlLock;
        // Gets or creates the URL's lock under the map's own lock, so two threads asking for the
        // same URL share a single lock object.
        synchronized (downloading) {
            urlLock = downloading.get(url);
            if (urlLock == null) {
                urlLock = new Object();
                downloading.put(url, urlLock);
            }
        }
        synchronized (urlLock) {
            try {
                // Checked again inside the lock: a thread that waited while another one downloaded
                // finds the file and returns without fetching it.
                if (FsCache.INSTANCE.inCache(context, url)) return file;
                Request request = new Request.Builder().url(url).build();
                try (okhttp3.Response response = FensazoApi.getApiLongOk().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(Integer.toString(response.code()));
                    }
                    file.getParentFile().mkdirs();
                    // Written to a temporary file in the same folder as the target, so the rename
                    // below stays on one file system.
                    File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                        copy(in, out);
                    }
                    if (!part.renameTo(file)) {
                        part.delete();
                        throw new IOException("Cannot store " + url);
                    }
                }
                return file;
            } finally {
                synchronized (downloading) {
                    downloading.remove(url);
                }
            }
        }
    }

    private static File issuesFolder() {
        // Inside the app's private files folder, next to the articles folder.
        return new File(FensazoApp.getAppContext().getFilesDir(), "issues");
    }

    private static File issueFile(int issueId) {
        return new File(issuesFolder(), issueId + ".json");
    }

    private static File articlesFolder() {
        return new File(FensazoApp.getAppContext().getFilesDir(), "articles");
    }

    private static File articleFile(int articleId) {
        return new File(articlesFolder(), articleId + ".json");
    }

    private static void deleteFiles(File folder) {
        // Deletes only the folder's direct files. listFiles returns null for a missing folder, and
        // then nothing happens.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), UTF_8);
        }
    }

    /**
     * Overwrites the file in place, after creating its parent folders.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(UTF_8));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses a 16 KiB buffer; read returns -1 at the end of the stream.
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
