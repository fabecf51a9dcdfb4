/*
 * Opens the track-info display for an AudioItem using only its title and description, blanking
 * artist, album, year and Shoutcast, after closing dialog 3.
 */
package com.mivorio.dev844351.app1016744;

final
class Audio576240$18
implements Runnable {

    final AudioItem item;
    final Audio576240 audio;

    Audio576240$18(
        Audio576240 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(
            3);

        audio.showAdInsterstitial();
        // Unlike the listener path, prepareTrackInfo runs here before the fields are filled.
        audio.prepareTrackInfo();

        audio.trackInfoTitle =
            item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =
            item.description;
        audio.enableTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(
            2);
    }

}
