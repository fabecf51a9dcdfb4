/*
 * Runs playlist loading, expansion and saving as queued background requests, keeping one shared
 * current playlist and reporting progress both as a status persisted in shared preferences and as
 * local broadcasts. Each request intent is handled one at a time by onHandleIntent on the worker
 * thread, which sets a starting status, delegates to loadPlaylist, savePlaylist or a
 * Playlist.PlaylistExpander, then sets a final status and broadcasts the outcome. Cancellation
 * arrives through onStartCommand on the main thread, which flags the loader and expander the
 * worker may be using. Other components query progress through the static status helpers, which
 * read the persisted value rather than the instance field.
 */
package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio576240_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
     * and EXPAND and SAVE read it, so an expand or save needs an earlier load or a call to
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * The loader and expander in use by the worker thread are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander builder = null;

    /**
     * Set only by a CANCEL request in onStartCommand; the LOAD and EXPAND branches check it to
     * report a cancelled outcome.
     */
    private volatile boolean cancelled;

    public Audio576240_PlaylistManager() {
        super("Audio576240_PlaylistManager");
    }

    /**
     * Builds a LOAD request for filename. The max age is 0, which loadPlaylist treats as no age
     * limit, so a load started this way is never marked STALE; the one-day default in
     * onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio576240_PlaylistManager.class);
        intent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

   /**
    * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
    * or failed. The status is set on each path except cancelled or failed, which leave the LOADING
    * set by the caller. On success AudioService is notified here, before the caller broadcasts.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
       store = new Playlist.PlaylistLoader();
       Playlist playlist = null;
       if (store != null) {
           try {
               // Taken before loading so the age compares the file's timestamp with the request
               // start, not with the end of a slow load.
               long startTime = System.currentTimeMillis();
               store.load(this, filename);
               if (!store.isCancelled() && !store.isFailed()) {
                   long age = startTime - store.timestamp;
                   // Example: startTime 10000 and timestamp 4000 give age 6000; with a max of 5000
                   // the file is STALE and null is returned. A negative age, from a timestamp
                   // later than the start, also counts as stale, and a max of 0 or less skips the
                   // check.
                   if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                       setStatus(PlaylistManagerStatus.STALE);
                   } else {
                       playlist = store.getPlaylist(this);
                       setStatus(PlaylistManagerStatus.FRESH);
                       AudioService.onPlaylistLoaded(playlist);
                   }
               }
           } catch (FileNotFoundException e) {
               setStatus(PlaylistManagerStatus.NOT_FOUND);
           } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistManagerStatus.ERROR_LOADING);
           }
       }
       return playlist;
   }

    /**
     * Reads the status last committed by setStatus in any instance, defaulting to UNKNOWN when
     * none was stored. Stored values come from status.name(), so valueOf maps them back to the
     * same constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
   }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failing status first to tell
     * receivers which step failed; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
   }

    /**
     * Like the other two helpers, this reports the persisted status, which stays as last written
     * until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
   }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in this class goes through it, and onHandleIntent
        // runs only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // cancelled. A pending or running expansion is cancelled in either case.
        if (status != PlaylistManagerStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning())
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.LOAD".equals(action)) {
                // Status goes to LOADING before the filename is checked, so an empty or missing
                // filename ends as ERROR_LOADING with an ERROR broadcast.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over a result: a set flag or a cancelled loader or
                    // expander yields CANCELLED_LOADING even if a playlist was returned. An
                    // expander left from an earlier EXPAND on this instance is included in the
                    // check.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files and for a loader that
                        // failed without throwing; the status extra then holds STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING respectively.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources named
                // by the intent extras; the ids default to 0, so callers must pass valid array
                // resource ids for getStringArray to succeed.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                if (currentPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so the cancel and error broadcasts below name the
                    // playlist that was asked for.
                    String playlistId = currentPlaylist.id;
                    int mediaFileList = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitleList = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescList = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeList = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME");
                    // Saving after expansion is turned off only for an empty filename; with a
                    // missing filename the flag is still read, and savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    boolean saveAfterExpandingPlaylist = !"".equals(playlistFileName) ? intent.getBooleanExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] mediaFiles;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // Id, name, title, author, description and artwork are carried over
                            // from the current playlist; only the tracks come from the resource
                            // arrays.
                            builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (builder != null) {
                                mediaFiles = resources.getStringArray(mediaFileList);
                                titles = resources.getStringArray(trackTitleList);
                                descriptions = resources.getStringArray(trackDescList);
                                trackTypes = resources.getStringArray(trackTypeList);
                                builder.title = currentPlaylist.title;
                                builder.author = currentPlaylist.author;
                                builder.description = currentPlaylist.description;
                                builder.artwork = currentPlaylist.artwork;
                                playlist = builder.expand(mediaFiles, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancelled expander takes precedence over a built playlist and reports
                    // CANCELLED_EXPANDING with the original id.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced, so it
                        // receives the playlist as it was before this expansion.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status on from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpandingPlaylist) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued behind any request the
     * worker is handling, which lets CANCEL reach a load or expansion in progress. The CANCEL
     * intent is still passed to super and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The flag is set before the loader and expander are touched, so a worker that has
                // not yet created them still reports a cancelled outcome.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop; when it is destroyed, onDestroy cancels any loader or
                // expander still pending or running unless a save is underway.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
