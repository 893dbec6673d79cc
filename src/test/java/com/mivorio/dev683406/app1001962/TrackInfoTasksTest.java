/*
 * Drives the track-info background tasks end to end and checks the AudioResult each one hands to
 * its listener. run starts a task and blocks up to 20 seconds for its background part. It then
 * idles the main looper so the completion callback stores the result in a field. The live-stream
 * lookup is pointed at a local HTTP server serving a fixed status page, or at a port with nothing
 * listening; the asset lookup reads metadata registered with Robolectric's retriever shadow.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Last object passed to onAsyncTaskCompleted; cancellation leaves it untouched, and it stays
	 * null if no completion arrives.
	 */
	private Object result;

	private final BackgroundTaskListener listener = new BackgroundTaskListener() {
		@Override
		public void onAsyncTaskCompleted(Object completed) {
			result = completed;
		}

		@Override
		public void onAsyncTaskCancelled(Object cancelled) {
		}
	};

	@SafeVarargs
	private final <P> AudioResult run(TrackInfoTask<P> task, P... sources) throws Exception {
		// get only waits for the background work; the listener is called from onPostExecute, which
		// runs on the main looper.
		task.execute(sources).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return (AudioResult) result;
	}

	private static HttpServer statusServer(String page) throws Exception {
		// Port 0 lets the system pick a free port, which each test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served while the tests pass a /live address, so the lookup can succeed
		// only by requesting /7.html on the same host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			// Declaring the exact length sends the body with that Content-Length rather than
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void theLiveStreamLookupReadsEveryFieldOfTheStatusPage() throws Exception {
		// Fields are comma separated in the order current listeners, online, peak, max, unique,
		// bitrate, then name. The name keeps its own comma, so only the first six commas may
		// split.
		HttpServer server = statusServer("<html><body>12,1,40,100,9,128,Some Song, Part 2</body></html>");
		try {
			AudioResult status = run(new AudioUrlAnalysisTask(listener),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/live");
			assertEquals(12, status.currentListeners);
			assertEquals(1, status.online);
			assertEquals(40, status.peakListeners);
			assertEquals(100, status.maxListeners);
			assertEquals(9, status.uniqueListeners);
			assertEquals(128, status.bitrate);
			assertEquals("Some Song, Part 2", status.getServerName());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreadablePageOrASilentServerGivesTheEmptyResult() throws Exception {
		HttpServer server = statusServer("<html><body>Not a status page</body></html>");
		try {
			// assertSame: a page that cannot be parsed must yield the shared AudioResult.empty()
			// instance, not an equal copy.
			assertSame(AudioResult.empty(), run(new AudioUrlAnalysisTask(listener),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/live"));
		} finally {
			server.stop(0);
		}

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertSame(AudioResult.empty(), run(new AudioUrlAnalysisTask(listener), "http://127.0.0.1:" + closedPort + "/live"));
	}

	@Test
	public void theAssetLookupReadsTheAssetsMetadata() throws Exception {
		AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio559892/intro.wav");
		// The shadow matches metadata by data source, so the descriptor's file, start offset and
		// length must equal what the task passes to the retriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro tone");

		AudioResult metadata = run(new AssetMetadataTask(listener), descriptor);
		assertEquals("Intro tone", metadata.title);
		// No artist was registered, and the task reports the empty string rather than null.
		assertEquals("", metadata.artist);
	}
}
