/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev844351.app1016744;

import android.widget.Toast;

final class Audio576216$19
  implements Runnable
{
  final Audio576216 activity;

  Audio576216$19(Audio576216 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
