/*
 * Performs the same dialog and ad steps as the track-info listener, but with no fetched data.
 * Title and description come from the item and the other fields are emptied; here prepareTrackInfo
 * runs before the fields are set.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576207$18 implements Runnable {
   final AudioItem item;
   final Audio576207 audio;

   Audio576207$18(Audio576207 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.showAdInsterstitial();
      this.audio.prepareTrackInfo();
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      this.audio.enableTrackInfo();
      this.audio.trackInfoShown = true;
      this.audio.showDialog(2);
   }
}
