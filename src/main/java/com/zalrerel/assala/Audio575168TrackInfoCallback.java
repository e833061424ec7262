package com.zalrerel.assala;

final class Audio575168TrackInfoCallback implements HtmlFetchTask.Listener
{
	Audio575168 audio;
	AudioItem item;

	Audio575168TrackInfoCallback(Audio575168 main, AudioItem track)
	{
		this.audio = main;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(StreamStatus status)
	{
		audio.showTrackInfo(this.item, status);
	}

	@Override
	public final void onTrackError(String html, int errCode)
	{
		switch (errCode)
		{
			// Codes -3 and -1 share this branch and keep the HTML; other codes are ignored.
			case -3:
			case -1:
				audio.lastBadHtml = html;
		}
	}

}
