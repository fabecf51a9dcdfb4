/*
 * Downloads a file from a URI to a local path on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, error or cancelled. Each
 * broadcast carries the request intent's extras, so receivers can match it to their request.
 * onHandleIntent records the current URI and timestamp, and onStartCommand compares incoming
 * cancel requests against them on the main thread. A match sets cancel flags on the service and on
 * the active progress listener, which hands its flag back to HttpDownloader on every progress
 * call. A full wifi lock is held for the transfer and released in a finally block.
 */
package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service for downloading files and broadcasting results
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * to match cancel requests; volatile makes each write visible across the two threads.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Replaced for every download, so onStartCommand and onDestroy reach the running transfer
	 * through it; null until the first download starts.
	 */
	DownloadProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service flags the running download, so onProgress reports the
		// cancellation back to HttpDownloader.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev844351.app1016744.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev844351.app1016744.extra.TIMESTAMP", 0);
					// A stale cancel is rejected: with a running timestamp of 200, a request
					// stamped 100 fails, while 0 or 300 passes, because a zero on either side
					// skips the comparison.
					boolean timestampOK = ( (!(timestamp != 0 && this.timestamp != 0)) || !(timestamp < this.timestamp) );

					// && binds tighter than ||, so a null URI cancels whatever runs; otherwise the
					// URI must be non-empty, equal the running one and pass the timestamp check.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;

						// The broadcast names the running download's URI, since the request's URI
						// may be null.
						sendCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}

		// The cancel intent is still queued here, which is why onHandleIntent returns early for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was acted on in onStartCommand; it is no download request.
		if ("com.mivorio.dev844351.app1016744.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored before the transfer starts so that a cancel arriving meanwhile can be matched
		// against this request.
		fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev844351.app1016744.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev844351.app1016744.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing target file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev844351.app1016744.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes first, so a cancelled transfer reports only a cancelled
		// broadcast, even when a file object was returned.
		if (cancelled) {
			sendCancelled(fromUri, intent);
			return;
		}

		// A null result means an error broadcast was already sent from downloadFile.
		if (downloadedFile != null)
			sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
	}

	/**
	 * Returns the target file, the existing file untouched when overwrite is off, or null after an
	 * IOException; IllegalArgumentException and other unchecked exceptions propagate to the
	 * caller.
	 */
	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;

		File downloadedFile = new File(toPath);
		if (downloadedFile.isDirectory()) {
			// When the target is a directory, the filename is guessed from the URL and placed
			// inside it.
			String downloadedFilename = URLUtil.guessFileName(fromUri, null, null);
			if (downloadedFilename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			else
				downloadedFile = new File(downloadedFile, downloadedFilename);
		}

		// No network work happens here, yet onHandleIntent then reports this file as downloaded.
		if (!overwrite && downloadedFile.exists())
			return downloadedFile;

		// Hold a full wifi lock while the download runs
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, a single release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);

				// Acquiring the lock may throw UnsupportedOperationException; the download goes on without it
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ignored) {
					ignored.printStackTrace();
				}
			}

			sendDownloading(fromUri, downloadedFile.getAbsolutePath(), intent);

			// The listener gets its own copy of the request intent for its progress broadcasts.
			progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			HttpDownloader.download(fromUri, downloadedFile, accept, unacceptableMimeTypes, progressListener);

			return downloadedFile;
		} catch (IOException ex) {
			ex.printStackTrace();
			sendError(fromUri, ex.getMessage(), intent);
			return null;
		} finally {
			// Runs on success, on IOException and on any other exception, so the lock never
			// outlives the transfer.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	final private class DownloadProgressListener implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		// Set on the main thread and polled by the worker thread during the download.
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total, but never below 2 MiB: for 100,000,000 bytes it is
			// 5,000,000, for 10,000,000 bytes it is 2,097,152, and before setTotalBytes it is also
			// 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress broadcasts stop once cancelled, and the flag is returned to HttpDownloader
			// on every call.
			if (!cancelled)
				sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The original extras are copied first, so the FROM_URI and message put next replace any
		// same-named keys.
		if (originalIntent != null)
			localIntent.putExtras(originalIntent);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TO_PATH", toPath);


		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Called from onStartCommand with the cancel request as the original intent, so its
		// extras, not the download's, are echoed.
		if (originalIntent != null)
			localIntent.putExtras(originalIntent);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

}
