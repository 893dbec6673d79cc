/*
 * Runs AudioCacheService against a local HttpServer with three paths: a 3000-byte mp3, an HTML
 * page, and a slow mp3 that streams 200 chunks of 100 bytes 50 ms apart. Background tasks run
 * inline, the services the cache starts are run in turn by runStartedServices, and a local
 * receiver records the last part of each cache broadcast. Each test can therefore check both the
 * cache state and what was announced: a download surviving a save and a reload, an HTML answer
 * refused, and a running download cancelled.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
	/**
	 * Extras use this prefix; the cache's actions and broadcasts are CACHE plus "action." or
	 * "broadcast." and a name.
	 */
	private static final String EXTRA = "com.mivorio.dev683406.app1001962.extra.";
	private static final String CACHE = "com.mivorio.dev683406.app1001962.AudioCache.";

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Released by the slow handler after its first flushed chunk, so the cancel test acts only
	 * once bytes are flowing.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void start() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// doInBackground runs on the calling thread; the post-execute steps still wait until the
		// main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", new byte[3000]));
		server.createContext("/page", exchange -> respond(exchange, "text/html", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(new byte[100]);
					out.flush();
					slowStarted.countDown();
					// 200 chunks 50 ms apart take about ten seconds, long enough for a cancel to
					// arrive in the middle of the download.
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"})
			filter.addAction(CACHE + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the last part of the action is kept: CACHE + "broadcast.DOWNLOADED" is
				// recorded as DOWNLOADED.
				broadcasts.add(intent.getAction().substring(CACHE.length() + "broadcast.".length()));
			}
		}, filter);
	}

	@After
	public void stop() {
		// A delay of 0 closes the server without waiting for open exchanges.
		server.stop(0);
	}

	private static void respond(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// A known length lets the client find the end of the body; the slow handler passes 0
		// instead, which means chunked encoding.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Android's part: each service the app started handles its intent, then broadcasts arrive. */
	private void runStartedServices() {
		Intent intent;
		// Handling an intent may start further services, so the loop runs until none are queued,
		// idling the main looper after each one so broadcasts and posted results arrive in order.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			Robolectric.buildIntentService(serviceClass(intent), intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> serviceClass(Intent intent) {
		try {
			// The class comes from the intent's explicit component; an unknown name fails the
			// test.
			return (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private AudioCacheService cacheService() {
		// The slot for this file name is set to null before each open, the restart included, so
		// the restarted service has to read back the map the first one saved.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The services that openFile starts are run at once, so the map is ready before the test
		// downloads.
		service.openFile("audio_cache.dat");
		runStartedServices();
		return service;
	}

	@Test
	public void aDownloadIsCachedSavedLoadedByANewServiceAndDeleted() {
		AudioCacheService service = cacheService();
		String url = base + "/track.mp3";
		service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
		runStartedServices();

		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		File file = new File(service.getCachePath(url));
		// 3000 bytes is the whole body that /track.mp3 sends.
		assertEquals(3000, file.length());
		// Asking again for a url that is already cached must leave the service out of the
		// foreground.
		service.download(url);
		assertTrue("a track already cached leaves no download notification", shadowOf(service).isForegroundStopped());

		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
		runStartedServices();
		assertTrue(broadcasts.contains("SAVED"));
		// Reset again so the next service cannot reuse the map that is still registered in memory.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		AudioCacheService restarted = cacheService();
		assertTrue(restarted.isInCache(url));
		// The reloaded map gives the same file path for the url, so cached files stay usable
		// across service instances.
		assertEquals(file.getPath(), restarted.getCachePath(url));

		restarted.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 3);
		// DELETE needs no started service here; idling the main looper is enough before the file
		// and the map are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(restarted.isInCache(url));
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		AudioCacheService service = cacheService();
		service.download(base + "/page");
		runStartedServices();

		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/page").state);
		assertTrue(broadcasts.contains("ERROR"));
		// A refused HTML answer leaves no file at the cache path.
		assertFalse(new File(service.getCachePath(base + "/page")).exists());
	}

	@Test
	public void aCancelStopsARunningDownload() throws Exception {
		AudioCacheService service = cacheService();
		String url = base + "/slow.mp3";
		service.download(url);
		// The download intent is taken from the started queue and handled on a separate thread, so
		// the test thread stays free to cancel while bytes arrive.
		Intent downloadIntent = shadowOf(application).getNextStartedService();
		IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class, downloadIntent).create();
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(downloadIntent));
		worker.start();
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		service.cancelDownload(url);
		// The cancel intent that the cache service started is handed to the same downloader
		// instance while its worker is still busy with the download.
		downloader.get().onStartCommand(shadowOf(application).getNextStartedService(), 0, 2);
		// The join is bounded at ten seconds, so a downloader that ignores the cancel fails the
		// next assertion instead of hanging the test.
		worker.join(10000);
		assertFalse(worker.isAlive());
		// Idling runs the main-thread work the downloader posted before the cache state is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(service.getCachePath(url)).exists());
	}
}
