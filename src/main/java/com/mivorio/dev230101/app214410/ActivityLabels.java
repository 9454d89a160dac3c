/*
 * Turns an index into the activity_000_classes string array into a display label by asking the
 * PackageManager for that activity's info, and falls back to the application's label for an
 * out-of-range index or an activity the package does not declare.
 */
package com.mivorio.dev230101.app214410;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels
{
	private ActivityLabels ()
	{
	}

	/**
	 * The label of the activity at the given index of activity_000_classes (names relative to the
	 * package), or the application's label when the index or the activity is unknown.
	 */
	static String label (Context context, int activityIndex)
	{
		PackageManager packageManager = context.getPackageManager ();
		String[] classNames = context.getResources ().getStringArray (R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classNames.length)
		{
			try
			{
				// Entries are relative to the package name, so an entry "ui.Main" becomes the
				// component named by the package name plus ".ui.Main".
				ComponentName component = new ComponentName (context, context.getPackageName () + '.' + classNames[activityIndex]);
				return packageManager.getActivityInfo (component, 0).loadLabel (packageManager).toString ();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// fall back to the application's label
			}
		}
		return context.getApplicationInfo ().loadLabel (packageManager).toString ();
	}
}
