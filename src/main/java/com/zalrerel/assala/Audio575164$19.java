/*
 * Removes dialog 3 when track info cannot be obtained, then shows the unable-to-get-track-info
 * message as a long toast.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575164$19 implements Runnable
{
  final Audio575164 outer;
  
  Audio575164$19(Audio575164 audio575164)
  {
    this.outer = audio575164;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
