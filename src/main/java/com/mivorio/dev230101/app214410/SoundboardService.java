/*
 * Reuses AudioService's player unchanged and only gives its intent actions their own prefix.
 */
package com.mivorio.dev230101.app214410;

/**
 * The soundboard's own player, bound with its START action; its other actions carry its name.
 */
public class SoundboardService extends AudioService
{
	@Override
	protected String actionPrefix ()
	{
		return "com.mivorio.dev230101.app214410.soundboard.action.";
	}
}
