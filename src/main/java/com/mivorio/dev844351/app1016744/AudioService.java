package com.mivorio.dev844351.app1016744;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player. Screens bind to it (action START) to read its state and start it with the intents of
 * the get*Action() methods to control playback. It plays the current item of its Playlist with a
 * MediaPlayer and reports every change with local broadcasts. The playlist object is usually the
 * one a screen shows, so index and mode changes made there reach the service directly.
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.mivorio.dev844351.app1016744.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String ERROR_MESSAGE_FORMAT = "Unable to play %s";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // Play counts per playlist id, then per track uri; a track counts once each time it is started.
    private static final Map<String, Map<String, Integer>> playCounts =
            new HashMap<String, Map<String, Integer>>();

    /**
     * Pending seek position (ms), applied when the next prepare completes; 0 = none. seekTo()
     * stores here while the track is still preparing.
     */
    public int resumePosition;

    // Whether playback starts by itself once the pending prepare completes. Every play request
    // sets it; a pause while preparing, or setAutoResume(false), clears it.
    private boolean autoResume = true;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final PlayerListener playerListener = new PlayerListener();
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private AudioItem currentItem;      // the item loaded in the player, null when stopped
    private int currentItemIndex = -1;  // its playlist index when it was loaded
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;  // used while no playlist
    private int playerType;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // A foreground notification needs a channel from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                resumePosition = 0;
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                resumePosition = 0;
                startTrack();
            }
        }

        // The started service stays only while it has a track (START and other actions included).
        if (state == State.Stopped) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        currentItem = null;
        state = State.Stopped;
        if (playlist != null) {
            playlist.state = state;
        }
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the loaded track: a list of the same source keeps
     * playing, and the next play request picks its track from the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Preparing counts as playing: the screens show the pause button for both. */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the loaded item is a live stream (no duration, no seeking). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /** Position in ms, or -1 when no prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown (not prepared yet, or a live stream). */
    public int getDuration() {
        if (!prepared || isStreaming()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (player == null || isStreaming()) {
            return;
        }
        if (prepared) {
            player.seekTo(position);
        } else {
            resumePosition = position;
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** A playlist was loaded from its file: its play counts start over. */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null) {
            synchronized (playCounts) {
                playCounts.remove(playlist.id);
            }
        }
    }

    /**
     * A playlist was expanded from its track arrays. The expanded list keeps the id of the source,
     * and counts are kept by playlist id, so they carry over as they are (nothing is reset here,
     * unlike onPlaylistLoaded).
     */
    public static void onPlaylistExpanded(Playlist sourceBeforeExpansion) {
    }

    /** How often the item was started from the playlist since the list was last loaded. */
    static int getPlayCount(Playlist playlist, AudioItem item) {
        synchronized (playCounts) {
            Map<String, Integer> counts = playCounts.get(playlist.id);
            Integer count = counts != null ? counts.get(item.uri) : null;
            return count != null ? count : 0;
        }
    }

    private static void countPlay(Playlist playlist, AudioItem item) {
        synchronized (playCounts) {
            Map<String, Integer> counts = playCounts.get(playlist.id);
            if (counts == null) {
                counts = new HashMap<String, Integer>();
                playCounts.put(playlist.id, counts);
            }
            Integer count = counts.get(item.uri);
            counts.put(item.uri, count != null ? count + 1 : 1);
        }
    }

    // Plays the track at index. The loaded track, when it is that one (same index and uri: two
    // rows may share a file), resumes instead.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0 || index >= playlist.size()) {
            index = playlist.getCurrentIndex();
        }
        if (index < 0 || index >= playlist.size()) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (currentItem != null && index == currentItemIndex && currentItem.isSameTrack(item)) {
            autoResume = true;
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
            return;
        }
        startTrack();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // MediaPlayer cannot pause before it is prepared; onPrepared will not start it.
            autoResume = false;
            setState(State.Paused);
        }
    }

    // Loads the playlist's current item into a new player and prepares it asynchronously.
    private void startTrack() {
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        currentItemIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        autoResume = true;
        setState(State.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnSeekCompleteListener(playerListener);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A remote URL or a live stream URL.
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
            countPlay(playlist, currentItem);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "Cannot open " + currentItem.uri, e);
            failTrack();
        }
    }

    // Stops with an ERROR broadcast after the STATE_CHANGED one, so the message stays shown.
    private void failTrack() {
        String message = String.format(ERROR_MESSAGE_FORMAT, getNowPlayingText());
        stopPlayback();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        resumePosition = 0;
        setState(State.Stopped);
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            // Also refreshes the notification text.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            if (resumePosition > 0 && !isStreaming()) {
                mp.seekTo(resumePosition);
            }
            resumePosition = 0;
            if (autoResume) {
                mp.start();
                setState(State.Playing);
            } else {
                setState(State.Paused);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
                resumePosition = 0;
                startTrack();
            } else {
                stopPlayback();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " for " + currentItem.uri);
                failTrack();
            }
            // Handled: no onCompletion follows.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player && prepared) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
