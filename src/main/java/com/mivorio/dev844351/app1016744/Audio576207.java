package com.mivorio.dev844351.app1016744;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Screen 576207. Only its track-info callbacks ($16..$19) exist, so it holds just the fields they
 * write; TrackInfoScreen does the rest (dialogs 2 and 3, showTrackInfo and the named steps).
 */
public class Audio576207 extends TrackInfoScreen {

    /** The last stream URI that returned an unusable page ($16, BAD_PAGE or BAD_NUMBERS). */
    volatile String lastBadUri;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfo(String... info) {
        infoTitle = info[0];
        infoArtist = info[1];
        infoAlbum = info[2];
        infoGenre = info[3];
        infoComment = info[4];
        infoDescription = info[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoShown = showing;
    }

    // This screen's 4th section holds the genre, not the year, and its 5th the comment; they are
    // saved under those names.
    @Override
    String[] getTrackInfoKeys() {
        return new String[] {"TrackInfoTitle", "TrackInfoArtist", "TrackInfoAlbum", "TrackInfoGenre",
                "TrackInfoComment", "TrackInfoDescription"};
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            // The genre section is headed "Genre". The comment holds only stream statistics, so
            // its "Stream" heading stays.
            ((TextView) infoDialogView.findViewById(R.id.year_heading)).setText(R.string.genre);
        }
        return dialog;
    }
}
