/*
 * A runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * all other fields empty. Unlike the metadata listener, it resets the dialog before filling the
 * fields.
 */
package com.zalrerel.assala;

final class Audio575163$18 implements Runnable {
    final Audio575163 owner;
    final AudioItem item;
    Audio575163$18(Audio575163 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearShowingTrackInfoDialog();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.makeTrackInfoBundle();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
