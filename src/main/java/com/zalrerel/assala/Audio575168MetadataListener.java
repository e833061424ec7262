/*
 * Takes tag data for one AudioItem from TrackInfoTask and copies the title, artist, album and year
 * into the Audio575168's track-info fields. When no data arrives, those fields are left empty. It
 * then refreshes the views, removes dialog 3 and opens dialog 2.
 */
package com.zalrerel.assala;

final class Audio575168MetadataListener implements TrackInfoTask.Listener
{
	Audio575168 audio;
	AudioItem item;

	Audio575168MetadataListener(Audio575168 main, AudioItem track)
	{
		this.audio = main;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.updatePlaybackUi();
		// The title from the tags, or the item's when they have none.
		this.audio.trackInfoTitle = (trackInfo != null && trackInfo.title.length() > 0) ? trackInfo.title : item.title;
		if (null != trackInfo)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the description always comes from the item,
		// whatever the tags hold.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.refreshPlaylistView();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
