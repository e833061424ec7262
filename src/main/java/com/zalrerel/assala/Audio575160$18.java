/*
 * Opens the track-info dialog for one AudioItem without any fetched info. After removing dialog 3
 * it keeps only the item's title and description, blanks the other trackInfo fields and shows
 * dialog 2.
 */
package com.zalrerel.assala;

final class Audio575160$18 implements Runnable {
  final Audio575160 this$0;
  final AudioItem item;
  
  Audio575160$18(Audio575160 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }
  @Override
public final void run() {
    this$0.removeDialog(3);
    Audio575160.access$5300(this$0);
    Audio575160.access$5500(this$0);
    this$0.trackInfoTitle = this.item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    Audio575160.access$5100(this$0);
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
