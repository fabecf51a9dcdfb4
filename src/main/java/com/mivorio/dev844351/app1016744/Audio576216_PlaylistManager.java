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

/**
 * Background worker that loads, expands and saves the playlist. It handles one intent at a time
 * and reports results as local broadcasts. The latest status is also stored in shared preferences,
 * so other components can read it with readStatus without binding to the service.
 */
public class Audio576216_PlaylistManager extends IntentService {

    // Loading playlist.
    public static final String ACTION_PLAYLIST_LOAD =
        "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.action.LOAD";

    // Maximum age for loaded playlist (in milliseconds).
    public static final String EXTRA_MAX_AGE =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Used when a LOAD intent carries no
     * EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
        24 * 60 * 60 * 1000;

    // Expanding playlist.
    public static final String ACTION_PLAYLIST_EXPAND =
        "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.action.EXPAND";

    // Resource id's for expanding playlist.
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Save the expanded playlist to a file.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_SAVE =
        "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.action.SAVE";

    // Cancel any expansion that is taking place.
    public static final String ACTION_CANCEL =
        "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.action.CANCEL";

    // Loading file name
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME";

    // Status of the playlist operation.
    public static final String EXTRA_STATUS =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS";

    // Playlist identifier.
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * @return The prefix used for the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_* and broadcast action strings. The EXTRA_* keys use a
        // shorter prefix without Audio576216, so they do not match it.
        return "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.";
    }

    // Broadcast actions
    private static final String
    ACTION_PLAYLIST_SAVED =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String
    ACTION_PLAYLIST_NOT_LOADED =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String
    ACTION_PLAYLIST_LOADED =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String
    ACTION_PLAYLIST_EXPANDED =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String
    ACTION_PLAYLIST_ERROR =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager.broadcast.ERROR";

    // Preferences
    private static final String
    PREFERENCES_NAME =
    "com.mivorio.dev844351.app1016744.Audio576216.PlaylistManager";
    private static final String
    PREF_STATUS =
    "STATUS";

    // Broadcast manager
    private LocalBroadcastManager
    broadcastManager;

    // Playlist loader/saver.
    private volatile Playlist.PlaylistLoader
    playlistLoader;

    // Playlist expander.
    private volatile Playlist.PlaylistExpander
    playlistExpander;

    // True if the current operation has been cancelled.
    private volatile boolean
    cancelled;

    // Status of current playlist being loaded, saved, etc.
    private volatile PlaylistManagerStatus
    status =
    PlaylistManagerStatus.UNKNOWN;

    // Currently loaded or saved playlist.
    static private Playlist
    currentPlaylist;

    /**
     * Reads the status of the current playlist that is being loaded,
     * saved, expanded, etc. from the shared preferences.
     * @param context The application or service context.
     * @return Status of the playlist load or save.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences preferences =
            context.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null &&
            preferences.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistManagerStatus constant.
            result = PlaylistManagerStatus.valueOf(
                preferences.getString(
                    PREF_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @param context App or service context.
     * @return True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * @param context Application or service context.
     * @return True if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);

        return
            status == PlaylistManagerStatus.LOADING ||
            status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * @param context Application or service context.
     * @return True if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);

        return
            status == PlaylistManagerStatus.SAVING ||
            status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Set current playlist.
     * @param playlist The specified playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Audio576216_PlaylistManager constructor.
     */
    public Audio576216_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio576216_PlaylistManager");
    }

    /**
     * Create a new Intent for loading.
     * @param context Context from which Intent is being created.
     * @param filename Filename of playlist.
     * @return An Intent to start the loading of a playlist.
     * @see Intent
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
            Audio576216_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A MAX_AGE of 0 disables the age check, so the playlist
        // is always loaded.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    /**
     * Load a playlist from the specified file.
     * @param filename The specified filename.
     * @param maxAge The max age of the file (in milliseconds) - set
     * to 0 (zero) to disable checking.
     * @return The loaded playlist (if successful), otherwise null.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxAge)
    {
        // Returns null on a stale file, a missing file, an I/O error, a cancelled load or a failed
        // load. The status set here tells them apart, except after a cancel, where it stays as
        // the caller left it.
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now =
                    System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A modification time in the future (age < 0) also counts as stale. With the
                    // default one-day limit, a file modified 90,000,000 ms ago is STALE and
                    // nothing is returned.
                    if ((maxAge > 0) &&
                        (age < 0 || age > maxAge)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistManagerStatus.FRESH);

                        // Play counts are reset only after a fresh load, not after a stale or
                        // failed one.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * @param playlist Current playlist.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no current playlist, goes straight to ERROR_SAVING. The
        // error broadcast may then carry no filename.
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(
                playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    // OK - done, let's broadcast that it was saved.
                    Intent savedIntent =
                        new Intent();
                    savedIntent.setAction(
                        ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                        EXTRA_FILENAME,
                        filename);
                    broadcastManager.sendBroadcast(
                        savedIntent);

                    // Skips the error status and broadcast below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we get here then there's been a problem.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param status New status - must be called to change status.
     */
    private void setStatus(PlaylistManagerStatus status) {
        // The field feeds the broadcasts. The preference feeds readStatus in other components.
        this.status = status;

        SharedPreferences preferences =
            getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                preferences.edit();
            if (editor != null) {
                editor.putString(
                    PREF_STATUS,
                    status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * @param filename Filename involved in any errors.
     * @param id Id of the playlist involved in any errors.
     */
    private void broadcastError(
        String filename,
        String id)
    {
        // Reports the status field as it is now, so callers must call setStatus before this.
        Intent errorIntent =
            new Intent();
        errorIntent.setAction(
            ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(
            Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
            EXTRA_STATUS,
            status.name());
        if (filename != null) {
            errorIntent.putExtra(
                EXTRA_FILENAME,
                filename);
        }
        if (id != null) {
            errorIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                id);
        }
        broadcastManager.sendBroadcast(
            errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, because every path in onHandleIntent ends in a
        // broadcast. Local broadcasts stay inside this app's process.
        broadcastManager =
            LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so it can finish writing its file.
        if (status != PlaylistManagerStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() ||
                playlistLoader.isRunning()))
        {
            playlistLoader.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were started.
        if (intent != null) {
            Playlist playlist;
            String filename;
            String playlistId;

            final String action = intent.getAction();

            /**
             * Load the playlist.
             */
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                long maxAge;

                filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE,
                        DEFAULT_MAX_AGE_MILLISECS);

                // Do we have a filename?
                if (filename != null &&
                    !"".equals(filename))
                {
                    // loadPlaylist replaces playlistLoader, so the cancel check below sees this
                    // load's loader.
                    playlist =
                        loadPlaylist(
                            filename,
                            maxAge);

                    // Have we been cancelled?
                    if (cancelled ||
                        (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                        (playlistExpander != null &&
                            playlistExpander.isCancelled()))
                    {
                        // Any cancel counts here, including the cancelled flag or an expander left
                        // over from an earlier EXPAND on this instance.
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Done load, let's broadcast.
                            Intent loadedIntent =
                                new Intent();
                            loadedIntent.setAction(
                                ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // Set only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            playlistId = playlist.id;
                            loadedIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                            loadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlistId);
                            broadcastManager.sendBroadcast(
                                loadedIntent);
                        }
                    }
                    else {
                        // Not loaded - we're done, let's
                        // broadcast the error.
                        Intent notLoadedIntent =
                            new Intent();
                        notLoadedIntent.setAction(
                            ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(
                            EXTRA_STATUS,
                            status.name());
                        notLoadedIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcastManager.sendBroadcast(
                            notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            /**
             * Expand a playlist.
             */
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                Resources resources;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding;

                setStatus(PlaylistManagerStatus.EXPANDING);

                /**
                 * Has nothing been loaded yet?
                 */
                playlist = currentPlaylist;
                // Expansion works on the playlist already in memory, so a LOAD must have succeeded
                // first.
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;

                    playlistId = playlist.id;

                    // Retrieve the extras.
                    filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then turns it into
                    // ERROR_SAVING.
                    saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null &&
                        (resources = getResources()) != null)
                    {
                        // The four resource ids are required. Each defaults to 0, which is not a
                        // valid resource id, and getStringArray throws Resources.NotFoundException
                        // for it.
                        playlistExpander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            // Read the track arrays from the resources.
                            files = resources.getStringArray(
                                filesResId);
                            titles = resources.getStringArray(
                                titlesResId);
                            descriptions = resources.getStringArray(
                                descriptionsResId);
                            trackTypes = resources.getStringArray(
                                trackTypesResId);
                            // Carry the details of the loaded playlist over.
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.description = playlist.description;
                            playlistExpander.title = playlist.title;
                            // These fields come from the loaded playlist, not from the resource
                            // arrays.
                            playlistExpander.lastUpdated = playlist.lastUpdated;

                            // Do the actual expansion.
                            expandedPlaylist = playlistExpander.expand(
                                files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }

                    // Have we been cancelled?
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Checked after expand returns, so a cancel that arrives during expansion
                        // wins over the result.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // Called with the playlist from before expansion, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        // No errors during expansion - let's
                        // broadcast this.
                        if (expandedPlaylist != null) {
                            Intent expandedIntent =
                                new Intent();
                            expandedIntent.setAction(
                                ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                expandedIntent);
                        }

                        // Shall we save the playlist?
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or the error.
                            savePlaylist(
                                expandedPlaylist,
                                filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }

            /**
             * Save a playlist.
             */
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here first means readStatus reports
                // SAVING as soon as the intent is handled.
                setStatus(PlaylistManagerStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            /**
             * Cancel a currently running expansion.
             */
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when a new call is made to startService.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        if (intent != null) {
            final String action =
                intent.getAction();

            // Runs on the main thread as soon as startService is called. A cancel handled in
            // onHandleIntent would wait behind the operation it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // Once set, this stays true for this service instance. A later instance starts
                // with it false.
                cancelled = true;

                // If running stop load.
                if (playlistLoader != null) {
                    playlistLoader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If running stop expander.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still running.
                stopSelf();
            }
        }

        // Required so the intent is still queued for onHandleIntent, where CANCEL does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

}
