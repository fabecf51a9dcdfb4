package com.mivorio.dev844351.app1016744;

/**
 * Screen 576216. Only its track-info callbacks ($16..$19) exist, so it holds just the fields they
 * write; TrackInfoScreen does the rest (dialogs 2 and 3, showTrackInfo and the named steps).
 */
public class Audio576216 extends TrackInfoScreen {

    /** The last stream URI that returned an unusable page ($16, BAD_PAGE or BAD_NUMBERS). */
    volatile String lastBadUri;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    @Override
    String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription};
    }

    @Override
    void setTrackInfo(String... info) {
        trackInfoTitle = info[0];
        trackInfoArtist = info[1];
        trackInfoAlbum = info[2];
        trackInfoYear = info[3];
        trackInfoShoutcast = info[4];
        trackInfoDescription = info[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }
}
