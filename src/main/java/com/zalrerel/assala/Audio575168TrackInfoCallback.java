/*
 * Passes a stream status for its AudioItem on to showTrackInfo and keeps the HTML of some failed
 * lookups.
 */
package com.zalrerel.assala;

final class Audio575168TrackInfoCallback implements StreamStatusTask.Listener
{
	Audio575168 audio;
	AudioItem item;

	Audio575168TrackInfoCallback(Audio575168 main, AudioItem track)
	{
		this.audio = main;
		this.item = track;
	}

	@Override
	public final void onStreamStatus(StreamStatus status)
	{
		audio.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		switch (errCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
		}
	}

}
