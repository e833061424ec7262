/*
 * Fills the outer screen's track fields from a TrackInfo lookup for one AudioItem, then shows
 * dialog 2 with them.
 */
package com.zalrerel.assala;

final class Audio575164$17 implements TrackInfoListener
{
  final Audio575164 outer;
  final AudioItem item;
  
  Audio575164$17(Audio575164 audio575164, AudioItem paramAudioItem)
  {
    this.outer = audio575164;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first, before any field changes and before dialog 2 opens.
    this.outer.removeDialog(3);
    Audio575164.access$5300(this.outer);
    this.outer.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackArtist = paramTrackInfo.artist;
      this.outer.trackAlbum = paramTrackInfo.album;
      this.outer.trackYear = paramTrackInfo.year;
    }
    else
    {
      // A null TrackInfo blanks artist, album and year, so values from an earlier track do not
      // carry over.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Audio575164.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio575164.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
