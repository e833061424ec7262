/*
 * Runnable that shows dialog 2 for an AudioItem using only the item's own title and description,
 * after updating the now-playing panel and status.
 */
package com.zalrerel.assala;

final class Audio575168ShowInfoTask implements Runnable
{
	Audio575168 audio;
	AudioItem item;

	Audio575168ShowInfoTask(Audio575168 main, AudioItem track)
	{
		this.audio = main;
		this.item = track;
	}

	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.configureNowPlayingPanel();
		this.audio.clearConsistentStatus();
		// No tag lookup happens here, so every tag field is blanked rather than filled.
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.playOrStop();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
