/*
 * Shows track info for one AudioItem using only its own title and description: it removes dialog
 * 3, blanks the other track fields, marks track info as showing and shows dialog 2.
 */
package com.zalrerel.assala;

final class Audio575165$18 implements Runnable {
    final /* synthetic */ Audio575165 audio;
    final /* synthetic */ AudioItem item;

    Audio575165$18(Audio575165 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio575165.access$5300(this.audio);
        Audio575165.access$5500(this.audio);
        this.audio.trackTitle = this.item.title;
        // Blanking these fields replaces any values left from a track shown earlier.
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio575165.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
