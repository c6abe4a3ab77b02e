/*
 * Robolectric test of AudioCacheService persistence. One instance marks a URI downloaded and saved
 * and is destroyed, which writes audio_cache.dat. A second instance, started after the registry is
 * reset, must read both flags back. The IntentServices the cache service starts only run when
 * runStartedServices runs them on the test thread.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Used as the cache key in both service instances.
	 */
	private static final String URI = "http://127.0.0.1/files/silence.mp3";

	private final Application app = RuntimeEnvironment.getApplication();


	/** Runs the IntentServices the cache service started (loader, saver), then delivers their replies. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws ClassNotFoundException
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			final Class<? extends IntentService> type =
				(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// handleIntent runs onHandleIntent on the test thread; idling the main looper then
			// delivers what the service posted back.
			Robolectric.buildIntentService(type, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	@Test
	public void cacheMapIsSavedOnDestroyAndLoadedAfterARestart() throws ClassNotFoundException
	{
		final ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().switchCache("audio_cache.dat");
		runStartedServices();
		first.get().setStatus(URI, CacheItem.CacheState.DOWNLOADED);
		first.get().setSaved(URI, true);
		first.destroy();
		// Runs the services started by destroy before the file's existence is checked.
		runStartedServices();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A new process starts with an empty registry and reads the file back.
		AudioCacheService.register("audio_cache.dat", null);
		final AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.switchCache("audio_cache.dat");
		// Nothing is cached until the loader started by switchCache has run.
		assertFalse(second.isCached(URI));
		runStartedServices();
		final CacheItem item = second.getCacheItem(URI);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.saved);
	}
}
