/*
 * Names each stage of a PlaylistManager's load, expand and save work together with its outcomes;
 * UNKNOWN means nothing is recorded yet.
 */
package net.mivorio.dev260045.app459998;

/**
 * What a PlaylistManager is doing or last did. The managers keep it in their preferences and send
 * its name with their broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
