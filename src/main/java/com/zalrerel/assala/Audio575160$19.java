/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575160$19 implements Runnable {
  Audio575160$19(Audio575160 this$0) {
    this.this$0 = this$0;
  }
  final Audio575160 this$0;
  @Override
public final void run() {
    this$0.removeDialog(3);
    Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
    toast.show();
  }
}
