/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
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
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
