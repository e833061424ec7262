/*
 * Callback tied to an activity and one audio item: fetched track info goes back to the owner with
 * that item, and error HTML is kept only for codes -3 and -1.
 */
package com.zalrerel.assala;

final class Audio575167$16
  implements HtmlFetchTask.Callback
{
  final Audio575167 owner;
  final AudioItem item;

  Audio575167$16(Audio575167 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audio575167.access$3300(owner, item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
    {
      owner.lastTrackInfoHtml = html;
    }
  }
}
