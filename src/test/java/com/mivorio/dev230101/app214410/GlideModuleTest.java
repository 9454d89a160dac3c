/*
 * Checks under Robolectric that the Glide instance obtained for the application has been
 * configured by the app's module, seen through the private decodeFormat field, which must hold
 * PREFER_ARGB_8888.
 */
package com.mivorio.dev230101.app214410;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest
{
	@Test
	public void glideAppliesTheManifestsModule ()
	{
		Glide glide = Glide.get (RuntimeEnvironment.getApplication ());
		// The decode format is read by reflection because Glide keeps it in a private field with
		// no getter, so a rename of that field inside Glide fails this test.
		assertEquals (DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField (glide, "decodeFormat"));
	}
}
