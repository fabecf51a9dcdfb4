package com.mivorio.dev844351.app1016744;

/**
 * Forwards one item's metadata results to the activity.
 */
final class Audio576207$16 implements MetadataFetchTask.ResultListener {
   final AudioItem item;
   final Audio576207 audio;

   Audio576207$16(Audio576207 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String streamUri, int code) {
      // Only a bad page records the stream as failed; other codes are ignored.
      if(code == MetadataFetchTask.BAD_NUMBERS || code == MetadataFetchTask.BAD_PAGE) {
         this.audio.lastBadUri = streamUri;
      }

   }
}
