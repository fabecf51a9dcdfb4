package com.mivorio.dev844351.app1016744;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio576207$17 implements TrackInfoListener {
   final AudioItem val$item;
   final Audio576207 this$0;

   Audio576207$17(Audio576207 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.showAdInsterstitial();
      this.this$0.infoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoGenre = trackInfo.genre;
      } else {
         // With no track info, these are cleared so values from an earlier track are not shown.
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      // The comment is always blank, and the description always comes from the item, not the track
      // info.
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.enableTrackInfo();
      this.this$0.trackInfoShown = true;
      this.this$0.prepareTrackInfo();
      this.this$0.showDialog(2);
   }
}
