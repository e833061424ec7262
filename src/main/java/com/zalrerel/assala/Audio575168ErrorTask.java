/*
 * Runnable that removes dialog 3 from the given Audio575168, then shows a long toast saying track
 * info could not be fetched.
 */
package com.zalrerel.assala;

import android.widget.Toast;

final class Audio575168ErrorTask implements Runnable
{
	Audio575168 audio;

	Audio575168ErrorTask(Audio575168 main)
	{
		this.audio = main;
	}

	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
