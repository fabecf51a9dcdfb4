package com.mivorio.dev844351.app1016744;

import android.widget.Toast;

final class Audio576209$19
  implements Runnable
{
  final Audio576209 audio;

  Audio576209$19(Audio576209 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
