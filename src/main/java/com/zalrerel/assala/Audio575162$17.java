/*
 * Receives track info for one audio item, copies it into the owner's track-info fields, starts the
 * refresh animation, and swaps dialog 3 for dialog 2.
 */
package com.zalrerel.assala;

final class Audio575162$17 implements TrackInfoListener {
  final Audio575162 owner;
  
  final AudioItem item;
  
  Audio575162$17(Audio575162 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.stopBlink();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so no values from
    // an earlier track remain.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    // Shoutcast is always cleared; title and description come from the item.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.startRefreshAnimation();
    this.owner.showDialog(2);
  }
}
