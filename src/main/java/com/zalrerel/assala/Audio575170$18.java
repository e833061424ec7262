/*
 * Fallback that opens dialog 2 with only the item's title and description. It clears artist,
 * album, year and shoutcast, and removes dialog 3 first.
 */
package com.zalrerel.assala;

final class Audio575170$18 implements Runnable {
    final Audio575170 activity;
    final AudioItem item;

    Audio575170$18(Audio575170 audio575170, AudioItem audioItem) {
        this.activity = audio575170;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio575170.resetTrackInfoState(this.activity);
        // Unlike the TrackInfo listener, this prepares the dialog before the fields are filled in.
        Audio575170.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio575170.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
