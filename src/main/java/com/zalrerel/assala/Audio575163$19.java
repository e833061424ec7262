/*
 * A runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575163$19 implements Runnable {
    final Audio575163 owner;
    Audio575163$19(Audio575163 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
