/*
 * Groups the states of loading, expanding and saving, each with in-progress, outcome, failure and,
 * where it applies, cancel values. UNKNOWN is for no recorded state.
 */
package com.mivorio.dev230101.app214410;

/**
 * The state of Audio20779_PlaylistManager's last load, expansion or save, as stored in its
 * preferences. The names are stored, so renaming one breaks reading an older value.
 */
public enum LoadStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
