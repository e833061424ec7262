/*
 * Fallback that opens dialog 2 for one audio item showing only its title and description, after
 * closing dialog 3 and starting the refresh animation.
 */
package com.zalrerel.assala;

final class Audio575162$18 implements Runnable {
  final Audio575162 owner;
  
  final AudioItem item;
  
  Audio575162$18(Audio575162 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopBlink();
    this.owner.startRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    // Blanked so the dialog never shows values left over from a previously shown track.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
