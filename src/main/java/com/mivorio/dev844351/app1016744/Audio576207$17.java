/*
 * Receives fetched track info for an item and fills the activity's info fields, leaving artist,
 * album and genre empty when the result is null. It removes dialog 3, calls showAdInsterstitial,
 * marks the info as shown, runs prepareTrackInfo after the fields are set, and then shows dialog
 * 2.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576207$17 implements TrackInfoListener {
   final AudioItem item;
   final Audio576207 audio;

   Audio576207$17(Audio576207 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.showAdInsterstitial();
      this.audio.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.infoArtist = trackInfo.artist;
         this.audio.infoAlbum = trackInfo.album;
         this.audio.infoGenre = trackInfo.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      this.audio.enableTrackInfo();
      this.audio.trackInfoShown = true;
      this.audio.prepareTrackInfo();
      this.audio.showDialog(2);
   }
}
