/*
 * Lists the ways a player gets tracks. STREAM is the only one and the stored default.
 */
package com.mivorio.dev230101.app214410;

// How the player gets its tracks.
public enum PlayerType
{
	STREAM
}
