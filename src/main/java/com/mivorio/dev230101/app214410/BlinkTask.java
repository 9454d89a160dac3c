/*
 * Wraps a Runnable so that each run of this task runs the wrapped step exactly once.
 */
package com.mivorio.dev230101.app214410;

// One step of a blinking view, posted by its owner as often as it wants the view to blink.
final class BlinkTask implements Runnable
{
	private final Runnable step;

	BlinkTask (Runnable step)
	{
		this.step = step;
	}

	@Override
	public void run ()
	{
		step.run ();
	}
}
