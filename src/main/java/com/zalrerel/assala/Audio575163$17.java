/*
 * When metadata arrives, this listener removes dialog 3 and shows dialog 2. Before that it fills
 * the owner's track-info fields from the item and the metadata, and sets artist, album and year to
 * empty strings when the metadata is null.
 */
package com.zalrerel.assala;

final class Audio575163$17 implements MetadataListener {
    final Audio575163 owner;
    final AudioItem item;
    Audio575163$17(Audio575163 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearShowingTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The bundle is built only after every field is set, so it reflects them all.
        owner.makeTrackInfoBundle();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
