/*
 * Receives a track-info result for one AudioItem and copies it into the Audio576240 fields, with
 * the item's own title and description and a blank Shoutcast field, then closes dialog 3 and opens
 * dialog 2.
 */
package com.mivorio.dev844351.app1016744;

final
class Audio576240$17
implements TrackInfoListener {

    final AudioItem item;
    final Audio576240 audio;

    Audio576240$17(
        Audio576240 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
        TrackInfo trackInfo)
    {
        audio.removeDialog(
            3);

        audio.showAdInsterstitial();

        audio.trackInfoTitle =
            item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (trackInfo != null) {
            audio.trackInfoArtist =
                trackInfo.artist;
            audio.trackInfoAlbum =
                trackInfo.album;
            audio.trackInfoYear =
                trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =
            item.description;
        audio.enableTrackInfo();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(
            2);
    }

}
