/*
 * Shows an audio playlist, drives playback through a bound AudioService, and offers per-track
 * actions: setting a ringtone, notification or alarm sound, sharing, showing track info, and
 * downloading, playing or deleting cached copies. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio576240_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver answers by swapping in the new list and syncing it to the service.
 * Playback state flows back through AudioServiceReceiver broadcasts and through progressUpdater,
 * which polls the position once a second. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so the service-facing fields are only live
 * between those two calls. Shuffle and repeat modes are kept in shared preferences and read back
 * through getShuffleMode and getRepeatMode, so they outlive any one playlist object.
 */
package com.mivorio.dev844351.app1016744;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener and as both row callbacks; refreshPlaylistView passes this
 * activity three times into the PlaylistAdapter constructor, so row taps reach onRowClick and long
 * presses reach onCreateRowContextMenu.
 */
public class Audio576240 extends MivorioActivity implements View.OnClickListener,
		                                              PlaylistAdapter.RowClickListener,
													  PlaylistAdapter.RowContextMenuListener {

	/**
	 * A single static checker shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resource id of the default accent color; stays -1 until onCreate resolves it.
	 */
	int accentColorId = -1;
	/**
	 * Pending sound action (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
	 * screen is open; -1 means nothing pending, and every completion or cancel path resets it.
	 */
	private int permissionType = -1;
	/**
	 * Playlist position that the pending sound action applies to; set and cleared together with
	 * permissionType.
	 */
	private int permissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	private int primaryColor = 0xdfffffff; // Text and icon color for the music controls
	private int secondaryColor = 0xdfffffff; // Color for inactive shuffle and repeat indicators
	/**
	 * Background color of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
	 * in onCreate and reapplied by onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int infoScrollY;
	private View infoDialogView;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2, and
	 * saved and restored with the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The metadata fetch currently running for dialog 3; cancelled when that dialog is cancelled
	 * or the activity is destroyed.
	 */
	MetadataTask infoTask;

	/**
	 * Track whose info is being fetched; non-null while dialog 3 is pending, and parcelled into
	 * the saved state so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Last stream URI reported as a bad page; differsFromLastBad skips fetching from it again.
	 * volatile makes a write from the fetch listener's thread visible to later reads.
	 */
	volatile String lastBadUri;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind twice while a connection is
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each receiver is created and registered in onStart only while null, and set back to null
	 * when onStop unregisters it, so registrations never stack.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView; // Current playback time
	private TextView totalTimeView; // Total time for playback item
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean blinkVisible = false; // For blinking current time when paused

	/**
	 * Reconciles cache records in the background; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingRequest pendingRequest;

	/**
	 * Created on the thread that builds the activity; fetch callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing track 0 once; handled alongside autoPlayTrack but only when no explicit
	 * track is set.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by cacheConnection; most cache actions fall back to sending intents to AudioCacheService
	 * while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Activity state.
	private String statusText; // What is displayed on the status line.

	// Animation for blinking.
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time text between visible and invisible, giving the
			// paused blink; stopBlinking restores it to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The bound playback service; nulled in onDestroy, so almost every use checks it for null
	 * first.
	 */
	private AudioService audioService;

	// Playlist-related members
	private boolean retainingInstance; // Set while a configuration instance is being retained
	private boolean playlistExpandable; // Set true if we need to expand the playlist
	/**
	 * True while the track info dialog (id 2) is up; its OK button and cancel clear it, and it is
	 * saved so the dialog can come back after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; it may be replaced by the service's instance in onServiceConnected
	 * or by the manager's copy in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Gets set true when the progress indicator should be shown once the refresh item exists.
	private boolean startProgress;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when that item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * On connect, adopts or pushes the playlist, runs any pending auto-play, and shows the
	 * service's state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceRef; the later steps still check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlist is reconciled, so the seek bar and title
			// reflect the service at once.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service playlist from the same source wins: the activity and its
				// adapter adopt the service's instance, keeping its current index and state.
				// Otherwise the service is idle and receives this activity's list. Both branches
				// clear the resume position and auto-resume so connecting never starts playback on
				// its own.
				if (serviceList != null && serviceList.size() != 0) {
					// If the service holds the same playlist, adopt the service's instance.
					if (playlist.hasSameSource(serviceList)) {
						// From here the activity and the service share one Playlist object, so
						// later index and mode changes affect both.
						playlist = serviceList;
						audioService.resumePosition = 0; //clear any pending resume time
						audioService.setAutoResume(false); //Don't resume, so we don't get auto-playing.

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					//The service is not playing anything, so push our playlist to it.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0; //clear pending resume time
					audioService.setAutoResume(false); //Don't resume, so we don't get auto-playing.
				}
				// An explicit track from the intent takes precedence over the generic first-track
				// request; both are cleared so auto-play runs once. If the playlist was still null
				// here, refreshPlaylistView handles them later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			//We always want to display the service state on our UI
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested stays set here, so onStop still calls unbindService for this
			// connection.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is told to select "audio_cache.dat" and to merge
	 * "Audio576240_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio576240_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A pending request makes no sense without the cache service, so it is dropped on
			// disconnect.
			pendingRequest = null;
		}
	};

	/**
	 * Row list and its linear layout manager, set up in onCreate; savePlaybackState and
	 * refreshPlaylistView use the manager to save and restore the scroll position.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// =================================================
	// Inherited protected instance methods and events
	// =================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio576240_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent activity is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only request code 50 is handled here; it comes from requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			// If write settings was granted and an action is pending, the flow moves on to the
			// storage permission step; otherwise the pending action is dropped.
			if (canWriteSettings()) {
				if (permissionType != -1 && permissionTrack != -1) {
					applySoundAfterPermission(permissionType, permissionTrack);
				}
			} else {
				permissionType = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id. Ids that match none of the branches are
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Hands the service this playlist before playing, so the play intent's TRACK_INDEX
				// (the current index, or 0 with no playlist) refers to this list.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				svcIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", playlist == null ? 
						0 : playlist.getCurrentIndex());
				svcIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
				startService(svcIntent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass());
				startService(svcIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(svcIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service holds this playlist it moves the track itself; otherwise only the
			// local current index moves and the rows are redrawn, with no playback started.
			if (isPlayingThisPlaylist()) {
				Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent svcIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode persists the choice and shows
			// the toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles repeat modes: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
			// OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Group ids map to actions: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info,
	 * 11 download and play from cache, 12 download, 13 cancel download, 14 and 15 play, 16 pause,
	 * 17 stop, 18 rewind, 19 delete cached file. Any case that breaks without acting still reaches
	 * the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rows build their menus with the action as the group id and the playlist position as the
		// item id, as in onCreateRowContextMenu.
		int id = item.getItemId();
		// Item id -1 carries no playlist position, so such items go to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch(groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Setting a sound first needs write-settings access on M and later;
				// applySoundAfterPermission then checks storage permission before setAsSound runs.
				if (canWriteSettings()) {
					applySoundAfterPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundAfterPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundAfterPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String status = buildNowPlayingText(audioItem);
						if (status.length() == 0) { 
							status = getString(R.string.listening_to, 
									ColorResolver.getLabel(this, accentColorId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, status);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 6:
			//Show information about the track.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// gettingTrackItem must be set before showDialog(3), because onPrepareDialog
					// for id 3 reads it to choose and start the metadata fetch.
					gettingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			//Play from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from matching, and so
					// replacing, one created earlier from an equal intent.
					int reqCode = IdGenerator.nextId();

					//Create an intent that will play this item from cache.
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev844351.app1016744.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio576240_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TITLE", title);
					}
					// Also passes a PendingIntent for a manager intent that loads
					// "Audio576240_playlist.json", together with the playlist id and manager
					// prefix.
					Intent loadIntent = Audio576240_PlaylistManager.createLoadIntent(this, 
							"Audio576240_playlist.json");
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent
							.getService(this, reqCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service gets the play intent directly; otherwise a
						// DOWNLOAD intent carries the URI with AUTOPLAY true and the same
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else { // unbound, so send an intent
							String uri = audioItem.uri;
							Intent serviceIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", uri);
							serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(serviceIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
						return true;
					} else {
						Toast.makeText(this, 
							R.string.error_unable_to_start_audio_service, 
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		case 12:
			//Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Live streams and items that are not downloadable fall through to the final
					// return true without starting anything.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else { // unbound, so send an intent
						String uri = audioItem.uri;
						Intent serviceIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", uri);
						serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					return true;
				}
			}
			break;
		case 13:
			//Cancel download
			if (playlist != null && audioCacheService != null) {
				// Cancelling needs the bound cache service; there is no intent fallback as in
				// cases 12 and 19.
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both play the row at the item's position.
		case 15:
			//Play
			playTrack(id);
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			//Pause or resume if this is the current track.
			if (audioService != null && playlist != null) {
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track.
				if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
					return true;
				}
			}
			break;
		case 17:
			//Stop it if it's the current track.
			if (audioService != null && playlist != null) {
				if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
					return true;
				}
			}
			break;
		case 18:
			//Rewind to start
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;
				// The current track in the service is rewound and its cached progress reset. Any
				// other track only has its cached progress reset, which needs the bound cache
				// service.
				if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(id), 0);
					}
					needRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackUri(id), 0);
					needRefresh = true;
				}

				// Rows are redrawn so the reset progress shows.
				if (needRefresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			//Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Delete goes straight to a bound cache service, or otherwise as a DELETE
					// intent carrying the item's URI.
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					} else { // unbound, so send an intent
						Intent serviceIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Runs in order: inflate the controls, wire the buttons and list, restore the saved state,
	 * read the auto-play extra, then build, load or wait for the playlist, and finally apply
	 * volume stream, ads, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio576240_activity_title);

		//Controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub exists only until it is inflated once.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from the music_controls layout instead of
			// an id taken from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list and its layout manager must exist before any playlist is attached through
		// refreshPlaylistView further down.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// The accent color id is resolved only once; ColorResolver uses it later for the share
		// label.
		if (accentColorId == -1) {
			accentColorId = ColorResolver.getDefaultId(this);
		}
		boolean gettingTrackInfo;
		// gettingTrackInfo ends up true when the saved state showed track info or held a pending
		// fetch; it selects the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		//Initialize the auto-play track to the one specified in the intent, if any.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no auto-play track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an explicit track from the intent can trigger auto-play on a fresh create.
		autoPlayPending = false;

		//Playlist
		if (!Audio576240_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is idle here, so the activity decides whether the list must be expanded
			// (loaded through the manager) or can be built at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio576240_track_types,
					R.array.Audio576240_track_files);

			// Expandable lists load the saved copy if it is up to one day old. While track info is
			// showing or being fetched, the max age is 0 instead.
			if (playlistExpandable) {
				// The list needs to expand, so we'll show the busy icon until
				// we get the result.
				needRefreshAction = true;

				// Load the saved playlist; a max age of 0 accepts any saved copy.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 
					DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Create the playlist immediately
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same name and settings as in expandPlaylist, so both paths build a playlist
				// described the same way.
				builder.name = "Audio576240/playlist_1016744_844351_576240";
				builder.fromResources(this,
						R.array.Audio576240_track_files,
						R.array.Audio576240_track_titles,
						R.array.Audio576240_track_descriptions,
						R.array.Audio576240_track_types);
				builder.order = Playlist.Order.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// Building from resources needs no service round trip, so the adapter is attached
				// right away.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy; its broadcast will deliver the playlist. On a fresh
			// create the flags are recomputed, and after recreation they come from the bundle.
			if (savedInstanceState == null) { // If we've just been created, we know we'll be busy
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio576240_track_types,
						R.array.Audio576240_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While expanding, the refresh progress shows; if the menu does not exist yet,
			// showRefreshProgress defers this through startProgress.
			if (Audio576240_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//Store the initial display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Kept only when the window manager returns a display.
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the "getting track info" progress dialog. These are
	 * managed dialogs: created once and prepared on each show, which is why removeDialog is used
	 * to force a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
			// scroll offset.
			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3: // Getting track info
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes dialog 3. This only
			// happens while a task is recorded in infoTask.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackItem = null;
						removeDialog(3);
					}
				}

			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the menu, keeping the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed (startProgress) is honored as soon as
		// the refresh item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service and track references before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Items that are not marked handled, including the two shuffle items, go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This item always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list scroll position and player state are saved before expanding, because the
		// expanded list replaces the current one.
		case R.id.refresh:
			// Expand the playlist again
			savePlaybackState();
			expandPlaylist();

			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			//What is now playing?
			String status = "";
			// Shares the service's now-playing text, unless that is empty or the no_track
			// placeholder, plus the current item's URI when it may be shared.
			if (audioService != null && audioService.hasTrack()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, titleText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShareable()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no track in the service, the playlist's current item describes what to
				// share.
				status = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (status.length() == 0) { 
				status = getString(R.string.listening_to, 
						ColorResolver.getLabel(this, accentColorId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(shareIntent);

			handled = true;
			break;
		}
		// The shuffle items leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(svcIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list scroll position, player state and current track each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
	 * gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider and text only when its string is non-empty; otherwise all three are GONE.
			// fillTrackInfo sets artist, album and year to "", so those stay hidden after a fresh
			// fetch.
			if (showingTrackInfo && infoDialogView != null) {
				TextView infoTitle = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (infoTitle != null) {
					infoTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView infoArtist = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (infoArtist != null) {
						infoArtist.setText(trackInfoArtist);
						infoArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (infoArtist != null) {
						infoArtist.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView infoAlbum = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (infoAlbum != null) {
						infoAlbum.setText(trackInfoAlbum);
						infoAlbum.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (infoAlbum != null) {
						infoAlbum.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView infoYear = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (infoYear != null) {
						infoYear.setText(trackInfoYear);
						infoYear.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (infoYear != null) {
						infoYear.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView infoShoutCast = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (infoShoutCast != null) {
						infoShoutCast.setText(trackInfoShoutcast);
						infoShoutCast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (infoShoutCast != null) {
						infoShoutCast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView infoDescription = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (infoDescription != null) {
						infoDescription.setText(trackInfoDescription);
						infoDescription.setVisibility(View.VISIBLE);

						// The scroll is posted rather than applied at once, so it runs after the
						// text just set has been laid out and the saved offset can be reached.
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, infoScrollY);  
								} 
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (infoDescription != null) {
						infoDescription.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Three fetch paths, each ending in showTrackInfo: a live stream gets a
			// MetadataFetchTask, an asset gets an AssetMetadataTask, and anything else gets a
			// RemoteMetadataTask.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A stream whose URI last reported a bad page is not fetched again; its dialog
					// opens with empty metadata. A null URI also lands here.
					if (differsFromLastBad(trackItem.uri)) {
						gettingTrackItem = trackItem;

						// We have a URL, and we're not trying a bad page again.
						// Gather the stream metadata.
						MetadataFetchTask.Listener fetchListener = new MetadataFetchTask.Listener() {
							@Override
							public void onBadPage(String fromUri) {
								// Remembers the failing URI so later requests skip it.
								lastBadUri = fromUri;
							}

							@Override
							public void onMetadataFetched(StreamMetadata data) {
								showTrackInfo(trackItem, data);
							}
						};
						// The task is kept in infoTask before it runs, so a cancel or onDestroy
						// can stop it.
						MetadataFetchTask task = new MetadataFetchTask(fetchListener);
						infoTask = task;
						task.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else { // It's not a stream.
					gettingTrackItem = trackItem;
					MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
						@Override
						public void onComplete() {
							showTrackInfo(trackItem, StreamMetadata.empty());
						}
					};
					// Assets are opened by file descriptor from the playlist folder; for example
					// folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty folder
					// uses the uri alone.
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(metadataListener);
						infoTask = task;
						try {
							String assetName = trackItem.uri;
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName)) {
								assetName = folderName + "/" + assetName;
							}
							task.execute(getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and the
							// info dialog opens with no stream metadata.
							infoTask = null;
							gettingTrackItem = null;
							// The dialog swap is posted so removeDialog(3) runs after this
							// onPrepareDialog call for that same dialog has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										fillTrackInfo(trackItem, null);
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
						infoTask = task;
						task.execute(trackItem.uri);
					}
				}
			} else {
				// With nothing to fetch (for instance after recreation with no pending item), the
				// progress dialog is removed once this prepare has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
		if (menuShuffle != null) {
			SubMenu subMenu = menuShuffle.getSubMenu();
			if (subMenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(menuId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
		if (menuRepeat != null) {
			SubMenu subMenu = menuRepeat.getSubMenu();
			if (subMenu != null) {
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem mi = subMenu.findItem(menuId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type 1, 2 or 3 that applySoundAfterPermission passed to
	 * requestPermissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1:
			// Only a first grant result of PERMISSION_GRANTED applies the sound, to the position
			// kept in permissionTrack.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending action is cleared whatever the outcome, even for request codes handed to the
		// superclass.
		permissionType = -1;
		permissionTrack = -1;
	}

	/**
	 * On return from the background, an expandable list is refreshed according to the manager's
	 * saved status: EXPANDED triggers a new expansion, SAVED reloads a copy up to one day old, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistManagerStatus status = Audio576240_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with a retained instance; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate; the track item is written only while a
	 * fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// last stored infoScrollY is left out of the bundle.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollContainer = infoDialogView
			.findViewById(R.id.scrollview);
			if (scrollContainer != null) {
				infoScrollY = scrollContainer.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the stream type, binds the playback service once, registers the three local receivers,
	 * and refreshes the controls.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);

		//Start the service if we need it, and bind to it.
		if (!serviceBound && !bindRequested) {
			// Marks the bind as requested before calling bindService, so a second onStart before
			// the connection arrives does not bind again.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev844351.app1016744.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel in the bind intent.
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback state, now-playing text, position, track change and error broadcasts all reach
		// AudioServiceReceiver through the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev844351.app1016744.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev844351.app1016744.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev844351.app1016744.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev844351.app1016744.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev844351.app1016744.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the controls from whatever service reference is already held; onServiceConnected
		// updates them again once bound.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * cache sync, unbinds, unregisters the receivers, and resets the cached views and progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio576240_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		//Stop synchronizing
		if (cacheSyncTask != null) {
			// Cancelling only requests a stop; doInBackground checks isCancelled between tracks.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//Unbind from the service if bound, or if a bind is still pending or its service disconnected
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		//Unregister the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		//Null out the views we filled, so they can be looked up again.
		titleView = null;
		// With seekBar null, progressUpdater stops rescheduling itself until updatePlaybackUi
		// looks the bar up again.
		seekBar = null;

		//Make sure the progress indicator isn't visible
		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch, so the controls keep their background; the app color is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int appColor) {
		// Apply the swatch color to the music controls
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(appColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions (no row) are ignored.
	 */
	@Override
	public void onRowClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item uses the action as group id and the row position as item id, the layout
	 * onContextItemSelected decodes. Only track info and the four sound and share actions are
	 * added here; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, 
						position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, 
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, 
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ====================================
	// Private methods
	// ====================================

	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text as the title with any album, artist and year in parentheses, plus
		// the URI when it may be shared. For example "Song" with album "A" and year "1999" becomes
		// "Song (A, 1999)". With no title the URI is used, and the result is always wrapped in the
		// listening_to string.
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Fields are joined with ", " in the order album, artist, year, skipping empty
				// ones; artist "B" alone gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				if (item.isUriShareable()) {
					status = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					status = title;
				}
			} else {
				// Use the URI instead
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					status = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, status);
	}

	// type is 1 for ringtone, 2 for notification sound, 3 for alarm sound
	private void applySoundAfterPermission(int type, int position) {
		// Records the pending action first, since the permission callbacks and the rationale
		// dialog read permissionType and permissionTrack.
		permissionType = type;
		permissionTrack = position;

		// Check to see if we have permission to write external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// If we need to show a rationale, do so before asking the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android says a rationale should be shown, the user confirms first; OK
				// requests the permission, while Cancel or dismissing drops the pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending sound type, so
									// onRequestPermissionsResult knows which sound to set.
									ActivityCompat.requestPermissions(
											Audio576240.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionType = -1;
									permissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionType = -1;
								permissionTrack = -1;
							}
						});
			} else {
				// No rationale needed: the permission is requested directly, with the sound type
				// as request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Storage permission already granted: the sound is set now and the pending action
			// cleared.
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionType = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * Sends LOAD for "Audio576240_playlist.json" to the manager; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis is sent as MAX_AGE_MILLISECS for the saved JSON file.
		Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.LOAD", null,
				this, Audio576240_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME",
				"Audio576240_playlist.json");
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields that dialog 2 reads. With real metadata the song title follows the item
	 * title after a blank line, for example "Radio X", blank line, "Tune", and the shoutcast
	 * section lists online status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// The metadata is compared by identity with StreamMetadata.empty(), so only another object
		// counts as real stream data.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String br = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? 
				item.title + br + br + metadata.getSongTitle() : item.title;

			//Also get shoutcast info.
			shoutcast = getString(metadata.online != 0 ? 
						R.string.metadata_status_online : R.string.metadata_status_offline)
					+ br + getString(R.string.metadata_current_listeners, 
							metadata.currentListeners, metadata.uniqueListeners)
					+ br + getString(R.string.metadata_peak_listeners, 
							metadata.peakListeners)
					+ br + getString(R.string.metadata_max_listeners,
							metadata.maxListeners)
					+ br + getString(R.string.metadata_bitrate,
							metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so their sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch completes; the fetch state is cleared at once and the dialog swap is
	 * posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			// The posted step replaces the progress dialog with the info dialog, scrolled to the
			// top.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	// New track info opens scrolled to the top, as in showTrackInfo.
	void enableTrackInfo() {
		infoScrollY = 0;
	}

	// Marks the fetch as done, as showTrackInfo does: nothing is pending for dialog 3 any more.
	void prepareTrackInfo() {
		infoTask = null;
		gettingTrackItem = null;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only recolors it to the active color.
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, updates the icon, and persists
	 * the mode name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		// The service's list is reshuffled only when it does not hold the same tracks as the local
		// list; when both are the same object, it was already shuffled above.
		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			//If the mode is random, and the tracks are not the same, (re)shuffle
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK gets its own drawable and ALL_TRACKS the plain repeat icon, both in the active
	 * color; OFF uses the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon, and persists the name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons, and callers tell them apart by the `which` argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause needs both playback and the service holding
	 * this playlist.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the cache
	 * service resolves the path and the file must exist.
	 */
	boolean isCachedFilePresent(String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getPath(file)).exists();
	}

	/**
	 * A null URL counts as not differing, so no fetch is started for it.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadUri);
	}

	/**
	 * Records the pending action, then after confirmation opens the system write-settings screen
	 * for this package with request code 50, answered in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		permissionType = type;
		permissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev844351.app1016744"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionType = -1;
							permissionTrack = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionTrack = -1;
					}
				});
	}

	// Brings the service's playlist in line with a newly loaded or expanded playlist.
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing without a service or a new list.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// Callers have already assigned the new list to the playlist field, so this tests
				// whether the service's list differs from it; a list from another source is left
				// alone and not replaced.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.hasSameSource(newList)) {
						return;
					}
					// When the service's current index is missing or no longer points at the
					// playing item, the playing item is found in the new list, first as an item
					// and then by URI. For example, if the service still says index 3 but plays
					// what is index 5 in the new list, the new list's current index becomes 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newList.indexOf(playingItem);
							if (index == -1) {
								index = newList.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state.
				newList.state = audioService.getState();
			}
			// Reached whenever the service and new list exist, including when the service had no
			// list.
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the shown text instead of queuing a new toast
	 * each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast
				.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Primary color is the given app color, or the toolbar theme's text color when appColor is -1;
	 * secondary is the theme's inactive variant of it, or the primary when no toolbar theme is
	 * set.
	 */
	private void applyThemeColors(int appColor) {
		// Use the toolbar theme's colors unless the application specified one.
		if (appColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
			}
		} else {
			primaryColor = appColor;
		}

		// The secondary color falls back to the primary when no toolbar theme resolves.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(
				ThemeUtils.wrapTheme(this, themeId), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat get the secondary color here whatever their mode; updateModeIcons
		// restores the active color for enabled modes.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid playlist item; live streams are refused, and so
	 * are ringtones without telephony.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't use a live stream as a sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its RINGTONE_SET and ERROR broadcasts go to
						// SetRingtoneReceiver.
						Intent svcIntent = new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						svcIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_TYPE", type);
						startService(svcIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist's current index even when nothing plays, so the highlighted row follows
	 * the request.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter; without an adapter, an item or a service, only the
		// index changes.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, 
					audioService.getClass());
			svcIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", position);
			startService(svcIntent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// Not bound yet: binds with the same play intent and lets onServiceConnected refresh
			// the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else { //It was already bound, so call the UI update.
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id = -1;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			break;
		}
		if (id == -1) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with an empty named playlist carrying the current modes, then asks it to
	 * fill that list from the four resource arrays and save it afterwards. Completion arrives as
	 * PLAYLIST_EXPANDED, and progress shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio576240_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio576240/playlist_1016744_844351_576240";
		builder.order = Playlist.Order.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio576240_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio576240_track_files);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio576240_track_titles);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio576240_track_descriptions);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio576240_track_types);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME",
				"Audio576240_playlist.json");
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		//Tie the playlist view to the list
		if (playlistView.getAdapter() == null) {
			// The first call creates the adapter; later calls swap the playlist into the existing
			// one.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
				R.layout.audio_list_row_audio576240));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		//Scroll to the saved position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first row saved by savePlaybackState, 0 when nothing was saved.
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}

		// Auto-play waits for both a playlist and the service.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				//Play the requested track if the service is stopped, or paused on another playlist.
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				// `&&` binds before `||`, so this reads stopped, or paused on a different
				// playlist. Paused on this playlist keeps its place, and the request is cleared
				// either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				//Play the first track if the service is stopped, or paused on another playlist.
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file for the play modes, separate from the activity-private preferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev844351.app1016744.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no mode; with
			// nothing stored, the default is OFF.
			repeat = Playlist.RepeatMode.valueOf(modeName);
		}
		// Only reached when getPrefs returns null; the playlist, then the service, then OFF supply
		// the mode.
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Mirrors getRepeatMode with PLAYLIST_MODE and a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void savePlaybackState() {
		if (layoutManager != null) {

			//Save current playlist position
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so 0 is saved
			// instead.
			if (firstPosition == -1) {
				firstPosition = 0;
			}

			//Now save whether we were playing or not
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						// The player state name and current index are saved only when a playlist
						// exists.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Tests only that the service holds a list from the same source, so it is true even while that
	 * list is stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		//We can only write settings if the user has given us permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From M on, writing system settings needs the user's grant; earlier versions allow
			// it.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress; without the item, startProgress
	 * asks onCreateOptionsMenu to do it later.
	 */
	private void showRefreshProgress() {
		boolean delayedStart = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			delayedStart = true;
		}
		startProgress = delayedStart;
	}

	/**
	 * Collapses the progress view if present and drops any deferred start.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Sets progress to zero and the time text to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, since onStop cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when unset or showing the no_track placeholder,
					// so an error message or custom status survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					String seekText;

					// -1 means the service has no position yet; the bar and time show zero
					// instead.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						seekText = TimeFormatter.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
						seekText = "0:00";
					}
					setCurrentTime(seekText);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

					// Each call while playing schedules progressUpdater, which then reschedules
					// itself every second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this playlist; the time
				// text follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlaybackButtons(audioService.isPlaying());
			} else { // Not playing this playlist, clear the position
				// Not this playlist: disables seeking, resets times and title, stops the blink,
				// and redraws rows so none looks current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlaybackButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist through setCurrentPlaylist, so it is set before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.action.SAVE", null,
			this, Audio576240_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME",
				"Audio576240_playlist.json");
		Audio576240_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores the time text to visible, since the blink may have stopped it while hidden; nothing
	 * happens before the view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once a second while it plays; it stops when playback stops, the seek bar
	 * is cleared, or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						// A -1 position is passed as is; ProgressBar clamps it to 0.
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev844351.app1016744.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results: LOADED and EXPANDED install the new list, NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares with the old
				// list; a service with no list also counts as the same.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

				//Always use any prior play mode.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				//Set the playlist to the one just loaded, and apply the play modes.
				Playlist loadedPlaylist = Audio576240_PlaylistManager.getCurrentPlaylist();
				// The loaded list takes over the play modes stored in preferences, not the ones
				// saved inside it.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					// Syncs first so the service's current track is located in the new list before
					// the rows are drawn.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					// The loaded list is written back at once, so the saved copy carries the
					// current play modes.
					savePlaylist();

					// When the service was on the old list, or on none, it now plays from the new
					// instance.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as LOADED, minus the save, since expandPlaylist already asked the
				// manager to save after expanding; progress is hidden even when no list came back.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

				//Always use any prior play mode.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				//Set the playlist to the one just expanded, and apply the play modes.
				Playlist expandedPlaylist = Audio576240_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshProgress();
			} else if (!"com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev844351.app1016744.Audio576240.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names an enum constant; only ERROR_EXPANDING changes the UI.
				String statusString = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another list's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev844351.app1016744.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = 
					intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.STATE");
				intent.getIntExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
				AudioService.State state = 
					AudioService.State.valueOf(stateName);
				// Preparing shows the pause button and a zeroed position; Stopped resets the bar
				// and blanks the title unless it shows no_track; Playing runs a full UI refresh;
				// Paused shows play and starts the blink.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlaybackButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlaybackButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlaybackButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlaybackButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so the current track's look follows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev844351.app1016744.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev844351.app1016744.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev844351.app1016744.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.NOW_PLAYING_TEXT");

				//If stopped, and status is something other than "No Track", blank out the status text
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev844351.app1016744.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev844351.app1016744.broadcast.ERROR".equals(action)) {
				// Shows the service's error message in the title line when one is given.
				String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings cache records in line with files on disk and the service's playback, then redraws
	 * rows if anything changed. It reads the activity's fields from a background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Audio576240 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changedAnyCacheRecords = false;
			// Nothing is checked without a playlist and a bound cache service, and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCaching = ConnectivityUtils.canUseCache();
				boolean allowDownloading = ConnectivityUtils.canDownload();

				if (activity.audioService != null) {
					// Outside the service's playlist the comparison item is AudioItem.empty();
					// isCurrentItem only matters together with isTheCurrentPlaylist.
					boolean isTheCurrentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					AudioItem currentTrackItem = isTheCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// Cancellation is checked before each track, so a cancelled task stops between
					// items.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentTrackItem);
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// A cached record whose file is missing, or whose caching is no
								// longer allowed, is marked not downloaded.
								if (cacheItem.cached) {
									if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										changedAnyCacheRecords = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED status without the cached flag becomes cached
									// when the file exists and caching is allowed, otherwise NONE.
									if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
									}
									changedAnyCacheRecords = true;
								}

								//Start the queued up item if downloading is allowed.
								CacheItem.Status status = cacheItem.status;
								// Uses the status read before the updates above: a queued,
								// downloadable, non-live item starts downloading when allowed, and
								// a PLAYING or STREAMING record that is not the service's current
								// track becomes STOPPED.
								if (allowDownloading && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status 
										== CacheItem.Status.STREAMING)
										&& (!isTheCurrentPlaylist || !isCurrentItem)) {
									//Playing=>Stopped because we're no longer on the current playlist,
									//or not at the current track.
									activity.audioCacheService.setStatus(itemUri,
										CacheItem.Status.STOPPED);
									changedAnyCacheRecords = true;
								}
							}

							//If we are on the current playlist, make sure we have the correct
							//playback status set.
							if (isTheCurrentPlaylist && isCurrentItem) {
								// The service's current track gets STREAMING, PLAYING or PAUSED to
								// match the service; a stopped service leaves its record as is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
									}
									changedAnyCacheRecords = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
									changedAnyCacheRecords = true;
								}
							}
						}
					}
				} else { //We don't have a service reference, so we can't set play status info.
					// Without a service only the file checks run; playback statuses are left
					// untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.cached) {
									if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										changedAnyCacheRecords = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
									}
									changedAnyCacheRecords = true;
								}
							}
						}
					}
				}
			}

			return changedAnyCacheRecords;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only when a record changed and the task was not cancelled.
			boolean changed = result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
