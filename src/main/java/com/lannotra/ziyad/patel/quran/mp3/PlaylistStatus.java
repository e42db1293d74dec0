/*
 * Names each stage of loading, expanding and saving a playlist, each with its success, failure or
 * cancel outcome.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * What the playlist manager last did. The names are stored in preferences and read back with
 * valueOf, so renaming one breaks stored values.
 */
enum PlaylistStatus {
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
