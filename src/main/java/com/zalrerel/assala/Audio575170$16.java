/*
 * Fetch-task listener for one AudioItem that passes stream status to the activity's track-info
 * display and records redirect URLs for codes -1 and -3.
 */
package com.zalrerel.assala;

final class Audio575170$16 implements HtmlFetchTask.Listener {
    final Audio575170 activity;
    final AudioItem item;

    Audio575170$16(Audio575170 audio575170, AudioItem audioItem) {
        this.activity = audio575170;
        this.item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        this.activity.showTrackInfo(this.item, streamStatus);
    }

    @Override
    public final void onRedirect(String str, int i) {
        // Other codes are ignored, and lastUrl keeps its earlier value.
        if (i == -3 || i == -1) {
            this.activity.lastUrl = str;
        }
    }
}
