/*
 * Fallback that opens dialog 2 for one audio item showing only its title and description, after
 * closing dialog 3 and stopping both animations.
 */
package com.zalrerel.assala;

final class Audio575161$18 implements Runnable {
  final Audio575161 owner;
  
  final AudioItem item;
  
  Audio575161$18(Audio575161 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopTitleBlink();
    this.owner.stopRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    // Blanked so the dialog never shows values left over from a previously shown track.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
