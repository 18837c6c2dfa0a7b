package com.AllaVex;

/**
 * Status of a playlist manager's load, expand or save; its name() travels through the managers'
 * preferences and broadcasts.
 */
public enum LoadStatus
{
    /**
     * Renaming a constant changes the name() the preferences and broadcasts carry, so values
     * stored earlier no longer match.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING,
    STALE,
    FRESH,
    NOT_FOUND
}
