package com.mivorio.dev844351.app1016744;

/**
 * Forwards one item's metadata results to the activity.
 */
final class Audio576207$16 implements MetadataFetchTask.ResultListener {
   final AudioItem val$item;
   final Audio576207 this$0;

   Audio576207$16(Audio576207 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.this$0.showTrackInfo(this.val$item, metadata);
   }

   @Override
   public final void onError(String path, int code) {
      // Only codes -3 and -1 record the path as failed; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.failedPath = path;
      }

   }
}
