/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575170$19 implements Runnable {
    final Audio575170 activity;

    Audio575170$19(Audio575170 audio575170) {
        this.activity = audio575170;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
