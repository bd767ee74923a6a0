package com.mivorio.dev725318.app789114;

/**
 * The state of a PlaylistManager's last operation, kept in preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /** No operation yet. */
    UNKNOWN,
    /**
     * Each operation (loading, expanding, saving) has an under-way state followed by its outcome
     * states.
     */
    LOADING,
    /** Loaded from a file young enough to use. */
    FRESH,
    /** The file is older than the maximum age and was not used. */
    STALE,
    /** There is no such file. */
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
