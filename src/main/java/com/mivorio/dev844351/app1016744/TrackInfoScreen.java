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
 * Base of the screens of which only the track-info callbacks ($16..$19) exist (Audio576207,
 * Audio576215, Audio576216). It holds what those callbacks call and open: showTrackInfo, the three
 * named steps, and dialogs 2 (track info) and 3 (progress), kept across a restart. The fields the
 * callbacks write stay in each subclass under that screen's own names; the subclass hands them
 * over through the abstract methods below.
 */
abstract class TrackInfoScreen extends MivorioActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    View infoDialogView;
    private int infoScrollY;

    /**
     * The screen's track-info values in dialog order: title, artist, album, 4th section (year),
     * 5th section (shoutcast), description.
     */
    abstract String[] getTrackInfo();

    /** Sets the values of getTrackInfo(), in its order. */
    abstract void setTrackInfo(String... info);

    abstract boolean isShowingTrackInfo();

    abstract void setShowingTrackInfo(boolean showing);

    /** The saved-state keys of the getTrackInfo() values, in its order. */
    String[] getTrackInfoKeys() {
        return new String[] {"TrackInfoTitle", "TrackInfoArtist", "TrackInfoAlbum", "TrackInfoYear",
                "TrackInfoShoutcast", "TrackInfoDescription"};
    }

    @Override
    protected void setContentView() {
        // No playlist on these screens: a plain container is their content.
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
                            setShowingTrackInfo(false);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setShowingTrackInfo(false);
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
        if (id == 2 && isShowingTrackInfo() && infoDialogView != null) {
            String[] info = getTrackInfo();
            TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
            title.setText(info[0] != null && info[0].length() > 0
                    ? info[0] : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, info[3]);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, info[5]);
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
        outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo());
        if (isShowingTrackInfo() && infoDialogView != null) {
            infoScrollY = infoDialogView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        String[] keys = getTrackInfoKeys();
        String[] info = getTrackInfo();
        for (int i = 0; i < keys.length; i++) {
            outState.putString(keys[i], info[i]);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super, which recreates and prepares a dialog 2 that was showing.
        setShowingTrackInfo(savedInstanceState.getBoolean("ShowingTrackInfo"));
        infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        String[] keys = getTrackInfoKeys();
        String[] info = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            info[i] = savedInstanceState.getString(keys[i]);
        }
        setTrackInfo(info);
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
                String title = item.title;
                String shoutcast = "";
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    // Example: title "Radio" with song "Song" gives "Radio", a blank line, "Song".
                    if (metadata.getSongTitle().length() > 0) {
                        title = item.title + "\n\n" + metadata.getSongTitle();
                    }
                    shoutcast = getString(metadata.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + "\n" + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + "\n" + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + "\n" + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + "\n" + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                setTrackInfo(title, "", "", "", shoutcast, item.description);
                enableTrackInfo();
                setShowingTrackInfo(true);
                showDialog(2);
            }
        });
    }

    // New track info opens scrolled to the top.
    void enableTrackInfo() {
        infoScrollY = 0;
    }

    // The screens clear their pending metadata fetch here; these screens start no fetch of their
    // own (they have no playlist), so nothing is pending.
    void prepareTrackInfo() {
    }
}
