/*
 * Fills the owner's track-info fields when metadata arrives, after removing dialog 3, and then
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from the metadata or are blank when it is null.
 */
package com.zalrerel.assala;

final class Audio575167$17
  implements MetadataListener
{
  final Audio575167 owner;
  final AudioItem item;

  Audio575167$17(Audio575167 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    Audio575167.access$5300(owner);
    owner.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    Audio575167.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio575167.access$5500(owner);
    owner.showDialog(2);
  }
}
