package com.mivorio.dev844351.app1016744;

import android.widget.Toast;

final class Audio576207$19 implements Runnable {
   final Audio576207 this$0;

   Audio576207$19(Audio576207 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
