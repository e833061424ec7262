/*
 * Static, uninstantiable holder of player settings; its one getter returns a fixed player type and
 * never reads the context.
 */
package com.zalrerel.assala;

import android.content.Context;

/** The player settings the screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the app's only player type, so there is no setting to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
