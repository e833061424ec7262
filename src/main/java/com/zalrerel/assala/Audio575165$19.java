/*
 * Removes dialog 3 on the audio object and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575165$19 implements Runnable {
    final /* synthetic */ Audio575165 audio;

    Audio575165$19(Audio575165 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
