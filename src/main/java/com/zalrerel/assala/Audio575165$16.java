/*
 * Receives stream-check results for one AudioItem on behalf of an Audio575165: status changes go
 * to Audio575165.access$3300 with that item, and qualifying URLs are kept on the audio object.
 */
package com.zalrerel.assala;

final class Audio575165$16 implements StreamChecker.Callback {
    final /* synthetic */ Audio575165 audio;
    final /* synthetic */ AudioItem item;

    Audio575165$16(Audio575165 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        Audio575165.access$3300(this.audio, this.item, streamStatus);
    }

    @Override
    public final void onUrlResult(String str, int i) {
        // only result codes -3 and -1 record the url
        if (i != -3 && i != -1) {
            return;
        }
        // Each qualifying result overwrites the earlier value, so only the latest such URL is
        // kept.
        this.audio.lastFailedUrl = str;
    }
}
