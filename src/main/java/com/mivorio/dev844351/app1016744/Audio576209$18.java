package com.mivorio.dev844351.app1016744;

final class Audio576209$18
  implements Runnable
{
  final Audio576209 audio;
  final AudioItem item;

  Audio576209$18(Audio576209 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast
    // are blanked so earlier values do not remain.
    this.audio.removeDialog(3);
    Audio576209.access$5300(this.audio);
    Audio576209.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio576209.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
