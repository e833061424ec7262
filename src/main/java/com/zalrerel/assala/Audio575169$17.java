/*
 * Callback that, once track info arrives, closes dialog 3 and fills the outer object's dialog
 * fields from the item and the info. It then marks a track as being edited and shows dialog 2.
 */
package com.zalrerel.assala;

final class Audio575169$17 implements TrackInfoListener {
    final Audio575169 outer;
    final AudioItem item;

    Audio575169$17(Audio575169 audio, AudioItem i) {
        outer = audio;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio575169.access$5300(outer);
        outer.dialogUrl = item.url;
        // With no track info, title, artist and album are set to empty strings instead of being
        // left with old values.
        if (trackInfo != null) {
            outer.dialogTitle = trackInfo.title;
            outer.dialogArtist = trackInfo.artist;
            outer.dialogAlbum = trackInfo.album;
        } else {
            outer.dialogTitle = "";
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
        }
        outer.dialogComment = "";
        outer.dialogType = item.type;
        Audio575169.access$5100(outer);
        outer.editingTrack = true;
        Audio575169.access$5500(outer);
        outer.showDialog(2);
    }
}
