/*
 * Checks that the Glide instance built for the Robolectric application prefers ARGB_8888 decoding,
 * calling the non-public getDecodeFormat through reflection.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideAppliesTheManifestModuleDecodeFormat() throws Exception
	{
		// Glide.get reads GlideConfiguration from the manifest's meta-data; its default is RGB_565.
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDeclaredMethod finds the method whatever its visibility, and setAccessible lets
		// invoke call it.
		final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
