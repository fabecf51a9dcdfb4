/*
 * Callback for track info that removes dialog 3, shows an interstitial, and copies the item's
 * title and description plus the artist, album and year into the activity's track-info fields
 * before showing dialog 2.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576216$17
  implements TrackInfoListener
{
  final Audio576216 activity;
  final AudioItem item;

  Audio576216$17(Audio576216 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.showAdInsterstitial();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo still shows the dialog, with blank artist, album and year rather than
      // null fields.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text is cleared on both paths.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.enableTrackInfo();
    this.activity.showingTrackInfo = true;
    // Runs only after every field above is set, so it sees the new values.
    this.activity.prepareTrackInfo();
    this.activity.showDialog(2);
  }
}
