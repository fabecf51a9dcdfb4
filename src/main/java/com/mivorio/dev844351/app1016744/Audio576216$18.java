package com.mivorio.dev844351.app1016744;

final class Audio576216$18
  implements Runnable
{
  final Audio576216 activity;
  final AudioItem item;

  Audio576216$18(Audio576216 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as the TrackInfo callback with artist, album, year and shoutcast
    // always empty. Here prepareTrackInfo runs before the fields are set.
    this.activity.removeDialog(3);
    this.activity.showAdInsterstitial();
    this.activity.prepareTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.enableTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
