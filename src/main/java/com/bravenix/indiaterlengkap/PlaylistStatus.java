package com.bravenix.indiaterlengkap;

/**
 * Where a playlist manager's last load, expand or save got to. The managers store it by name(),
 * so keep the names as they are.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
