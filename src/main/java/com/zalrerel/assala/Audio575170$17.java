/*
 * Fills the activity's track-info fields for one item from a TrackInfo result and opens dialog 2
 * after removing dialog 3.
 */
package com.zalrerel.assala;

final class Audio575170$17 implements TrackInfoListener {
    final Audio575170 activity;
    final AudioItem item;

    Audio575170$17(Audio575170 audio575170, AudioItem audioItem) {
        this.activity = audio575170;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio575170.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, but the title and
        // description still come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio575170.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio575170.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
