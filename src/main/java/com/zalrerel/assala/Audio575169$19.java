/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575169$19 implements Runnable {
    final Audio575169 outer;

    Audio575169$19(Audio575169 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
