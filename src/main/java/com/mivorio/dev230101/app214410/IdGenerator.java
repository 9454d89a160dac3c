/*
 * Returns 1, 2, 3 and so on from one shared atomic counter, so concurrent callers never get the
 * same value. The count restarts with each process.
 */
package com.mivorio.dev230101.app214410;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out distinct request codes for PendingIntents within this process.
final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger ();

	private IdGenerator ()
	{
	}

	static int next ()
	{
		// After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
		return lastId.incrementAndGet ();
	}
}
