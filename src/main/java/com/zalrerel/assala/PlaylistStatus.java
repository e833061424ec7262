/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, each with its error and cancelled outcomes.
 */
package com.zalrerel.assala;

/** The step a playlist manager is at, stored by name in its preferences and sent in its broadcasts. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
