/*
 * Forwards a fetched stream status for one audio item to the owning Audio575161, which shows that
 * item's track info.
 */
package com.zalrerel.assala;

final class Audio575161$16 implements HtmlFetchTask.Listener {
  final Audio575161 owner;
  
  final AudioItem item;
  
  Audio575161$16(Audio575161 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onStatusReceived(StreamStatus status) { this.owner.showTrackInfo(this.item, status); }
  
  @Override
  public final void onError(String detail, int errorCode) {
    // Only error codes -3 and -1 store the detail in lastFailedUrl; any other code is ignored.
    if (errorCode == -3 || errorCode == -1)
      this.owner.lastFailedUrl = detail; 
  }
}
