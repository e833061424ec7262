/*
 * Handles the track info fetched for one AudioItem: it removes dialog 3, fills the audio object's
 * track fields from the item and the info, marks track info as showing, then shows dialog 2.
 */
package com.zalrerel.assala;

final class Audio575165$17 implements TrackInfoListener {
    final /* synthetic */ Audio575165 audio;
    final /* synthetic */ AudioItem item;

    Audio575165$17(Audio575165 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio575165.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio575165.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio575165.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
