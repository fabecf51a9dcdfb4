package com.mivorio.dev844351.app1016744;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Screen 576207. Only its track-info callbacks ($16..$19) exist, so it holds just what they use:
 * the track-info fields, the four named steps, and dialogs 2 (track info) and 3 (progress).
 */
public class Audio576207 extends MivorioActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View infoDialogView;
    private int infoScrollY;

    /** The last stream URI that returned an unusable page ($16, codes -3 and -1). */
    volatile String failedPath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    @Override
    protected void setContentView() {
        // No playlist on this screen: a plain container is its content.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // Track info
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // This screen's 4th section holds the genre, not the year; the 5th (comment) holds
            // only stream statistics, so its "Stream" heading stays.
            ((TextView) infoDialogView.findViewById(R.id.year_heading)).setText(R.string.genre);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShown = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShown = false;
                        }
                    }).create();
        case 3: // Getting track info
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            return pd;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoShown && infoDialogView != null) {
            TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
            title.setText(infoTitle != null && infoTitle.length() > 0
                    ? infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    infoDescription);
            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the dialog has laid out its content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        }
    }

    // Heading, line and text of one section are shown only when its value is non-empty.
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoDialogView.findViewById(headingId).setVisibility(visibility);
        infoDialogView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) infoDialogView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", failedPath);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && infoDialogView != null) {
            infoScrollY = infoDialogView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super, which recreates and prepares a dialog 2 that was showing.
        failedPath = savedInstanceState.getString("LastBad7Html");
        trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
        infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        infoTitle = savedInstanceState.getString("TrackInfoTitle");
        infoArtist = savedInstanceState.getString("TrackInfoArtist");
        infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        infoGenre = savedInstanceState.getString("TrackInfoGenre");
        infoComment = savedInstanceState.getString("TrackInfoComment");
        infoDescription = savedInstanceState.getString("TrackInfoDescription");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows a track's info from a metadata result; StreamMetadata.empty() (identity) means no
     * stream details. May be called from any thread: the dialog swap is posted.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                prepareTrackInfo();
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    // Example: title "Radio" with song "Song" gives "Radio", a blank line, "Song".
                    infoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + "\n\n" + metadata.getSongTitle() : item.title;
                    infoComment = getString(metadata.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + "\n" + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + "\n" + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + "\n" + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + "\n" + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    infoTitle = item.title;
                    infoComment = "";
                }
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = item.description;
                enableTrackInfo();
                trackInfoShown = true;
                showDialog(2);
            }
        });
    }

    void showAdInsterstitial() {
        AdManager.showInterstitial(this);
    }

    // New track info opens scrolled to the top.
    void enableTrackInfo() {
        infoScrollY = 0;
    }

    // The screens clear their pending metadata fetch here; this screen starts no fetch of its own
    // (it has no playlist), so nothing is pending.
    void prepareTrackInfo() {
    }
}
