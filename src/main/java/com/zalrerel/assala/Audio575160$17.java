/*
 * Receives track info for one AudioItem and opens the track-info dialog. It removes dialog 3,
 * fills the activity's trackInfo fields from the item and the result, sets trackInfoShowing and
 * shows dialog 2.
 */
package com.zalrerel.assala;

final class Audio575160$17 implements TrackInfoListener {
  final Audio575160 this$0;
  final AudioItem item;
  
  Audio575160$17(Audio575160 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }
  @Override
public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Audio575160.access$5300(this$0);
    this$0.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    Audio575160.access$5100(this$0);
    this$0.trackInfoShowing = true;
    Audio575160.access$5500(this$0);
    this$0.showDialog(2);
  }
}
