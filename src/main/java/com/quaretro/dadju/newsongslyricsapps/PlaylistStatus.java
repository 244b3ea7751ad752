package com.quaretro.dadju.newsongslyricsapps;

/**
 * Where the playlist manager's work stands; it is kept in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Reordering these constants changes their ordinals and compareTo results.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
