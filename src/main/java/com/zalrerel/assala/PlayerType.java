/*
 * Names the single playback source kind, STREAM.
 */
package com.zalrerel.assala;

/** How the player gets a track's audio: this app streams it (or plays it from a file). */
public enum PlayerType {
    STREAM
}
