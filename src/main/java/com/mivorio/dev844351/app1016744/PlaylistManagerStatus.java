package com.mivorio.dev844351.app1016744;

/**
 * Status of a playlist manager (Audio5762NN_PlaylistManager). The managers persist it by name()
 * under the prefs key "STATUS" and read it back with valueOf, so the names must not change.
 */
public enum PlaylistManagerStatus {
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
