/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could not
 * be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575167$19
  implements Runnable
{
  final Audio575167 owner;

  Audio575167$19(Audio575167 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
