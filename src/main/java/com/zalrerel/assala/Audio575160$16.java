/*
 * Callback for one AudioItem's page fetch that passes each status update to the owning activity
 * together with that item. On selected error codes it stores the returned HTML in the activity's
 * lastBadHtml, replacing any earlier value.
 */
package com.zalrerel.assala;

final class Audio575160$16 implements HtmlFetchTask.Listener {
  final Audio575160 this$0;
  final AudioItem item;
  
  Audio575160$16(Audio575160 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
public final void onStatus(StreamStatus status) {
    Audio575160.access$3300(this$0, this.item, status);
  }
  
  @Override
public final void onError(String html, int code) {
    // Only these error codes keep the fetched page
    if (code != -3 && code != -1) {
      return;
    }
    this$0.lastBadHtml = html;
  }
}
