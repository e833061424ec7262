/*
 * Forwards a fetched stream status for one audio item to the owning Audio575162, which shows that
 * item's track info.
 */
package com.zalrerel.assala;

final class Audio575162$16 implements HtmlFetchTask.Listener {
  final Audio575162 owner;
  
  final AudioItem item;
  
  Audio575162$16(Audio575162 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onStatusReceived(StreamStatus status) { this.owner.showTrackInfo(this.item, status); }
  
  @Override
  public final void onError(String detail, int errorCode) {
    // Only error codes -3 and -1 store the detail in lastBadHtml; any other code is ignored.
    if (errorCode == -3 || errorCode == -1)
      this.owner.lastBadHtml = detail; 
  }
}
