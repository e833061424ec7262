/*
 * A callback that passes fetched track info for its item to the owner, and stores the HTML on the
 * owner only when the response code is -3 or -1. Other codes are ignored.
 */
package com.zalrerel.assala;

final class Audio575163$16 implements HtmlFetchTask.Callback {
    final Audio575163 owner;
    final AudioItem item;
    Audio575163$16(Audio575163 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlResult(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastHtml = html;
            return;
        }
    }
}
