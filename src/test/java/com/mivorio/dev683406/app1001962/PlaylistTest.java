/*
 * Tests Playlist under Robolectric: building it from the app's Audio559892 resource arrays or from
 * plain string arrays, expanding a playlist-typed entry from an M3U served by a local HTTP server,
 * saving and reading it back through PlaylistLoader, moving with next and previous under each
 * repeat mode, and shuffling. Two helpers build the lists the tests share: section559892 uses the
 * resource arrays with a fixed cache key, and ofSize uses generated names. Each test builds its
 * own playlist. The only state carried between steps is the JSON file that one test writes and
 * then reads back.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The Robolectric application; it supplies the resource arrays and the storage that save and
	 * readHeader use.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The cache key is set on the expander before withResources and build. The first test expects
	 * the resulting playlist's audioFolder to be Audio559892.
	 */
	static Playlist section559892(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio559892/playlist_1001962_683406_559892";
		return expander.withResources(context, R.array.Audio559892_track_files, R.array.Audio559892_track_titles,
				R.array.Audio559892_track_descriptions, R.array.Audio559892_track_types).build();
	}

	/**
	 * For example, size 3 gives track0.wav, track1.wav and track2.wav. The same array serves as
	 * files, titles and descriptions, and the types array is empty.
	 */
	private static Playlist ofSize(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++)
			files[i] = "track" + i + ".wav";
		return new Playlist.PlaylistExpander("Test/list", "test").addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void aPlaylistBuiltFromTheArraysHoldsTheTracksInOrderWithTheirKinds() {
		Playlist playlist = section559892(context);

		// The M3U entry's host cannot be reached here, so it expands to no tracks.
		assertEquals(3, playlist.size());
		assertEquals("Intro", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Audio559892", playlist.audioFolder);
		assertTrue(playlist.getItem(1).isRemote());
		assertFalse(playlist.getItem(1).source.isLive());
		assertTrue(playlist.getItem(2).source.isLive());
		// No track is current until setCurrentIndex is called, so a fresh playlist reports -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void aPlaylistEntryExpandsIntoTheTracksOfItsM3u() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back through getAddress
		// for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The M3U has two entries: a relative file name and an absolute URL.
			byte[] body = "#EXTM3U\n#EXTINF:10,First\nfirst.mp3\n#EXTINF:20,Second\nhttp://127.0.0.1/second.mp3\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			// The input has two entries, an asset and a playlist-typed URL. The expected size of 3
			// is that asset plus the two M3U entries that replace the URL.
			Playlist playlist = new Playlist.PlaylistExpander("Test/list", "test").addTracks(
					new String[]{"a.wav", url}, new String[]{"A", "More"}, new String[]{"", ""},
					new String[]{"asset", "playlist"}).build();

			assertEquals(3, playlist.size());
			assertEquals("First", playlist.getItem(1).title);
			assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/first.mp3", playlist.uriAt(1));
			assertEquals("http://127.0.0.1/second.mp3", playlist.uriAt(2));
			assertTrue(playlist.getItem(2).isRemote());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aSavedPlaylistReadsBackTheSame() throws Exception {
		Playlist playlist = section559892(context);
		// Current index and repeat mode are changed before saving, so the read-back checks show
		// both survive the file.
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The test calls readHeader first, which fills timestampMillis, and only then calls
		// readPlaylist.
		loader.readHeader(context, "test_playlist.json");
		assertTrue(System.currentTimeMillis() - loader.timestampMillis < 60000);
		Playlist read = loader.readPlaylist(context);

		assertTrue(read.matches(playlist));
		assertTrue(read.isSameOrder(playlist));
		assertEquals(1, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals("Audio559892", read.audioFolder);
		assertEquals(playlist.getItem(2).description, read.getItem(2).description);
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
		Playlist playlist = ofSize(3);
		playlist.setCurrentIndex(2);
		// This uses the mode a new playlist starts with. At the last index a manual next returns
		// -1 and leaves the current index at 2. At index 0, previous also returns -1.
		assertEquals(-1, playlist.next(Playlist.ChangeReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertEquals(-1, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, a COMPLETED change repeats index 0, while a MANUAL change moves to 1. At
		// the last index a MANUAL change still returns -1.
		assertEquals(0, playlist.next(Playlist.ChangeReason.COMPLETED));
		assertEquals(1, playlist.next(Playlist.ChangeReason.MANUAL));
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.ChangeReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, completing index 2 wraps to 0, and previous from 0 wraps back to 2.
		assertEquals(0, playlist.next(Playlist.ChangeReason.COMPLETED));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrentAndPlaysEveryTrackOnce() {
		Playlist playlist = ofSize(8);
		playlist.setCurrentIndex(5);
		playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
		// The current index stays 5 after shuffling.
		playlist.shuffle();
		assertEquals(5, playlist.getCurrentIndex());

		boolean[] played = new boolean[8];
		played[5] = true;
		// Seven manual next calls must reach the seven other tracks. An early -1 would index the
		// array out of bounds and fail the test. The eighth call must return -1.
		for (int i = 0; i < 7; i++)
			played[playlist.next(Playlist.ChangeReason.MANUAL)] = true;
		for (boolean trackPlayed : played)
			assertTrue(trackPlayed);
		assertEquals(-1, playlist.next(Playlist.ChangeReason.MANUAL));
	}

	@Test
	public void isExpandableOnlyWithAPlaylistType() {
		// The same files array is used both times. Only the array passed in the types position
		// changes the answer.
		assertTrue(Playlist.isExpandable(context, R.array.Audio559892_track_types, R.array.Audio559892_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio559892_track_titles, R.array.Audio559892_track_files));
	}
}
