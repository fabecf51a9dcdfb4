package com.mivorio.dev844351.app1016744;

/**
 * Shows the info dialog using only the item's title and description. The other fields are blanked
 * so stale values from a previous track never appear.
 */
final class Audio576207$18 implements Runnable {
   final AudioItem val$item;
   final Audio576207 this$0;

   Audio576207$18(Audio576207 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.showAdInsterstitial();
      this.this$0.prepareTrackInfo();
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.enableTrackInfo();
      this.this$0.trackInfoShown = true;
      this.this$0.showDialog(2);
   }
}
