package com.solnelio.ayatquraniya;

/**
 * Progress of Audio366859_PlaylistManager, persisted by name in its preferences.
 */
enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
