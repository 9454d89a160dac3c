/*
 * Runs a source-specific load() on the AsyncTask worker thread and reports the result to the
 * listener on the main thread. Subclasses supply only load(). Any exception becomes null in
 * doInBackground, and onPostExecute turns that null into RESULT_ERROR with the empty info.
 */
package com.mivorio.dev230101.app214410;

import android.os.AsyncTask;

/**
 * Loads what a track's source tells about it in the background and hands it to the listener. The
 * listener always gets an info, ShoutcastInfo.empty() when nothing could be read; a cancelled task
 * calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
	/** The source was read (its info may still be empty when it tells nothing). */
	public static final int RESULT_SUCCESS = 0;
	/** The source could not be read; the info is empty. */
	public static final int RESULT_ERROR = 1;

	public interface OnTaskCompleted
	{
		void onTaskCompleted (TrackInfoTask task, int result, ShoutcastInfo info);
	}

	private final OnTaskCompleted listener;

	public TrackInfoTask (OnTaskCompleted listener)
	{
		this.listener = listener;
	}

	/** Reads the source on the worker thread. */
	protected abstract ShoutcastInfo load (Params source) throws Exception;

	@SafeVarargs
	@Override
	protected final ShoutcastInfo doInBackground (Params... params)
	{
		try
		{
			// Only the first parameter is read. An empty params array throws, and the catch below
			// turns that into an error like any other failure.
			return load (params[0]);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			// Null marks failure, so a load() that returns null is also reported as RESULT_ERROR.
			return null;
		}
	}

	@Override
	protected void onPostExecute (ShoutcastInfo info)
	{
		// A task built without a listener still runs but reports to no one.
		if (listener != null)
		{
			listener.onTaskCompleted (this, info != null ? RESULT_SUCCESS : RESULT_ERROR, info != null ? info : ShoutcastInfo.empty ());
		}
	}
}
