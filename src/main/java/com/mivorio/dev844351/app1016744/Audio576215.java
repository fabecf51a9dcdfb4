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
 * Screen 576215. Only its track-info callbacks ($16..$19) exist, so it holds just what they use:
 * the track-info fields, the four named steps, and dialogs 2 (track info) and 3 (progress).
 */
public class Audio576215 extends MivorioActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View infoDialogView;
    private int infoScrollY;

    /** The last stream URI that returned an unusable page ($16, codes -3 and -1). */
    volatile String lastErrorHtml;
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingInfo;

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
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingInfo = false;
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
        if (id == 2 && showingInfo && infoDialogView != null) {
            TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
            title.setText(itemTitle != null && itemTitle.length() > 0
                    ? itemTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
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
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && infoDialogView != null) {
            infoScrollY = infoDialogView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", itemTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super, which recreates and prepares a dialog 2 that was showing.
        lastErrorHtml = savedInstanceState.getString("LastBad7Html");
        showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        itemTitle = savedInstanceState.getString("TrackInfoTitle");
        infoArtist = savedInstanceState.getString("TrackInfoArtist");
        infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        infoYear = savedInstanceState.getString("TrackInfoYear");
        infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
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
                    itemTitle = metadata.getSongTitle().length() > 0
                            ? item.title + "\n\n" + metadata.getSongTitle() : item.title;
                    infoShoutcast = getString(metadata.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + "\n" + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + "\n" + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + "\n" + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + "\n" + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    itemTitle = item.title;
                    infoShoutcast = "";
                }
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                enableTrackInfo();
                showingInfo = true;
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
