package com.mivorio.dev844351.app1016744;

/**
 * Screen 576215. Only its track-info callbacks ($16..$19) exist, so it holds just the fields they
 * write; TrackInfoScreen does the rest (dialogs 2 and 3, showTrackInfo and the named steps).
 */
public class Audio576215 extends TrackInfoScreen {

    /** The last stream URI that returned an unusable page ($16, BAD_PAGE or BAD_NUMBERS). */
    volatile String lastBadUri;
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingInfo;

    @Override
    String[] getTrackInfo() {
        return new String[] {itemTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
    }

    @Override
    void setTrackInfo(String... info) {
        itemTitle = info[0];
        infoArtist = info[1];
        infoAlbum = info[2];
        infoYear = info[3];
        infoShoutcast = info[4];
        infoDescription = info[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingInfo = showing;
    }
}
