/*
 * Activity that lists the audio tracks of one playlist in a RecyclerView below a player bar, and
 * plays them by binding to AudioService and sending it start-service intents. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio576209_PlaylistManager. The manager hands the result back through a static shared slot plus
 * a local broadcast, which PlaylistManagerReceiver turns into syncServicePlaylist and refreshList
 * calls. onStart binds the service and registers three receivers; onStop saves the playlist,
 * unbinds and unregisters them. Row context menus open a track-info dialog, ringtone permission
 * flows ending in SetRingtoneService, sharing and cache actions.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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
 * Activity that lists music files
 */

public class Audio576209 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Last swatch color other than -1 received in onToolbarSwatchReady; it becomes the background
	 * of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Request code for the system write-settings screen started with startActivityForResult.
	 * onActivityResult matches on it, so it must stay distinct from the runtime-permission request
	 * codes 1 to 3.
	 */
	final private static int MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Test that the parent declared in android manifest file is accessible,
	// which means it really exists and thus has been included in the project.
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means not yet chosen. onCreate fills it from ColorResolver, and the share paths use its
	 * label as fallback text when a track yields no message.
	 */
	int accentColorId = -1;

	/**
	 * Ringtone request carried across asynchronous prompts. The code is 1, 2 or 3 for ringtone,
	 * notification or alarm, and the position is the playlist row; -1 in either means nothing is
	 * pending. A cancel, a denial, a permission result or direct completion resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Created with the activity, so its posts run on the UI thread. Metadata callbacks use it to
	 * show or remove dialogs from any thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the row position. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND use the same values 1
	 * to 3 that serve as their permission request codes.
	 */
	final private static int CONTEXTMENU_PLAY = 11;
	final private static int CONTEXTMENU_DOWNLOAD = 12;
	final private static int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
	final private static int CONTEXTMENU_REMOVE_CACHE = 19;
	final private static int CONTEXTMENU_TRACK_INFO = 6;
	final private static int CONTEXTMENU_RINGTONE = 1;
	final private static int CONTEXTMENU_NOTIFICATION_SOUND = 2;
	final private static int CONTEXTMENU_ALARM_SOUND = 3;
	final private static int CONTEXTMENU_SHARE = 4;
	final private static int CONTEXTMENU_PLAY_NOW = 14;
	final private static int CONTEXTMENU_PLAY_LAST = 15;
	final private static int CONTEXTMENU_PAUSE = 16;
	final private static int CONTEXTMENU_STOP = 17;
	final private static int CONTEXTMENU_RESTART = 18;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Both are overwritten by applyToolbarTheme. activeColor tints buttons, texts and enabled mode
	 * indicators; inactiveColor tints indicators whose mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Last text passed to setTrackTitleText. It survives recreation through the saved state, and
	 * comparing it with the no_track string decides whether incoming titles may replace it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until the bind completes, so
	 * every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService and serviceBound on connect. onStart binds only
	 * when both are false, which keeps a second bind from stacking on the first; onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Filled only by cacheServiceConnection. While it is null, the download and delete actions
	 * fall back to start-service intents for AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Switches for the context-menu entries (ringtone, notification, alarm, share) and for the
	 * share action in the toolbar.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio576209_activity_title); }

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
	 * read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved only while the dialog shows, reset to
     * 0 for new info, and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;

	@Override
	protected boolean isDetailActivity() { return false; }
    /**
     * Contents of the track-info dialog, kept across recreation. A null or empty value hides the
     * heading, separator and text of its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	@Override
	protected boolean isToolbarEnabled() { return true; }
    /**
     * Track whose metadata is being fetched for dialog 3. It is stored as a parcelable in the
     * saved state, and a non-null value after recreation makes onCreate treat track info as being
     * restored.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight. The progress dialog's cancel handler and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewUri; a live stream whose URI equals it is not fetched again. It is stored
     * in the saved state under its own key.
     */
    volatile String lastBadUri;

	@Override
	protected void setContentView() {
		// The layout must provide the ids looked up in onCreate: the controls stub, the recycler,
		// the seek bar, the texts and the ad layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * True when the playlist comes from the playlist manager (load or expand), not from a one-time
	 * build from resources. It gates the save in onStop, the reload in onRestart and the refresh
	 * menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * Playlist shown in the list. It is replaced by the service's instance when both share a
	 * source, and by the manager's shared playlist on loaded or expanded broadcasts.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingRequest pendingCacheItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio576209_activity_title);

		// The player bar is inflated from a stub. With NO_ID the inflated root keeps the id its
		// own layout gives it rather than taking the stub's inflated id.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The button fields may already hold views, so a lookup happens only when one is missing;
		// each found button sends its clicks to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// One local is reused for prev, next, shuffle and repeat; none of these is kept in a
		// field.
		ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		// Used without a null check here and in playTrack, so the layout must contain this id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation picks the default; a value already set is kept.
		if (accentColorId == -1) {
			accentColorId = ColorResolver.getDefaultId(this);
		}

		// True when the dialog was showing or a metadata fetch was pending. In that case the
		// playlist is loaded with max age 0 instead of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is pushed to the view at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

			// A refresh spinner requested before the menu existed; onCreateOptionsMenu applies it
			// when this is still true.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. Whichever of refreshList and onServiceConnected first has
			// both a playlist and a service consumes the index and resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit AutoPlayTrack extra leads to auto-play from this start.
		autoPlayPending = false;

		// Three cases: the manager is idle and the list is expandable, so it is loaded
		// asynchronously; the manager is idle and the list is not expandable, so it is built here;
		// the manager is busy, so its broadcast will deliver the list.
		if (!Audio576209_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio576209_track_types, R.array.Audio576209_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age goes to the playlist manager as MAX_AGE_MILLISECS. It is one day
				// normally, and 0 while the track-info dialog is shown or being restored.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// The playlist is built synchronously from four resource arrays with the stored
				// shuffle and repeat modes. refreshList runs right away because no manager
				// broadcast will follow.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio576209/playlist_1016744_844351_576209";
				expander.fromResources(this, R.array.Audio576209_track_files, R.array.Audio576209_track_titles, R.array.Audio576209_track_descriptions, R.array.Audio576209_track_types);
				expander.order = Playlist.Order.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// If the app was stopped and reloaded by the OS, find out again
			// whether the stored playlist can be expanded
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio576209_track_types, R.array.Audio576209_track_files);
			}

			if (Audio576209_PlaylistManager.isExpanding(this)) {
				// We need to show the progress spinning action in the action bar when we return
				updateRefreshVisibility();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Audio576209.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Display rotation at creation time, kept in rotation; -1 stays when no display is
		// returned.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colors from the toolbar theme.
		applyToolbarTheme(-1);
	}// onCreate

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private int rotation = -1;

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Id 2 is the track-info dialog and id 3 the progress dialog shown while metadata loads;
		// any other id goes to the superclass. OK and cancel on dialog 2 both clear
		// showingTrackInfo, so a later save does not reopen it.
		Dialog dialog;
		switch (id) {
			case 2:
				// Built once per dialog instance; onPrepareDialog fills the texts each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio576209.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Indeterminate spinner for dialog 3. The fetch itself starts in onPrepareDialog,
				// not here.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the task and forgets the pending item. removeDialog discards
				// the cached dialog, so the next showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
        return(dialog);
	}

	private MenuItem refreshMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the menu inflater from the activity
		MenuInflater menuInflater = getMenuInflater();
		// Inflate the menu resource file, filling the menu
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with the share icon whenever the share
		// action is enabled.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			final int SHARE_ACTION = MenuItem.SHOW_AS_ACTION_ALWAYS;
			if (item != null) {
				item.setShowAsAction(SHARE_ACTION);
				if (item != null) {
					item.setShowAsAction(SHARE_ACTION);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Don't show 'share' action in the overflow menu
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Its reference is kept so
		// updateRefreshVisibility can expand its action view; a spinner requested earlier is
		// applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshVisibility();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so each showing reflects the current fields and, for dialog 3,
		// starts a new fetch.
		switch (id) {
			case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    int gone = View.GONE;
                    int visible = View.VISIBLE;
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section below shows or hides its heading, separator and text together.
                    // For example, trackInfoYear "" hides all three year views, while "1999" shows
                    // them with that text.
                    View headingView;
                    View lineView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(visible);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(gone);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(visible);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(gone);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(visible);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(gone);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(visible);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(gone);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(visible);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visible);
                            // The scroll is posted so it runs after layout; a saved
                            // trackInfoScrollY applied before the text is measured would have
                            // nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(gone);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }
                }
                break;
			case 3:
				// Live streams go through MetadataFetchTask, or straight to an empty result when
				// the URI is not new. Asset files go through AssetMetadataTask with a file
				// descriptor, and other files through RemoteMetadataTask; each result ends in
				// showTrackInfo.
				final AudioItem i = pendingTrackItem;
				if (i != null) {
                    if (i.type.isLiveStream()) {
						// A live stream whose URI equals lastBadUri, or whose URI is null, is not
						// fetched. The dialog opens with StreamMetadata.empty(), which
						// showTrackInfo treats as having no metadata.
						if (isNewUri(i.uri)) {
							pendingTrackItem = i;
							infoTask = new MetadataFetchTask(new Audio576209$16(this, i)); // Must do in UI thread
							MetadataFetchTask fetch = (MetadataFetchTask) infoTask;
							fetch.execute(i.uri);
						} else {
							showTrackInfo(i, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = i;
						MetadataTaskCallbacks callbacks = new MetadataTaskCallbacks() {
							@Override
							public void onMetadataRetrieved(StreamMetadata info) {
								showTrackInfo(i, info);
							}
						};

						// Asset names are relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
						// opens "a.mp3".
						if (i.isAsset()) {
							infoTask = new AssetMetadataTask(callbacks);
							AssetMetadataTask task = (AssetMetadataTask) infoTask;
							try {
								AssetManager manager = getAssets();
								String fileName = i.uri;
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}
								AssetFileDescriptor assetDescriptor = manager.openFd(fileName);
								task.execute(assetDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = i.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = getString(R.string.error_getting_details, i.title);
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							infoTask = new RemoteMetadataTask(callbacks);
							RemoteMetadataTask task = (RemoteMetadataTask) infoTask;
							task.execute(i.uri);
						}
					}
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the UI loop.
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
		}
	}

	/**
	 * Called from metadata callbacks, which may run off the UI thread. Fetch state is cleared at
	 * once, and the dialog swap is posted to the handler. The dialog state is rebuilt from the
	 * track item, plus listener statistics when real metadata arrived.
	 */
	void showTrackInfo(final AudioItem i, final StreamMetadata info) {
        infoTask = null;
        pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText;
					// StreamMetadata.empty() is compared by identity, so only that shared instance
					// counts as having no metadata.
					if ((info != null) && (info != StreamMetadata.empty())) {
						String newLine = System.getProperty("line.separator");
						// A song title is placed under the track title after a blank line, for
						// example "Radio X", two line separators, then "Some Song". Without a song
						// title only the track title is shown.
						trackInfoTitle = ((info.getSongTitle().length() > 0)
								? i.title + newLine + newLine + info.getSongTitle()
								: i.title);

                        StringBuilder builder = new StringBuilder();
                        // Any nonzero online value is reported as online, and 0 as offline.
                        builder.append(getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastText = builder.toString();
					} else {
						trackInfoTitle = i.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = i.description;
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);
                    isNewUri(i.uri);
				}
			});
		}
    }

    // New track info opens scrolled to the top, as in showTrackInfo.
    void enableTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Marks the fetch as done, as showTrackInfo does: nothing is pending for dialog 3 any more.
    void prepareTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

	/**
	 * False for a null URI or one equal to lastBadUri. For example, with lastBadUri null any
	 * non-null URI is new.
	 */
	private boolean isNewUri(String uri) {
		return((uri != null) && ! uri.equals(lastBadUri));
	}

	private boolean autoPlayPending;
	private boolean resumingFromConfigChange;

	/**
	 * Stores the first completely visible row, so the list reopens at the same place, together
	 * with the playlist's player state and current track. These go to getPreferences, a file
	 * separate from the mode settings in getPrefs.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = 0;
			// NO_POSITION (an empty list, or no row fully visible) is saved as 0.
			int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisiblePosition != RecyclerView.NO_POSITION) {
				firstVisiblePosition = firstCompletelyVisiblePosition;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Puts the playlist into the list and scrolls back to the saved row, then may start auto-play.
	 * Nothing happens without a RecyclerView.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, which keeps the
		// attached adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio576209));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is the row saved by savePosition; 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both the playlist and the bound service. It starts only when the service
		// is stopped, or paused on a playlist from another source, so a track already playing here
		// is not restarted.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
				// autoPlayTrack is reset to -1 after this check even when nothing was played, so
				// the index is used at most once.
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (! autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Audio576209.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
        // Cancelling the fetch keeps its callback from showing dialogs on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
		// The blink timer is stopped so it no longer toggles the time view.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Cases that leave result false fall through to the superclass handler after the switch.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio576209.this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			// The scroll position is saved first, so refreshList restores it when the expanded
			// playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					// The URI is appended even when no title was found; a space separates it from
					// a title.
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUriShareable()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = listeningText(playlist.getCurrentItem());
				}

				// Empty message, so the accent color label is shared instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColorId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				result = true;
				break;
			default:
		}

		if (! result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the next refreshList scrolls back to this row.
		savePosition();

		resumingFromConfigChange = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the stored shuffle mode: SEQUENTIAL checks off, any
		// other mode checks on.
		MenuItem rootItem = menu.findItem(R.id.shuffle_mode);
		if (rootItem != null) {
			SubMenu subMenu = rootItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// The stored repeat mode picks the checked item; any mode other than ALL_TRACKS and
		// ONE_TRACK checks off.
		rootItem = menu.findItem(R.id.repeat_mode);
		if (rootItem != null) {
			SubMenu subMenu = rootItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem;
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId;
				switch (mode) {
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					default:
						modeId = R.id.repeat_mode_off;
				}
				modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingPosition holds the row position. Request codes 1 to 3 map to the RingtoneManager
		// types, and both fields are reset after any result, granted or denied.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * When the refresh item exists, its action view is expanded now. Otherwise the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu and for the saved state.
	 */
	private void updateRefreshVisibility() {
		boolean needWait = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needWait = false;
		}
		startProgressWhenReady = needWait;
	}

	/**
	 * Collapses the spinner if the item exists and drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) { // if there is one...
			AdManager.refreshAds();

			// Status last reported by the playlist manager; any status other than EXPANDED or
			// SAVED leaves the list unchanged.
			PlaylistManagerStatus status = Audio576209_PlaylistManager.readStatus(this);
			// After a restart, a list already expanded is expanded again and a saved list is
			// reloaded with a max age of one day.
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    /**
     * Asks the playlist manager to load the stored JSON file if it is no older than maxAgeMillis;
     * 0 is passed while track info is shown or being restored. The reply arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.LOAD", null, Audio576209.this, Audio576209_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", "Audio576209_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the flag again.
		resumingFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Builds the name "audio_event" from the lower-cased type.
     */
    private static String eventName() {
        return("Audio".toLowerCase() + "_event");
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys here must match the ones read in onCreate, or the restored state comes back
		// null, false or 0.
		super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise no value is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on each start, so a changed preference takes effect on return.
		streamType = PodcastPreferences.getStreamType(this);

		// Binds once with the START action and player type 0; onServiceConnected completes the
		// bind and sets serviceBound.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev844351.app1016744.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app1016744.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Called before the service connects; with audioService null it shows the idle state, and
		// onServiceConnected refreshes it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding; an expansion saves its
		// result itself.
		if (playlistExpandable) { // if there is one...
			if (! Audio576209_PlaylistManager.isSavingOrExpanding(Audio576209.this)) {
				savePlaylist();
			}
		}

		// Stops the cache scan so its onPostExecute does not update a stopped activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for onServiceConnected, or one whose service disconnected, is
		// unbound as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again. A null seekBar also stops
		// progressUpdater from rescheduling.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the current index and starts the service on that track from the beginning. Before this
	 * call the RecyclerView and its adapter must exist, and the track must map to a row.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
            playlist.setCurrentIndex(track);
		}

		// The adapter, not the playlist, supplies the item; a null item means nothing is played.
		AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
		if (item != null) {
			// Without a service reference nothing starts; autoPlayTrack and onServiceConnected
			// cover that case.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				// Start up the service
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio576209.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", track);

				startService(playIntent);
				titleView = null;
				// After onServiceDisconnected the reference is still held but unbound, so the play
				// intent is used to bind again; otherwise the UI is refreshed at once.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update our playlist reference
		if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}

		// Update the service's playlist
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// When the service shares this playlist or has the same tracks, it is not shuffled a
		// second time; a playlist with other tracks is shuffled on its own.
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service is playing different playlist than our current one,
                // randomize it
                if ((playlist != null) ? ! servicePlaylist.hasSameTracks(playlist) : true) {
                	servicePlaylist.shuffle();
				}
			}
        }

		// Update the UI
        updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode reads the new value right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, the activity's playlist through its field.
	 * REPEAT_MODE in getPrefs makes the choice persist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by whichButton; back or a touch
	 * outside calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitleText(String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    @Override
    public void onCreateRowContextMenu(
            ContextMenu menu,
            int adapterPosition) {
        // An invalid position leaves the menu empty. Every entry uses the action as group id and
        // the row position as item id, which onContextItemSelected splits again.
        if ((playlist != null) && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (showRingtoneOption && isPhoneAvailable()) {
                menu.add(CONTEXTMENU_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXTMENU_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXTMENU_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXTMENU_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		final int NO_ITEM = -1;
		// The item id carries the row position; -1 marks an item not added by this activity.
		final int position = item.getItemId();
		if (position == NO_ITEM) {
			return super.onContextItemSelected(item);
		}

		// Cases that break instead of returning fall to the return true at the end, so the
		// selection counts as handled even when nothing was done.
		switch (item.getGroupId()) {
			case CONTEXTMENU_SHARE:
				if (showShareOption) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = listeningText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColorId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// showDialog(3) shows the progress spinner, and onPrepareDialog starts the fetch for
			// pendingTrackItem.
			case CONTEXTMENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        i.type.isLiveStream();
                        pendingTrackItem = i;
                        showDialog(3);
                    }
                }
                return true;
            case CONTEXTMENU_RINGTONE:
				if (showRingtoneOption) {
					// When system settings may be written, the storage permission is checked next;
					// otherwise the write-settings screen comes first and onActivityResult resumes
					// the chain.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case CONTEXTMENU_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case CONTEXTMENU_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Both entries start the chosen track at once.
			case CONTEXTMENU_PLAY_NOW:
			case CONTEXTMENU_PLAY_LAST:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXTMENU_PLAY:
				// Download the track first and play it when the download is done
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if ((i != null) && i.isDownloadable() && ! i.type.isLiveStream()) {
						// The track is downloaded first; the cache service fires the pending play
						// intent when the download is done. The play intent carries the track
						// index, playlist id, manager prefix, title and a pending load intent for
						// the stored playlist.
						int playRequestCode = IdGenerator.nextId();
						Playlist p = playlist;
						String title = i.title;
						Intent playIntent = new Intent("com.mivorio.dev844351.app1016744.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_ID", p.id);
						}

						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_MANAGER_PREFIX",
								Audio576209_PlaylistManager.getActionPrefix());

						if ((title != null) && ! title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TITLE", title);
						}
						// Distinct request codes from IdGenerator keep the two PendingIntents from
						// matching each other or earlier ones.
						Intent loadIntent = Audio576209_PlaylistManager.createLoadIntent(this, "Audio576209_playlist.json");
						playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
								playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same play intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(i.uri, false, true, playPendingIntent);
							} else {
								Intent addIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								addIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", i.uri);
								addIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY", true);
								addIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(addIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							return(true);
						}
						Toast.makeText(Audio576209.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return(true);
					}
				}
				break;
			case CONTEXTMENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if ((i != null) && i.isDownloadable() && ! i.type.isLiveStream()) {
						// A plain download with AUTOPLAY false when the cache service is not
						// bound.
						if (audioCacheService == null) {
							Intent addIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							addIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", i.uri);
							addIntent.putExtra("com.mivorio.dev844351.app1016744.extra.AUTOPLAY", false);
							startService(addIntent);
						} else {
							audioCacheService.download(i.uri);
						}
						return true;
					}
				}
				break;
			case CONTEXTMENU_CANCEL_DOWNLOAD:
				// Cancelling requires the bound cache service; with none, the case breaks and the
				// selection is still treated as handled.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem i = playlist.getItem(position);
					if (i != null) {
						audioCacheService.cancelDownload(i.uri);
						return true;
					}
				}
				break;
			case CONTEXTMENU_REMOVE_CACHE:
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if (i != null) {
						if (audioCacheService == null) {
							Intent delIntent = new Intent("com.mivorio.dev844351.app1016744.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.mivorio.dev844351.app1016744.extra.FROM_URI", i.uri);
							startService(delIntent);
						} else {
							audioCacheService.deleteCached(i.uri);
						}
						return true;
					}
				}
				break;
			case CONTEXTMENU_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if ((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio576209.this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case CONTEXTMENU_STOP:
				if ((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio576209.this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			// On the current track of the service's playlist the player seeks to 0 and the stored
			// progress is reset; on any other row only the stored progress is reset, and only with
			// a bound cache service. The list is redrawn after either change.
			case CONTEXTMENU_RESTART:
				boolean notify = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						notify = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						notify = true;
					}

					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                            return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// Sets the item as ringtone, notification sound or alarm sound
	private void setRingtoneFromItem(int position, int type) {
		// Needs mounted external storage, a playlist and a valid row. Live streams are rejected
		// for every type, and the ringtone type is rejected without a phone radio. The result
		// comes back as a SetRingtoneService broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
                    // A live stream has no file to set, so a toast names the requested sound type.
                    if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if ( ! isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type.
						Intent setIntent =
								new Intent(Audio576209.this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		final int stringId;
		// Maps only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which are the only types this
		// class passes; any other type throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return(getString(stringId));
	}

	@Override
	protected void onToolbarSwatchReady(
			int color,
			int textColor) {
		// -1 leaves the current bar background; the text colors are reapplied either way.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	// A text color of -1 means: take it from the toolbar theme
	private void applyToolbarTheme(int textColor) {
        // When the theme attribute is missing (resource id 0) and -1 was passed, activeColor keeps
        // its previous value.
        if (textColor == -1) {
            final int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeRes));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
		// The active color is settled first because the theme derives the inactive color from it.
		inactiveColor = activeColor;
		{
			final int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeRes), activeColor);
			}
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator tint them by mode later.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	public void onRowClick(int position) {
		// Negative positions, such as NO_POSITION -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	private ImageButton pauseButton;

	/**
	 * True when the bound service's playlist has the same source as this one, whether or not it is
	 * playing.
	 */
	private boolean isPlayingCurrent() {
		return((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is shown; pause appears only while playing this activity's
		// playlist.
		boolean playing = isPlaying && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private SeekBar seekBar;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * -1 means no auto-play; onCreate reads it from the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;

	// connect to the service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// On connect, the service reference is taken from the binder, the UI and blink state are
		// synced, and the two playlists are reconciled before any pending auto-play runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is assumed to be a ServiceBinder whose serviceRef holds the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Sync the UI with the player
			updatePlaybackUi();

			if ((audioService != null) && isPlayingCurrent()
					&& (audioService.getState() == AudioService.State.Paused)) {
				startBlink();
			}

			// A non-empty service playlist with the same source replaces this one. A non-empty
			// playlist from another source leaves both unchanged. An empty or missing one receives
			// this playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.hasSameSource(servicePlaylist)) {
						// Same playlist is already in use so
						// use the shared instance instead of the potentially
						// older reloaded copy.
						playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
				} else {
                    // The service had no tracks, so this playlist is handed over without resuming
                    // a previous position.
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;

                    audioService.setAutoResume(false);
                }

				// An explicit index wins over autoPlayPending, and both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the held reference lets playTrack notice the lost bind and
			// rebind.
			serviceBound = false;
		}
	};

	// connect to the cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// The cache service reads the shared cache file first, then merges this activity's own
		// file into it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio576209_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cannot cache right now
			pendingCacheItem = null;
		}
	};

	/**
	 * Repeats every 1000 ms while the service plays, and stops rescheduling once playback halts or
	 * seekBar is null. A position of -1 also goes to the seek bar, with "0:00" as time text.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * blinkVisible flips only when the time view exists, so each tick alternates it between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkHandler blinkTimer = new BlinkHandler(
			new Runnable() {
				@Override
				public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = ! blinkVisible;
                    }
				}
			});

	/**
	 * Before Android 6.0 no separate grant is needed, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Stores the pending request, then asks to open the system write-settings screen for this
	 * app's package. onActivityResult resumes the request when the screen returns; declining or
	 * cancelling clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev844351.app1016744"));
								startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Stores the pending request and checks the storage permission. When it is missing, the user
	 * sees an explanation or a direct request, and the answer arrives in
	 * onRequestPermissionsResult under the same code 1 to 3. When it is granted, the sound is set
	 * at once and the pending state is cleared.
	 */
	private void requestRingtonePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio576209.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				// pendingRequestCode is set to -1 in the permission request callback
				// pendingPosition is set to -1 in the permission request callback
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write-settings screen returns no useful result code, so the grant is checked again
		// with canWriteSettings.
		switch (requestCode) {
			case MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Both values are -1 when the request was already cleared, in which case
					// nothing continues.
					if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
						// In order to avoid duplicating a bunch of code to implement the permission request,
						// just reuse the method above.
						requestRingtonePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play starts the playlist's current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// Start up the service
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio576209.this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio576209.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio576209.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the playlist cursor moves and the list is redrawn to show it.
				if (isPlayingCurrent()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio576209.this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio576209.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				Playlist.ShuffleMode current = getShuffleMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode current = getRepeatMode();
				switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
				}
			}
		}
	}

	/**
	 * Enables the seek bar and shows time, title and play/pause only while the bound service plays
	 * this playlist; otherwise it resets the bar to the idle state. The seek bar is looked up
	 * again on each call because onStop drops it.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when there is no title view,
					// no status, or the no_track text.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int totalTime = audioService.getDuration();
					time = (totalTime != -1) ? TimeFormatter.formatTime(totalTime) : "0:00";
					setTotalTimeText(time);
					// Starts the one-second updater; it keeps rescheduling itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist;
				// programmatic setProgress calls pass fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrent()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: a disabled bar at 0, both times "0:00", the no_track title, no
				// blinking and a redrawn list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist travels through the manager's static
	 * shared slot, which must be filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.SAVE", null, Audio576209.this, Audio576209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", "Audio576209_playlist.json");
		Audio576209_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the four resource arrays and save it
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio576209_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio576209/playlist_1016744_844351_576209";
        expander.order = Playlist.Order.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
		// An empty playlist with name, order, modes and owner goes into the shared slot before the
		// service is started.
		Audio576209_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILES_RES_ID", R.array.Audio576209_track_files);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio576209_track_titles);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio576209_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio576209_track_types);
        intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.FILENAME", "Audio576209_playlist.json");
		intent.putExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshVisibility();
    }

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneAvailable() {
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			result = (telMgr.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
		}
		return(result);
	}

	// Hands the newly loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service or the new playlist is missing. A service playlist from
		// another source that differs from ours also leaves the service untouched. Otherwise the
		// new playlist takes over the service's current track and state.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Must precede isEqualTo.
				Playlist.prepareComparison();
				if (! servicePlaylist.isEqualTo(playlist)) {
					// Is this playlist a restoration of the playlist being played?
					if (! servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					// If the service playlist's current index no longer points at the service's
					// item, the item is looked up in the new playlist, first as an item and then
					// by URI. For example, the service on "b.mp3" at index 4 with "b.mp3" at index
					// 2 of the new playlist gives index 2.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if ((serviceIndex == -1)
							|| ! AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new playlist copies the service's play state so the rows show it.
				newPlaylist.state = audioService.getState();
			}
			// Runs even when the service had no playlist, so the service always ends up holding
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	// Task that updates the cache status of each row
    final class CacheSyncTask extends AsyncTask {

        /**
         * Outer activity whose playlist and services the scan reads; it must be set before
         * execute.
         */
        Audio576209 activity;

        /**
         * Scans every row on a background thread and reconciles its cache entry with the file
         * system and the connectivity rules. The result is a Boolean that is true when any entry
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so false
            // is returned.
            if ((playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return new Boolean(changed);
            }

            // Connectivity is read once per scan, so all rows see the same answer.
            boolean cacheUsable = ConnectivityUtils.canUseCache();
            boolean downloadAllowed = ConnectivityUtils.canDownload();
            if (activity.audioService != null) {

                boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                // With the service on another playlist, an empty item stands for the current track
                // so no row matches it.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameTrack(currentItem);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // A shared entry stays shared only while the cache may be used, and only
                        // when its cached file still exists.
                        if (cacheItem.cached) { // if item is already shared and in list
                            boolean shared = false;
                            if (cacheUsable) {
								if (activity.audioCacheService != null) {
									if ((cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										File cacheFile = new File(
												activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											shared = true;
										}
									}
								}
                            }

                            if (! shared) {
                                activity.audioCacheService.setDownloaded(uri, false); // unshare it
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean localCache = false;

                            if (cacheUsable) {
								if (activity.audioCacheService != null) {
									if ((cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										File cacheFile = new File(
												activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											localCache = true;
										}
									}
								}
                            }
                            // A downloaded entry becomes shared when its file exists and the cache may
                            // be used. Otherwise its status is reset to NONE.
                            if (localCache) {
                                activity.audioCacheService.setDownloaded(uri, true); // share it
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE); // reset it
                            }
                            changed = true;
                        }

                        CacheItem.Status status = cacheItem.status;
                        // When downloads are allowed, queued entries start downloading. A playing or
                        // streaming mark on any row other than the current track is changed to
                        // stopped.
                        if (downloadAllowed && (status == CacheItem.Status.QUEUED)) {
                            if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ! (samePlaylist && isCurrentTrack)) {
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's status follows the player, STREAMING or PLAYING while it
                    // plays and PAUSED while paused, even when the cache had no entry for it.
                    if (samePlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            CacheItem.Status status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                            activity.audioCacheService.setStatus(uri, status);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // no audio service, but playlist and cache services exist
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) { // if item is already shared and in list
                            boolean shared = false;
                            if (cacheUsable) {
								if (activity.audioCacheService != null) {
									if ((cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										File cacheFile = new File(
												activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											shared = true;
										}
									}
								}
                            }

                            if (! shared) {
                                activity.audioCacheService.setDownloaded(uri, false); // unshare it
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean localCache = false;

                            if (cacheUsable) {
								if (activity.audioCacheService != null) {
									if ((cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										File cacheFile = new File(
												activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists()) {
											localCache = true;
										}
									}
								}
                            }
                            if (localCache) {
                                activity.audioCacheService.setDownloaded(uri, true); // share it
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE); // reset it
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when some entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and
	 * duration "3:05" give "Song (A, 3:05)", followed by a space and the URI when shareable. With
	 * no title, the URI alone is used; the result is wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String duration = item.duration;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDuration = (duration != null) && (duration.length() > 0);
				// The parentheses appear only when at least one of artist, album or duration is
				// present; the present ones are joined with ", ".
				if (hasArtist || hasAlbum || hasDuration) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
							if (hasDuration) {
								itemTitle += ", " + duration;
							}
						} else if (hasDuration) {
							itemTitle += ", " + duration;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasDuration) {
							itemTitle += ", " + duration;
						}
					} else if (hasDuration) {
						itemTitle += duration;
					}
					itemTitle += ")";
				}
				if (item.isUriShareable()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				message = itemTitle;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					message = item.uri;
				}
			}
		}
		return(getString(R.string.listening_to, message));
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the list position kept in
	 * getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev844351.app1016744.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
	 * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Broadcast receiver for AudioCacheService
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies player broadcasts to the UI, but only while the service plays this activity's
	 * playlist; broadcasts about any other playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Broadcast receiver for AudioService
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Check if this is playing our current playlist
			if (! isPlayingCurrent()) {
				// If not, we're not updating the UI
				return;
			}

			if ("com.mivorio.dev844351.app1016744.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.STATE");
				intent.getIntExtra("com.mivorio.dev844351.app1016744.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.State constant for valueOf to succeed.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					// Stopped resets position and time; a real title is blanked while the no_track
					// text stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// Preparing shows the new title with the pause button and resets the time
					// before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
				}

				// Every state change redraws the list so row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev844351.app1016744.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The service is playing a seekable stream and told us the new time
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev844351.app1016744.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.formatTime(newPosition));
				}
			} else if ("com.mivorio.dev844351.app1016744.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. While the service is stopped and a real title
				// is shown, the new title is blanked instead: for example, stopped with "Song"
				// showing gives "".
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else if (!((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) || ((statusText == null) || statusText.equals(getString(R.string.no_track)))) {
					// OK
				} else {
					// not replacing status of currently stopped track
					newTitle = "";
				}
				setTrackTitleText(newTitle);
			} else if ("com.mivorio.dev844351.app1016744.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev844351.app1016744.broadcast.ERROR".equals(intentAction)) {
				// Playback errors appear in the title line; a null message changes nothing.
				String error = intent.getStringExtra("com.mivorio.dev844351.app1016744.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev844351.app1016744.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev844351.app1016744.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Receives playlist manager results: loaded and expanded lists replace the current one, a list
	 * that could not be loaded starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old playlist; a service without a playlist counts as current.
				boolean isCurrentPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes from the manager's static slot and takes the modes stored
				// in preferences, not the ones saved with it.
				Playlist loadedPlaylist = Audio576209_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again through the same shared slot.
					savePlaylist();

					// Only when the service was on the old list is it given the new one.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingCurrent()
							&& (audioService.getState() == AudioService.State.Paused)) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No stored list was usable, so it is built again from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same steps as PLAYLIST_LOADED without the extra save, since the expansion saves
				// its own result.
				boolean isCurrentPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio576209_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner is hidden even when no expanded list came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev844351.app1016744.Audio576209.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR_EXPANDING acts, by hiding the spinner; loading and saving errors are
				// ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev844351.app1016744.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// The playlist could not be expanded right now.
							hideRefreshAction();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable with the active tint; every other mode shows the shuffle
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS the repeat icon with the
	 * active tint, and OFF or any other mode the repeat icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

}
