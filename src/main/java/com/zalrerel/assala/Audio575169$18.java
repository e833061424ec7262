/*
 * Runnable that opens dialog 2 for editing an item with blank title, artist, album and comment.
 * Only the URL and type come from the item.
 */
package com.zalrerel.assala;

final class Audio575169$18 implements Runnable {
    final Audio575169 outer;
    final AudioItem item;

    Audio575169$18(Audio575169 audio, AudioItem i) {
        outer = audio;
        item = i;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio575169.access$5300(outer);
        Audio575169.access$5500(outer);
        outer.dialogUrl = item.url;
        outer.dialogTitle = "";
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogComment = "";
        outer.dialogType = item.type;
        Audio575169.access$5100(outer);
        outer.editingTrack = true;
        outer.showDialog(2);
    }
}
