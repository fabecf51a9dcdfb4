/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev844351.app1016744;

import android.widget.Toast;

final
class Audio576240$19
implements Runnable {

    final Audio576240 audio;

    Audio576240$19(
        Audio576240 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(
            3);

        // The activity itself is the toast's Context.
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
