package com.mivorio.dev844351.app1016744;

import android.widget.Toast;

final class Audio576216$19
  implements Runnable
{
  final Audio576216 activity;

  Audio576216$19(Audio576216 paramAudio576216)
  {
    this.activity = paramAudio576216;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
