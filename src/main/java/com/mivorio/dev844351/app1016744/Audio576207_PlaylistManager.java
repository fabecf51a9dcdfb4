/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistManagerStatus both
 * to a volatile field and to private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. The last loaded or expanded playlist sits in a static field that
 * expand and save read, so a load or expansion must succeed first. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the running loader or expander.
 */
package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio576207_PlaylistManager extends IntentService {

	/**
	 * Actions and extras use different prefixes, so the two strings cannot be assumed to share a
	 * stem.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev844351.app1016744.Audio576207.PlaylistManager.";

	static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
	static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
	static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";

	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRAS_PREFIX = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.";

	static final String FILENAME_EXTRA = EXTRAS_PREFIX + "FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = EXTRAS_PREFIX + "STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRAS_PREFIX + "PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = EXTRAS_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRAS_PREFIX + "TITLES_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev844351.app1016744.Audio576207.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Set once a cancel request has been received
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, and both sides read these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance between requests and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio576207_PlaylistManager() {
		super("Audio576207_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String m3uFilename) {
		final Intent i = new Intent(Audio576207_PlaylistManager.LOAD_PLAYLIST_ACTION, null, context, Audio576207_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, m3uFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
		// without cancel or failure is accepted whatever its age.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the age test
	 * passes. Example: with a one-day limit of 86,400,000 ms, a file stamped 25 hours earlier has
	 * age 90,000,000 and becomes STALE. A future timestamp gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String m3uFilename, final long maxAgeMS) {
		Playlist playlist = null;
		// Stored in the field before loading so that a cancel on the main thread can flag this
		// loader mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, m3uFilename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTimeMillis - loader.timestamp;
					if ((maxAgeMS <= 0L) || ((age >= 0L) && (age <= maxAgeMS))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws if the stored text names no
	 * constant.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				status = PlaylistManagerStatus.valueOf(sp.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader and saved, and a PLAYLIST_SAVED broadcast
	 * carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String m3uFilename) {
		if ((playlist == null) || (m3uFilename == null) || ("".equals(m3uFilename))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(m3uFilename, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replacing the loader while status is SAVING means onDestroy will not mark this save
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, m3uFilename);
					setStatus(PlaylistManagerStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(FILENAME_EXTRA, m3uFilename);
					broadcastManager.sendBroadcast(i);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(m3uFilename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(KEY_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * STATUS_EXTRA carries the current status, so callers set the status first; the filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String selectedId) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (selectedId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, selectedId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last request handled even after
	 * the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isBusy(final ContextWrapper cw) {
		final PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is marked cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// LOADING is stored before the filename check, so pollers see the service as busy
				// from the start.
				setStatus(PlaylistManagerStatus.LOADING);
				final String m3uFilename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, the limit is one day (86,400,000 ms); createLoadIntent always
				// passes 0.
				final long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L);
				if ((m3uFilename != null) && (!"".equals(m3uFilename))) {
					playlist = loadPlaylist(m3uFilename, maxAgeMS);
					// Cancellation is checked first, so a cancel during the load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(m3uFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(Audio576207_PlaylistManager.PLAYLIST_LOADED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra(FILENAME_EXTRA, m3uFilename);
							i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Covers stale, not-found, I/O error and failed loads, and STATUS_EXTRA
						// tells them apart; a failed load with no exception still carries LOADING.
						final Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(STATUS_EXTRA, status.name());
						i.putExtra(FILENAME_EXTRA, m3uFilename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(m3uFilename, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Read once into a local, and the rest of this branch uses that copy.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					playlist = null;
					// Missing ids default to 0, which names no resource, so callers must supply
					// all four arrays.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String m3uFilename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveM3U = !"".equals(m3uFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so that onStartCommand can
							// cancel it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] trackFiles = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descrResId);
								final String[] trackTypes = resources.getStringArray(typesResId);
								final Playlist.PlaylistExpander expander = this.expander;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// The expander's own cancel flag decides this branch; a null playlist with no
					// cancel reports ERROR_EXPANDING.
					if ((expander == null) || !expander.isCancelled()) { // Not cancelled
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// AudioService receives the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(PLAYLIST_EXPANDED_ACTION);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs after the expanded broadcast and sends its own SAVED
							// or error broadcast.
							if (saveM3U) {
								savePlaylist(playlist, m3uFilename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// SAVING is set first; savePlaylist overwrites it with ERROR_SAVING on bad input.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

		return;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress instead of waiting behind it. The cancelled flag stays set for the life of this
		// instance, and stopSelf leads to onDestroy.
		if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
