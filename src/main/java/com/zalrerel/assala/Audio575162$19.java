/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575162$19 implements Runnable {
  final Audio575162 owner;
  
  Audio575162$19(Audio575162 activity) {
    this.owner = activity;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
