package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread.
 * Results go out as local broadcasts, and the status is persisted in shared preferences so other
 * components can read it through getStatus.
 */
public class Audio576215_PlaylistManager extends IntentService {

    /* RELATED TO PLAYLIST LOADING */

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /* Used to send local broadcasts about the playlist manager's results */

    private static Playlist currentPlaylist = null;
    /* The current playlist, i.e. the active playlist */

    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /* The status of the playlist manager */

    private volatile Playlist.PlaylistLoader loader;
    /* An object that knows how to load playlists and knows the status
     * of the load operation currently being carried out by the
     * playlist manager, or null if the playlist manager has not been
     * asked to load a playlist. */

    private volatile boolean cancelled = false;
    /* Set to true once a CANCEL action has been received. */

    /* RELATED TO PLAYLIST EXPANDING */

    private volatile Playlist.PlaylistExpander expander;
    /* An object that knows how to expand playlists and knows the status
     * of the expand operation currently being carried out by the
     * playlist manager, or null if the playlist manager has not been
     * asked to expand a playlist. */

    /* CREATION AND DESTRUCTION */

    public Audio576215_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio576215_PlaylistManager");
    }

    /**
     * Creates an intent that asks the playlist manager to load the given playlist file,
     * whatever its age.
     *
     * @param context  the context used to address the playlist manager
     * @param filename the name of the playlist file to load
     * @return the LOAD intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio576215_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // however old it is. Leaving the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error intent below is sent through this instance, so broadcasts stay
        // within this process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a running save as cancelled. Otherwise a loading or saving loader is marked
        // CANCELLED.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is running or waiting is told to cancel before the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* SERVICE LIFECYCLE */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent only runs an intent
        // after the ones queued before it have finished. Handling it there would be too late to
        // affect a running load or expansion.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, loader and expander are volatile so the worker thread sees the
                // cancellation while it is still inside loadPlaylist or the expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued, so
                // pending LOAD, EXPAND or SAVE requests are dropped.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when the playlist manager is started. The intent that is passed tells the
     * playlist  manager what to do, where the desired action is identified by the action
     * attribute of the intent.
     * <p>
     * The following actions are supported:
     * <p>
     * <b>LOAD</b>
     * <p>
     * This loads a playlist from a file.
     * <p>
     * The following extras are read from the intent:
     * <ul>
     * <li><code>MAX_AGE_MILLISECS</code>: A long that indicates how old a playlist
     * file may be, in milliseconds, before it is considered to be out of date. Set to 0 or
     * less for no limit. Default is one day.</li>
     * <li><code>FILENAME</code>: The filename of a playlist file to load.</li>
     * </ul>
     * <p>
     * Other actions that may be supported include:
     * <p>
     * <b>EXPAND</b>
     * <p>
     * This expands the current playlist.
     * <p>
     * The following extras are read from the intent:
     * <ul>
     * <li><code>FILES_RES_ID</code>: A resource ID that specifies a string array
     * resource that contains the filenames for the expanded playlist.</li>
     * <li><code>TITLES_RES_ID</code>: A resource ID that specifies a string
     * array resource that contains the titles for the expanded playlist.</li>
     * <li><code>DESCRIPTIONS_RES_ID</code>: A resource ID that specifies a
     * string array resource that contains the descriptions for the expanded playlist.</li>
     * <li><code>TRACK_TYPES_RES_ID</code>: A resource ID that specifies a
     * string array resource that contains the track types for the expanded playlist.</li>
     * <li><code>SAVE_AFTER_EXPANDING</code>: (Optional) If true then the expanded playlist
     * will be saved to storage using the filename provided as a <code>FILENAME</code>
     * extra supplied with the intent. If false then the playlist will not be saved. Default
     * is false.</li>
     * <li><code>FILENAME</code>: (Optional) The filename used to save the expanded playlist
     * if <code>SAVE_AFTER_EXPANDING</code> is true.</li>
     * </ul>
     * <p>
     * <b>SAVE</b>
     * <p>
     * This saves the current playlist.
     * <p>
     * The following extra must be present in the intent:
     * <ul>
     * <li>FILENAME: The filename to which the playlist file will be saved.</li>
     * </ul>
     * <p>
     * <b>CANCEL</b>
     * <p>
     * This cancels any load/expand and closes the playlist manager.
     * <p>
     * No extras are required.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 * 3600 * 1000 = 86,400,000 ms. This
                // is computed in int arithmetic and fits below Integer.MAX_VALUE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);
                // A missing or empty filename fails before any loader is created. When the
                // filename is null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, because CANCEL
                    // merely flags state. A cancelled load is reported as an error even if a
                    // playlist was built, and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            // Broadcast a successfully loaded message
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = loaded;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Broadcast a not loaded message
                        final Intent localIntent = new Intent();
                        // EXTRA_STATUS carries whatever status loadPlaylist left, for example
                        // NOT_FOUND or STALE, so receivers can tell why nothing was loaded.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * This expands the current playlist using a PlaylistExpander object, which is
                 * filled from the string array resources given by the *_RES_ID extras.
                 */
                setStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND works on the shared static playlist, so a LOAD must have succeeded, or
                // setCurrentPlaylist been called, earlier in this process.
                Playlist toExpand = Audio576215_PlaylistManager.getCurrentPlaylist();
                if (toExpand != null) {
                    Playlist expanded = null;
                    String id = toExpand.id;
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four extras are needed.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This only sees a CANCEL that arrived before this point. One arriving during
                    // the build is caught by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The id, name, path, type, url and directory come from the current
                            // playlist and only the entries come from resources, so the expanded
                            // playlist keeps the same id.
                            expander = new Playlist.PlaylistExpander(toExpand.id,
                                    toExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.path = toExpand.path;
                                expander.type = toExpand.type;
                                expander.url = toExpand.url;
                                expander.directory = toExpand.directory;
                                // Create an expanded version of the current playlist
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result: the expanded playlist is discarded
                    // and currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // This is passed the playlist as it was before expansion, while it is
                        // still current.
                        AudioService.onPlaylistExpanded(toExpand);
                        if (expanded != null) {
                            // Broadcast a successfully expanded message
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after EXPANDED has been broadcast, so its SAVED or error
                        // broadcast follows, and the status moves on from EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /*
                 * This saves a playlist
                 */
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled; a null playlist
                // or filename ends as ERROR_SAVING.
                savePlaylist(Audio576215_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /* PLAYLIST LOADING */

    /**
     * Broadcasts an error message indicating a loading, expansion or saving error.
     *
     * @param filename   the filename of the playlist that has caused the error
     * @param playlistId the id of the playlist that has caused the error
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set the failure status before calling
        // this.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sets the status of the playlist manager.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // Each change is written with commit, which is synchronous, so getStatus in any component
        // sees it as soon as this returns.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.
                    edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     * <p>
     * The status is updated with the result of the load operation, i.e. NOT_FOUND,
     * STALE, FRESH or ERROR_LOADING.
     *
     * @param filename       the name of the playlist file to load
     * @param maxAgeInMillis a long that indicates how old a playlist file may be, in
     *                       milliseconds, before it is considered to be out of date. Set
     *                       to 0 or less for no limit.
     * @return the loaded playlist, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before start, so the time spent reading the file does not add to
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancelled or failed, the status set by the caller stays in
                // place and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // The age must lie between 0 and maxAgeInMillis, so a timestamp in the future
                    // counts as stale. With the one-day default, a file 3,600,000 ms old is FRESH
                    // and one 90,000,000 ms old is STALE. A stale file is not built, so null is
                    // returned.
                    if ((maxAgeInMillis <= 0) || (age >= 0 && age <= maxAgeInMillis)) {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // This is only reached for a fresh, built playlist.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Save the given playlist to storage as a file.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the file to which the playlist is saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Create and write a playlist file if necessary...
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing the field means onDestroy and CANCEL now act on this saving loader rather
            // than on an earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    // Broadcast the fact that the playlist has been saved...
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /* ACCESS TO STATUS */

    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the status has never been written.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistManagerStatus constant.
                status = PlaylistManagerStatus.valueOf(sp.getString(KEY_STATUS,
                        PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // ACTION_ and BROADCAST_ names use this prefix, while EXTRA_ names use a different literal
        // prefix.
        return "com.mivorio.dev844351.app1016744.Audio576215.PlaylistManager.";
    }

    /**
     * These read the persisted status, so a value written by an earlier process stays visible
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    /* ACCESS TO CURRENT PLAYLIST. */

    /**
     * Returns the currently loaded playlist object, or null if a playlist has not yet been loaded.
     *
     * @return the currently loaded playlist object
     */
    static Playlist getCurrentPlaylist() {
        // Being static, the playlist outlives a destroyed service instance but not the process.
        return currentPlaylist;
    }

    /**
     * Sets the currently loaded playlist object.
     * @param playlist the currently loaded playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the playlist that EXPAND and SAVE act on.
        currentPlaylist = playlist;
    }

    /* INTENT STUFF */

    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app1016744.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app1016744.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Defines a custom Intent action broadcast when a playlist was successfully loaded.
     * <p/>
     * <p>
     * The broadcast Intent contains the following extras:
     * <ul>
     * <li>EXTRA_FILENAME: The filename of the playlist file that was loaded</li>
     * <li>EXTRA_PLAYLIST_ID: The identifier of the loaded playlist
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Defines a custom Intent action broadcast when a playlist was not loaded.
     * <p/>
     * <p>
     * The broadcast Intent contains the following extras:
     * <ul>
     * <li>EXTRA_FILENAME: The filename of the playlist file that was not loaded</li>
     * <li>EXTRA_STATUS: The status of the playlist manager, see {@link PlaylistManagerStatus}
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Defines a custom Intent action broadcast when a playlist was successfully expanded.
     * <p/>
     * </p>
     * <p>
     * The broadcast Intent contains the following extras:
     * <ul>
     * <li>EXTRA_PLAYLIST_ID: The id of the playlist that was expanded.</li>
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Defines a custom Intent action broadcast when a playlist was successfully saved.
     * <p/>
     * </p>
     * <p>
     * The broadcast Intent contains the following extras:
     * <ul>
     * <li>EXTRA_FILENAME: The file to which the playlist was saved.</li>
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Defines a custom Intent action broadcast when loading, expanding or saving fails or is
     * cancelled.
     * <p/>
     * </p>
     * <p>
     * The broadcast Intent contains the following extras:
     * <ul>
     * <li>EXTRA_STATUS: The status of the playlist manager, see {@link PlaylistManagerStatus}
     * <li>EXTRA_FILENAME: (Optional) The filename of the playlist involved
     * <li>EXTRA_PLAYLIST_ID: (Optional) The id of the playlist involved
     * </ul>
     */
    static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Name of the shared preferences in which the status is stored.
     */
    private static final String PREFS_NAME = "com.mivorio.dev844351.app1016744.Audio576215.PlaylistManager";

    /**
     * Defines the key that is used to store the status in the shared preferences.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Name of the playlist file.
     */
    public final static String EXTRA_FILENAME = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME";

    /**
     * Playlist ID.
     */
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Playlist manager status, see {@link PlaylistManagerStatus}.
     */
    public final static String EXTRA_STATUS = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS";
}
