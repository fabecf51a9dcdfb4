/*
 * Keeps a map of cached audio items, keyed by source URI, and coordinates worker services that
 * download files, save and load that map to named files, and update the maps of other files.
 * Requests arrive through onStartCommand or through direct calls once a client is bound. Workers
 * report back through local broadcasts, handled by four inner receivers that are registered in
 * onCreate and unregistered in onDestroy. Shared state includes the current map and file name,
 * guard names for saves and loads in progress, and a queue set with a counter that keeps the
 * foreground notification up while downloads run. Timestamps decide when a save is needed, and a
 * static registry shares maps by file name across instances.
 */
package com.mivorio.dev844351.app1016744;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PendingRequest through setStatus and setDownloaded, which forward to the current map.
 */
public class AudioCacheService extends Service implements PendingRequest {

	/**
	 * Handles results from AudioCacheUpdater, which is started for downloads reported against a
	 * cache file other than the current one. Each result releases the URI's queue slot and one
	 * unit of the active count, but only if this instance still has it queued.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_KEY);
				if (from_uri != null && from_uri.length() > 0) {
					String to_path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// Autoplay fires before the queue check, so it also fires for URIs this
					// instance never queued.
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}
					// Only a URI still in the queue owns one unit of activeDownloads. Decrementing
					// for any other URI would make other running downloads look finished.
					if (isQueued(from_uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							// The set is dropped when empty; isQueued treats null as empty, and
							// markQueued recreates the set on demand.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						sendDownloaded(from_uri, to_path);
						activeDownloads--;
						// When the last active download ends, the count is clamped at zero, the
						// map is saved if it changed, and the foreground notification is removed.
						// Example: two downloads give a count of 2; the first result drops it to 1
						// and the notification stays; the second drops it to 0, which triggers the
						// save and stopForeground.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else {
						// A URI not queued here is still rebroadcast as downloaded, so local
						// listeners learn that the file is available.
						sendDownloaded(from_uri, to_path);
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_KEY);
				if (from_uri != null && from_uri.length() > 0 && isQueued(from_uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_KEY);
				if (from_uri != null && from_uri.length() > 0 && isQueued(from_uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Reports are ignored unless their file name equals
	 * savingFile. After any outcome, savingFile is cleared so the same file can be saved again,
	 * and a load held back in nextFile is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					//saved successfully; a change made after the save began is still unsaved
					savedTime = saveStartedTime;

					// Tells local listeners that this file's save finished.
					Intent local = new Intent();
					local.setAction(BROADCAST_FILE_SAVED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(local);
					
					// Must be cleared before the deferred load runs, because startSaver refuses
					// any file whose name equals savingFile.
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// The generic error broadcast does not carry the file name.
					sendError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader in two modes, selected by EXTRA_MERGE_AND_DELETE. A
	 * plain load completes a switch to the current file. A merge-and-delete load, started by
	 * mergeFile, folds another file's map into the current one and removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean get_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (!get_and_delete) {
						// A load that finishes after the user has moved to another file does not
						// replace the current map.
						if (filename.equals(currentFile)) {
							//loaded successfully
							switchFile(filename, true);
							if (filename.equals(nextFile)) {
								nextFile = "";
							}
							// Raising changedTime makes hasChanges true, so the next saveCurrent
							// writes the loaded state back. Example: savedTime 1000 and
							// changedTime 2000 give true.
							changedTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
						// Cleared also for a file that is not current, so it can be loaded again.
						if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					}
					else {
						// merge the loaded cache into the current one, then delete its file
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = AudioCacheService.this.deleteListener;
								map.statusListener = AudioCacheService.this.statusListener;
								// merge is called on the loaded map with the current map as
								// argument. The loaded map then becomes current and is registered
								// under currentFile, so it takes the place of the old current map.
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								putCacheMap(currentFile, cacheMap);
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									// The deletion result is not used; no broadcast reports it.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteResult(boolean success) {
										}
									});
									task.execute(path);
								}

								// Once flagged, mergeFile will not start another loader for this
								// name.
								markNotFound(AudioCacheService.this, filename);
								// Dropping the registration leaves the merged map reachable only
								// under currentFile.
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								changedTime = System.currentTimeMillis();
								sendLoaded(filename);
							}
						}
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loadingFile = "";
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean get_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (get_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else
				if (filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean get_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Loader errors in merge mode are dropped, and the name is not flagged, so a later
				// mergeFile may try again.
				if (!get_and_delete) {
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader reports. A report concerns this instance when its cache file name
	 * equals currentFile or when the current map already holds the URI. A report for another cache
	 * file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean is_current_file = false;
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (filename != null && filename.equals(currentFile)) {
				is_current_file = true;
			}

			if ("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0) {
					if (is_current_file || cacheMap.hasItem(from_uri)) {
						String to_path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
						// Marks the URI queued even for downloads it did not start. The set
						// ignores duplicates, so a URI queued by startDownload stays a single
						// entry.
						markQueued(from_uri);
						sendDownloading(from_uri, to_path);
					}
				}
			}
			if ("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0) {
					if (is_current_file || cacheMap.hasItem(from_uri)) {
						String to_path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(from_uri, true);
						cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pi != null) {
								try {
									pi.send();
								} catch(PendingIntent.CanceledException e) {}
							}
						}

						// Computed before the URI is removed from the queue, because removal would
						// make isQueued return false.
						boolean need_notification = is_current_file || isQueued(from_uri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						sendDownloaded(from_uri, to_path);
						
						if (need_notification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// Can run together with the branch above when the current map holds the URI
					// but the report names a different cache file. The original extras are copied,
					// and the key and path are added, so AudioCacheUpdater can mark the item
					// downloaded in that file's map; its result returns through
					// AudioCacheUpdaterReceiver.
					if (!is_current_file) {
						String to_path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && from_uri != null && from_uri.length() > 0 &&
								to_path != null && to_path.length() > 0) {
							Intent update = new Intent("com.mivorio.dev844351.app1016744.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								update.putExtras(intent.getExtras());
							}
							update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							update.putExtra(EXTRA_KEY, from_uri);
							update.putExtra(EXTRA_PATH, to_path);

							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0) {
					if (is_current_file || cacheMap.hasItem(from_uri)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String text = "";
						String to_path = intent.getStringExtra(EXTRA_TO_PATH);
						if (to_path != null) {
							// Shows only the last path segment, splitting on '/' first and then on
							// '\\'. Example: "/data/cache/a1.mp3" becomes "a1.mp3"; a path with
							// neither separator is shown whole.
							int index = to_path.lastIndexOf('/');
							if (index < 0) {
								index = to_path.lastIndexOf('\\');
							}
							if (index >= 0) {
								text = to_path.substring(index + 1);
							} else {
								text = to_path;
							}
						}
						// Reuses the shared builder. Posting under the id used by startForeground
						// replaces the foreground notification in place.
						Notification notification = downloadNotification()
								.setContentText(text)
								.setProgress((int)total, (int)progress, false)
								.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0) {
					if (is_current_file || cacheMap.hasItem(from_uri)) {
						// The status is recorded for any matching item, but the queue and count
						// change only for URIs that this instance queued, or for reports naming
						// the current file.
						cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
						if (is_current_file || isQueued(from_uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			else
			if ("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0) {
					if (is_current_file || cacheMap.hasItem(from_uri)) {
						cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A worker message is passed on in EXTRA_FILE; without one, the generic
						// error is sent.
						if (message != null && message.length() > 0) {
							Intent local = new Intent();
							local.setAction(BROADCAST_FILE_ERROR);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							local.putExtra(EXTRA_FILE, message);

							broadcastManager.sendBroadcast(local);
						}
						else {
							sendError();
						}
						if (is_current_file || isQueued(from_uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the file whose save is running, or "" when none; startSaver uses it to block a
	 * duplicate save.
	 */
	private String savingFile;
	/**
	 * Time of the last change to the current map; compared with savedTime by hasChanges.
	 */
	private long changedTime;
	/**
	 * Time at which the last completed save started, not when it ended, so a change made during a
	 * save still counts as unsaved.
	 */
	private long savedTime;
	/**
	 * Start time of the save in progress; copied into savedTime when the SAVED report arrives.
	 */
	private long saveStartedTime;
	/**
	 * Name of the file whose plain load is running, or "" when none; loadFile uses it to block a
	 * duplicate load.
	 */
	private String loadingFile;
	private String currentFile = "";
	/**
	 * Name of a load deferred until the running save ends; "" when none.
	 */
	private String nextFile = "";
	/**
	 * URIs whose download results this instance still awaits; null instead of empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the foreground notification; whenever it returns to zero, the
	 * notification is removed.
	 */
	private int activeDownloads;

	/**
	 * Given to every map this service creates or adopts, so deletions made inside a map are
	 * reported as local broadcasts.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String from_uri, String path, boolean success) {
			if (success) {
				sendDeleted(from_uri, path);
			} else {
				sendFileError(from_uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map; replaced by switchFile and by merge loads, and null after onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);                          // cache map

	/**
	 * Every status change raises changedTime, which marks the map for saving, and is broadcast
	 * with the status name and URI.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String from_uri, CacheItem.Status status) {
			changedTime = System.currentTimeMillis();

			Intent local = new Intent();
			local.setAction(BROADCAST_STATUS_CHANGED);
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.putExtra(EXTRA_STATUS, status.name());
			local.putExtra(EXTRA_FILE, from_uri);

			broadcastManager.sendBroadcast(local);

			if (listener != null) {
				listener.onStatusChanged(from_uri, status);
			}
		}
	};

	/**
	 * Static, so maps outlive a service instance and are shared with other instances in the same
	 * process; ConcurrentHashMap allows access from several threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;	// caches, cross-instance

	/**
	 * Created lazily. A null map removes the entry for that name, and a null or empty name is
	 * ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache_map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache_map != null) {
					cacheMaps.put(filename, cache_map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Does nothing unless something changed after the start of the last completed save.
	 */
	private void saveCurrent() {
		if (hasChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Persists a flag under "notfound_" plus the file name in private preferences; mergeFile reads
	 * it. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the file name first, and the intent carries nothing but that
	 * name.
	 */
	private void startSaver(String filename, AudioCacheMap save_map) {
		if (filename != null && filename.length() > 0 && save_map != null) {
			// A request for a file already being saved is dropped, not queued; changes made
			// meanwhile wait for a later saveCurrent.
			if (!filename.equals(savingFile)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, save_map);

				saver.putExtra(EXTRA_FILENAME, filename);

				savingFile = filename;
				saveStartedTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saver);
			}
		}
	}

	/**
	 * Makes filename current. With no registered map, a new one is registered and filled by a
	 * loader. With clear set, the entries of the previous map are merged into the new or existing
	 * one.
	 */
	private void switchFile(String filename, boolean clear) {
		AudioCacheMap new_map = getCacheMap(filename);		// from other instances?

		if (new_map == null) {
			AudioCacheMap old_map = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			// With clear set, entries from the previous map are carried into the fresh one, so
			// nothing in memory is lost when there was no current file.
			if (clear) {
				cacheMap.merge(old_map);
			}
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			// The new empty map is registered before the loader starts, so the LOADED report finds
			// it through getCacheMap.
			loadFile(filename);
		}
		else {
			new_map.deleteListener = deleteListener;
			new_map.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself.
			if (clear && cacheMap != null && new_map != cacheMap) {
				new_map.merge(cacheMap);
			}
			cacheMap = new_map;
		}
		currentFile = filename;
	}

	/**
	 * Example: changedTime 5000 and savedTime 4000 give true. After a save started at 5500
	 * completes, savedTime is 5500 and the result is false until the next change.
	 */
	private boolean hasChanges() {
		return changedTime > savedTime;
	}

	/**
	 * A single builder is reused, so progress updates keep the title, icon and flags. The
	 * "audio_cache" channel is created in onCreate on Android 8.0 and later.
	 */
	private NotificationCompat.Builder downloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * ArraySet ignores duplicates, so marking a URI twice still needs only one removal.
	 */
	private void markQueued(String from_uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from_uri);
	}

	/**
	 * Extra keys shared with the worker services; both sides must use the same strings.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev844351.app1016744.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev844351.app1016744.extra.TO_PATH";
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app1016744.extra.FILENAME";
	private static final String EXTRA_FILE = "com.mivorio.dev844351.app1016744.extra.FILE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app1016744.extra.ERROR_MESSAGE";

	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app1016744.extra.STATUS";

	/**
	 * Actions of the local broadcasts sent to listeners in this process.
	 */
	private static final String BROADCAST_STATUS_CHANGED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_FILE_DOWNLOADING = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.DOWNLOADING";

	private static final String BROADCAST_FILE_DOWNLOADED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_FILE_DELETED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_FILE_ALREADY_IN_CACHE = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_FILE_LOADED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_FILE_SAVED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_FILE_ERROR = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_FILE_CANCELLED = "com.mivorio.dev844351.app1016744.AudioCache.broadcast.CANCELLED";

	/**
	 * Actions accepted by onStartCommand.
	 */
	private static final String ACTION_START = "com.mivorio.dev844351.app1016744.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev844351.app1016744.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev844351.app1016744.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev844351.app1016744.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev844351.app1016744.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev844351.app1016744.AudioCache.action.DELETE";

	private static final String EXTRA_OVERWRITE = "com.mivorio.dev844351.app1016744.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev844351.app1016744.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev844351.app1016744.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev844351.app1016744.extra.ONLY_IF_CHANGED";

	private static final String EXTRA_KEY = "com.mivorio.dev844351.app1016744.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev844351.app1016744.extra.PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev844351.app1016744.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev844351.app1016744.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev844351.app1016744.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev844351.app1016744.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev844351.app1016744.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev844351.app1016744.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev844351.app1016744.extra.TOTAL_BYTES";

	/**
	 * loadingFile blocks a second loader for the same name until the loader receiver clears it on
	 * a result.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);

				loader.putExtra(EXTRA_FILENAME, filename);
				loadingFile = filename;
				startService(loader);

				// A deferred load is dropped once that file starts loading here, so it is not
				// started twice.
				if (filename.equals(nextFile)) {
					nextFile = "";
				}
			}
		}
	}

	/**
	 * These senders all use LocalBroadcastManager with the default category, so only receivers in
	 * this process that include that category see them.
	 */
	void sendDownloading(String from_uri, String to_path) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_DOWNLOADING);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FROM_URI, from_uri);
		local.putExtra(EXTRA_TO_PATH, to_path);

		broadcastManager.sendBroadcast(local);
	}

	final void sendDownloaded(String from_uri, String to_path) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_DOWNLOADED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FROM_URI, from_uri);
		local.putExtra(EXTRA_TO_PATH, to_path);

		broadcastManager.sendBroadcast(local);
	}

	final void sendDeleted(String from_uri, String to_path) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_DELETED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FROM_URI, from_uri);
		local.putExtra(EXTRA_TO_PATH, to_path);

		broadcastManager.sendBroadcast(local);
	}

	final void sendLoaded(String filename) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_LOADED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(local);
	}

	/**
	 * Carries an empty EXTRA_FILE, so listeners cannot tell which file failed.
	 */
	final void sendError() {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(local);
	}

	final void sendFileError(String filename, String message) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_ERROR_MESSAGE, message);
		local.putExtra(EXTRA_FILE, filename);

		broadcastManager.sendBroadcast(local);
	}

	final void sendCancelled(String filename) {
		Intent local = new Intent();
		local.setAction(BROADCAST_FILE_CANCELLED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(local);
	}

	/**
	 * Each forwarding method below becomes a no-op after onDestroy, because cacheMap is then null.
	 */
	public final void setProgress(String from_uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(from_uri, progress);
		}
	}

	@Override
	public final void setStatus(String from_uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(from_uri, status);
		}
	}

	@Override
	public final void setDownloaded(String from_uri, boolean available) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(from_uri, available);
		}
	}

	/**
	 * Returns CacheItem.empty() instead of null when no map exists.
	 */
	public final CacheItem getItem(final String from_uri) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(from_uri);
		}
		else {
			item = CacheItem.empty();
		}
		return item;
	}

	/**
	 * Assigned in onCreate; every sender and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;	// local broadcast manager

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this instance is returned for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	private StatusListener listener;

	/**
	 * broadcastManager must be set before the receivers register. The channel must exist before
	 * any download notification is posted.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtils.setContext(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The shared EMPTY map is never used as the working map, since status and delete listeners
		// are attached to it next.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev844351.app1016744.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save running, so equality checks against savingFile compare with
				// "" rather than null.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();
		// Listeners are detached because the map may live on in the static registry and be adopted
		// by another instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else
		if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name falls back to currentFile; if both are empty, startSaver ignores
			// the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// Without ONLY_IF_CHANGED the save runs even when nothing changed.
			if (!only_if_changed || hasChanges()) {
				saveFile(filename);
			}
		}
		else
		if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		}
		else
		if (action.equals(ACTION_SET_ITEM)) {
		}
		else
		if (action.equals(ACTION_DOWNLOAD)) {
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			startDownload(from_uri, overwrite, autoplay, pi);
		}
		else
		if (action.equals(ACTION_DELETE)) {
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(from_uri);
		}
		// START_NOT_STICKY keeps the system from restarting the service if it is killed with no
		// pending start requests.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns true when the URI is already queued, already cached on disk, or newly handed to
	 * FileDownloader. Returns false for a missing map, an empty URI or no connectivity.
	 */
	public final boolean startDownload(final String from_uri, boolean overwrite, boolean autoplay, PendingIntent pi) {
		// A repeat request returns before touching the count or the notification, so each queued
		// URI holds one unit.
		if (isQueued(from_uri)) {
			return true;
		}

		Notification notification = downloadNotification()
				.setContentText("")
				.build();

		// Counted before any check, so each call that gets past the queue check raises the count
		// by one; a call that queues no download lowers it again.
		activeDownloads++;
		// The foreground notification goes up at once, before the cache and connectivity checks.
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			// already downloaded and the file is still there: nothing to do
			if (!overwrite && cacheMap.isDownloaded(from_uri)) {
				String to_path = cacheMap.getPath(from_uri);
				if (new File(to_path).exists()) {
					cacheMap.setStatus(from_uri, CacheItem.Status.READY);

					Intent local = new Intent();
					local.setAction(BROADCAST_FILE_ALREADY_IN_CACHE);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra(EXTRA_FROM_URI, from_uri);
					local.putExtra(EXTRA_TO_PATH, to_path);

					broadcastManager.sendBroadcast(local);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
					return true;
				}
			}
			// Without connectivity nothing is queued, and control falls through to release the
			// count.
			if (ConnectivityUtils.isAvailable()) {
				cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);

				// Makes sure the cache directory exists before the downloader writes into it.
				new File(cacheMap.getDirectory()).mkdirs();

				// A fresh path is generated and stored on each start, replacing any earlier path
				// for the URI.
				String to_path = cacheMap.generatePath(from_uri);
				cacheMap.setPath(from_uri, to_path);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra(EXTRA_FROM_URI, from_uri);
				download.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
				download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				download.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current file name travels with the download, so the receiver can route the
				// result to the right map even after a switch.
				download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (pi != null) {
					download.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
				}

				download.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
				startService(download);

				// Queued only after the worker starts; DOWNLOADED, CANCELLED or ERROR later
				// removes the URI and releases the count.
				markQueued(from_uri);
				return true;
			}
		}
		// Example: the count rises from 0 to 1 above and drops back to 0 here, so the map is saved
		// if changed and the notification is removed.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Acts only when the item is downloaded; no connectivity is needed. A file already missing
	 * from disk is just marked not downloaded. The asynchronous path returns true before the
	 * deletion completes.
	 */
	public final boolean deleteCached(final String from_uri) {
		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			if (cacheMap.isDownloaded(from_uri)) {
				final String to_path = cacheMap.getPath(from_uri);
				if (to_path != null && to_path.length() > 0) {
					if (new File(to_path).exists()) {
						// The callback updates the map of this call, even after a switch or destroy.
						final AudioCacheMap map = cacheMap;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onDeleteResult(boolean success) {
								if (success) {
									map.setDownloaded(from_uri, false);
									map.setStatus(from_uri, CacheItem.Status.READY);

									sendDeleted(from_uri, to_path);
								} else {
									sendFileError(from_uri, getString(R.string.unable_to_delete_file, to_path));
								}
							}
						});
						task.execute(to_path);
						return true;
					}
					else {
						// A file already gone from disk is updated in the map synchronously, with
						// no broadcast.
						cacheMap.setDownloaded(from_uri, false);
						cacheMap.setStatus(from_uri, CacheItem.Status.READY);
					}
				}
				// Returns true for any downloaded item, even one with an empty path where nothing
				// was changed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips names flagged as not found and the current file. Otherwise a loader runs in merge
	 * mode, and AudioCacheLoaderReceiver folds the result into the current map and deletes the
	 * file.
	 */
	public final void mergeFile(String filename) {
		if (filename.length() > 0) {
			boolean notfound = false;

			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!notfound) {
				if (!filename.equals(currentFile)) {
					Intent loader = new Intent(this, AudioCacheLoader.class);

					loader.putExtra(EXTRA_FILENAME, filename);
					loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(loader);
				}
			}
		}
	}

	/**
	 * With no current file, the new file takes over the in-memory entries through switchFile with
	 * clear set. Otherwise the current map is registered and saved under its old name, then the
	 * switch runs without merging. Example: a switch from "" to "b" carries the entries over; a
	 * switch from "a" to "b" saves "a" and starts "b" from its own map.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchFile(filename, true);
					return;
				}
				putCacheMap(currentFile, cacheMap);
				saveFile(currentFile);
			}
			// Also reached when cacheMap is null, which switches without saving anything.
			switchFile(filename, false);
		}
	}

	final boolean isQueued(final String from_uri) {
		// Null-safe: a null set or URI gives false.
		return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
	}

	public final boolean hasItem(String from_uri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(from_uri);
		}
		return false;
	}

	public final boolean isDownloaded(String from_uri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(from_uri);
		}
		return false;
	}

	public final String getPath(String from_uri) {
		if (cacheMap != null) {
			return cacheMap.getPath(from_uri);
		}
		return "";
	}

	/**
	 * Starts a download with no overwrite and no autoplay intent.
	 */
	public final boolean download(String from_uri) {
		return startDownload(from_uri, false, false, null);
	}

	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. The worker's CANCELLED report then
	 * releases the queue slot and the count.
	 */
	public final void cancelDownload(String from_uri) {
		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(from_uri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancel = new Intent("com.mivorio.dev844351.app1016744.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				cancel.putExtra(EXTRA_FROM_URI, from_uri);
				cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(cancel);
			}
		}
	}
}
