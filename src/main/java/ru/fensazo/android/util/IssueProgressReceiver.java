/*
 * Turns download-status broadcasts into callbacks. onReceive reads the issue id and the progress,
 * sorts the progress into still running or ended, and passes it to the two-argument hooks. By
 * default these hooks filter on the constructor's issue id and forward to the one-argument hooks.
 * register and unregister attach the receiver to the local bus and should be used as a pair;
 * nothing arrives before register.
 */
package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Listens, on the local broadcast bus, to the download progress of issues that DownloadManager
 * reports (action DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS, int extras "id" and "progress").
 * A progress of -1 means enqueued with no percentage yet, 0..99 a percentage, and any other value
 * that the download ended (finished, cancelled or failed).
 *
 * Subclasses override either the pair with an issue id (every issue) or the pair without it (only
 * the issue given to the constructor).
 */
public abstract class IssueProgressReceiver extends BroadcastReceiver {
    private final int issueId;

    /**
     * Receives the progress of every issue.
     */
    public IssueProgressReceiver() {
        // -1 stands for "no issue" here. The one-issue hooks therefore fire only for broadcasts
        // whose id is also -1, and that includes broadcasts with no id extra.
        this(-1);
    }

    /**
     * Receives the progress of one issue.
     */
    public IssueProgressReceiver(int issueId) {
        this.issueId = issueId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1 for both values, so a broadcast with no progress extra
        // counts as progress -1 (enqueued), not as an end.
        int id = intent.getIntExtra("id", -1);
        int progress = intent.getIntExtra("progress", -1);
        // Example: 42 goes to onProgress, while 100 or -2 go to onFinish.
        if (progress >= -1 && progress < 100) {
            onProgress(id, progress);
        } else {
            onFinish(id);
        }
    }

    /**
     * The download of this issue ended.
     */
    protected void onFinish(int issueId) {
        if (issueId == this.issueId) {
            onFinish();
        }
    }

    /**
     * The download of this issue is at progress percent, or -1 when no percentage is known yet.
     */
    protected void onProgress(int issueId, int progress) {
        // The one-issue form gets percentages only: -1 is no value a progress bar can show.
        if (issueId == this.issueId && progress >= 0) {
            onProgress(progress);
        }
    }

    /**
     * The download of the constructor's issue ended.
     */
    protected void onFinish() {
    }

    /**
     * The download of the constructor's issue is at progress percent (0..99).
     */
    protected void onProgress(int progress) {
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, new IntentFilter(DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
