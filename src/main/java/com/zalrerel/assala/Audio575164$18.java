/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
package com.zalrerel.assala;

final class Audio575164$18 implements Runnable
{
  final Audio575164 outer;
  final AudioItem item;
  
  Audio575164$18(Audio575164 audio575164, AudioItem paramAudioItem)
  {
    this.outer = audio575164;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio575164.access$5300(this.outer);
    // Unlike the TrackInfo listener, this calls access$5500 before the fields are filled rather
    // than after.
    Audio575164.access$5500(this.outer);
    this.outer.trackTitle = item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Audio575164.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
