/*
 * Holds downloads requested while Wi-Fi is unavailable and hands them on once it is. enqueue adds
 * to a static queue and registers one receiver on the application context for Wi-Fi and network
 * state broadcasts. Each broadcast that finds Wi-Fi enabled drains the whole queue into
 * DownloadManager.enqueueFullIssueDownload.
 */
package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.download.DownloadManager;

/**
 * This class used for automatic download files then user goes to Wifi
 */

public class WifiDownloader extends BroadcastReceiver {
	private static WifiDownloader receiver;
	private static Queue<PendingDownload> pendingDownloads = new ConcurrentLinkedQueue<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without Wi-Fi the queue is kept for a later broadcast.
		if (Connectivity.wifiEnabled()) {
			while (pendingDownloads.size()>0) {
				PendingDownload download = pendingDownloads.remove();
				DownloadManager.enqueueFullIssueDownload(download.issueId, download.pageId, download.url);
			}
		}
	}

	public static void enqueue(int issueId, int pageId, String url) {
		pendingDownloads.add(new PendingDownload(issueId, pageId, url));
		// Registration happens on the first call only; later calls just add to the queue.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			receiver = new WifiDownloader();
			FensazoApp.getAppContext().registerReceiver(receiver, filter);
		}
	}

	static class PendingDownload {
		final int issueId;
		final int pageId;
		final String url;

		PendingDownload(int issueId, int pageId, String url) {
			this.issueId = issueId;
			this.pageId = pageId;
			this.url = url;
		}
	}
}
