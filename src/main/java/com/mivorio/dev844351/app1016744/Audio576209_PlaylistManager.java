/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the result
 * in the static sharedPlaylist that LOAD and EXPAND replace and EXPAND and SAVE read. Each step
 * records a PlaylistManagerStatus both in a volatile field and in private SharedPreferences, so
 * the static helpers can report progress from any Context. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved, error) carrying a file name, playlist id or status name.
 * CANCEL is caught in onStartCommand, before it joins the worker queue, so it can flag a loader or
 * expander that is already running.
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

public class Audio576209_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this class clears it.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * The loader and expander in use are kept here so that onStartCommand and onDestroy, on the main
   * thread, can cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Playlist shared by every intent in the process. A later EXPAND or SAVE works on whatever LOAD,
   * EXPAND or setSharedPlaylist left here.
   */
  private static Playlist sharedPlaylist;

  public Audio576209_PlaylistManager()
  {
    super("Audio576209_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Sets a max age of 0, which loadPlaylist takes as no age limit. A LOAD intent without this
   * extra gets a one-day limit in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.LOAD", null, context, Audio576209_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only if the loader neither cancelled nor failed and its timestamp is
   * within maxAgeMillis. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or
   * leaves the caller's status unchanged when the loader was cancelled or failed. Example: with a
   * limit of 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds the limit and the result
   * is STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistManagerStatus errorStatus;
      try
      {
        // Taken before load, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A timestamp later than now gives a negative age, and the check below counts that as
          // stale whenever a limit is set.
          long age = now - this.loader.timestamp;
          // a non-positive max age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistManagerStatus.FRESH);
          // AudioService hears of the load before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This catch comes before the IOException catch because FileNotFoundException is its
        // subclass. In the other order the code would not compile.
        errorStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
   * if the stored string is not a constant name.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus currentStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      currentStatus = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    return currentStatus;
  }

  /**
   * The prefix shared by every action and broadcast string here. The extra keys use a different
   * prefix without the class name.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.";
  }

  /**
   * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the file
   * name. A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // While this status holds, isSavingOrExpanding returns true and onDestroy leaves the loader
      // running.
      setStatus(PlaylistManagerStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached both from invalid arguments and after a caught IOException.
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Sets the playlist that a later EXPAND or SAVE intent works on.
   */
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * Uses commit(), not apply(), so the new status is written to storage before this returns and
   * readStatus elsewhere can pick it up.
   */
  private void setStatus(PlaylistManagerStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The file name and playlist id are added only when non-null, so receivers must treat both
   * extras as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * These checks read the stored status, not the field, so they need only a Context and no service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }

  /**
   * Cancels a running or pending loader unless a save is in progress, so a save is allowed to
   * finish. A running or pending expander is always cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, and branches on the action.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the name is checked, so isLoadingOrExpanding turns true at
        // once.
        setStatus(PlaylistManagerStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME");
        if ((fileName != null) && (!"".equals(fileName)))
        {
          // Without the max-age extra, the limit defaults to one day.
          Playlist playlist = loadPlaylist(fileName, intent.getLongExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
          // These checks run after the load returns. Any one of the three flags turns the result,
          // even a loaded playlist, into CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            Intent loadedIntent;
            if (playlist != null)
            {
              loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers can read the new playlist through
              // getSharedPlaylist.
              sharedPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            return;
          }
          // A null result without a cancel (stale, not found, read error or failed loader) is
          // reported with whatever status is current.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        // Reached for a null or empty file name.
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        // Read once into source, so later writes to the static field do not affect this expansion.
        Playlist source = sharedPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME");
          // A missing name (null) passes the "" test. savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // If CANCEL arrived before expansion starts, no expansion runs.
          if (this.cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                // The four string arrays from resources are handed to expand. Missing resource-id
                // extras default to 0.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expander copies the source's entries, groups, defaults and options, and
                // build() produces the new playlist.
                playlistExpander.entries = source.entries;
                playlistExpander.groups = source.groups;
                playlistExpander.defaults = source.defaults;
                playlistExpander.options = source.options;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after expand returns, so a cancel during expansion throws away its result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistManagerStatus.EXPANDED);
            // AudioService receives the source playlist. Only then is sharedPlaylist replaced by
            // the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the expanded broadcast and moves the status from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
            return;
          }
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // With no shared playlist, the error carries neither a file name nor an id.
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again when its arguments are valid.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a job
   * already running. super still queues the CANCEL intent, and onHandleIntent then does nothing
   * with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
