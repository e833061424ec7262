/*
 * Listener that forwards stream status for one AudioItem to Audio575169 and keeps some error
 * messages on it.
 */
package com.zalrerel.assala;

final class Audio575169$16 implements HtmlFetchTask.Listener {
    final Audio575169 outer;
    final AudioItem item;

    Audio575169$16(Audio575169 audio, AudioItem i) {
        outer = audio;
        item = i;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        Audio575169.access$3300(outer, item, status);
    }

    @Override
    public final void onError(String msg, int errNum) {
        // Only error numbers -3 and -1 store the message; other errors are ignored.
        if (errNum == -3 || errNum == -1) {
            outer.errorMessage = msg;
        }
    }
}
