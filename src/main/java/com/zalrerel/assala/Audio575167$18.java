/*
 * Used when no metadata is available: removes dialog 3, fills the owner's track-info fields from
 * the item with artist, album, year and shoutcast left blank, and shows dialog 2.
 */
package com.zalrerel.assala;

final class Audio575167$18
  implements Runnable
{
  final Audio575167 owner;
  final AudioItem item;

  Audio575167$18(Audio575167 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio575167.access$5300(owner);
    Audio575167.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio575167.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
