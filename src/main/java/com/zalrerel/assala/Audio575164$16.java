/*
 * Relays an HTML fetch for one AudioItem back to the outer Audio575164, passing each stream status
 * on together with that item.
 */
package com.zalrerel.assala;

final class Audio575164$16 implements HtmlFetchTask.Listener
{
  final Audio575164 outer;
  final AudioItem item;
  
  Audio575164$16(Audio575164 audio575164, AudioItem paramAudioItem)
  {
    this.outer = audio575164;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onStreamStatus(StreamStatus paramStreamStatus)
  {
    Audio575164.access$3300(this.outer, this.item, paramStreamStatus);
  }
  
  @Override
  public final void onHtmlFetched(String html, int code)
  {
	// Keep the fetched html for the result codes -3 and -1
	if (code == -3 || code == -1) {
		// Any other result code leaves lastBadHtml holding whatever an earlier fetch stored there.
		this.outer.lastBadHtml = html;
	} 
  }
}
