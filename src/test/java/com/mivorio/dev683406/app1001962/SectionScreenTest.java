/*
 * Drives the section screens Audio559883 to Audio559893 under Robolectric through Host, with a
 * local HttpServer serving remote tracks and a stream status page. Tests tap rows, press control
 * buttons, choose context-menu entries by group and row through select, and choose options through
 * option. They then check row states, dialogs, toasts, started services and activities, and the
 * audio service. start saves a three-track Audio559892 list and then launches that screen.
 * loadSaved saves a list and sends the section's PlaylistManager a LOAD intent naming the file.
 * setUp gives every test a fresh Host and server, and tearDown stops the server.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SectionScreenTest {
	/**
	 * Tests looping over these names prefix them with the app package to get each screen's class
	 * name.
	 */
	private static final String[] SECTIONS = {"Audio559883", "Audio559884", "Audio559886", "Audio559887", "Audio559890",
			"Audio559891", "Audio559892", "Audio559893"};
	private Host host;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single root context answers every path. /7.html gets a short text/html body. Any other
		// path gets 2000 zero bytes typed audio/mpeg.
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			byte[] body = status ? "<body>5,1,8,50,4,64,Song</body>".getBytes(StandardCharsets.ISO_8859_1) : new byte[2000];
			exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Section 559892 as its playlist service saved it, with its remote tracks on this machine. */
	private Audio559892 start() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audio559892/playlist_1001962_683406_559892", Audio559892.class.getName())
				.addTracks(new String[]{"intro.wav", base + "/evening.mp3", base + "/live"},
						new String[]{"Intro", "Local evening", "Local radio"},
						new String[]{"A short tone.", "A recording.", "A stream."},
						new String[]{"asset", "remote", "live"}).build();
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio559892_playlist.json");
		return (Audio559892) host.launch(Audio559892.class.getName());
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is measured and laid out at exactly 1000 by 3000 pixels before each lookup so
		// rows have bound view holders. findViewHolderForAdapterPosition returns null for a
		// position without one.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void select(Activity screen, int group, int position) {
		// The item id is the row position and the group id picks the entry. Every caller's
		// assertions therefore come after the host.run() that follows the selection.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	/** The track menu of a row, as a long press opens it: its entries' groups. */
	private static List<Integer> menu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Filling a ContextMenuBuilder from the row's view yields the entries a long press would
		// show. Only their group ids are kept, in menu order.
		row(screen, position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	/** A file downloaded before: the downloader keeps it in place of a new transfer. */
	private File cachedTrack(String section, int position) throws Exception {
		// The array is found by name, for example Audio559883 gives Audio559883_track_files.
		int files = host.app.getResources().getIdentifier(section + "_track_files", "array", host.app.getPackageName());
		File cached = new File(AudioCacheMap.EMPTY.createCachePath(host.app.getResources().getStringArray(files)[position]));
		cached.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists, so a file left behind makes
		// this assertion fail.
		assertTrue(cached.createNewFile());
		return cached;
	}

	private void option(Activity screen, int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	@Test
	public void eachLauncherScreenShowsItsTitleAndTracksAndPlaysATappedRow() throws Exception {
		for (String name : host.launcherScreens()) {
			Activity screen = host.launch(name);
			// The simple class name after the last dot, for example ...Audio559883 gives
			// Audio559883. It is used to build the resource names.
			String section = name.substring(name.lastIndexOf('.') + 1);
			int titles = host.app.getResources().getIdentifier(section + "_track_titles", "array", host.app.getPackageName());
			String first = host.app.getResources().getStringArray(titles)[0];
			assertEquals(host.app.getString(host.app.getResources().getIdentifier(section + "_activity_title", "string",
					host.app.getPackageName())), screen.getTitle().toString());
			assertEquals(first, text(row(screen, 0), R.id.row_title));

			row(screen, 0).performClick();
			host.run();
			// After a tap on row 0, the service plays, pause replaces play, and the control bar
			// shows the first title.
			assertTrue(host.audioService.isPlaying());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(first, text(screen.findViewById(R.id.music_controls), R.id.track_title));
		}
	}

	@Test
	public void shuffleAndRepeatToggleAndComeBackOnANewStart() throws Exception {
		Audio559892 screen = start();
		// One click each on shuffle and repeat. The loop then checks both this screen and a fresh
		// launch, so the choices must survive a new start.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();

		for (Activity shown : new Activity[]{screen, host.launch(Audio559892.class.getName())}) {
			ImageView shuffle = (ImageView) shown.findViewById(R.id.indicator_shuffle);
			assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
			ImageView repeat = (ImageView) shown.findViewById(R.id.indicator_repeat);
			// One click on repeat leaves the repeat-one drawable showing.
			assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void trackInfoShowsTheTrackAndALiveStreamsSongAndServerStatus() throws Exception {
		// Registered before the screen starts, so the info dialog for this URL reads the artist
		// The Band.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/evening.mp3"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		Audio559892 screen = start();
		select(screen, 6, 1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Local evening", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The Band", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("A recording.", text(info.getWindow().getDecorView(), R.id.description_text));

		// Robolectric prepares a managed dialog only when it creates it, so the shown one is removed.
		screen.removeDialog(2);
		select(screen, 6, 2);
		info = ShadowDialog.getLatestDialog();
		// The live row's title is followed by a blank line and the Song text that /7.html serves.
		assertEquals("Local radio\n\nSong", text(info.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Server online"));
	}

	@Test
	public void aFileOn559886And559893ShowsItsTagsAndNoStreamStatus() throws Exception {
		for (String section : new String[]{"Audio559886", "Audio559893"}) {
			// These two sections use their resource lists. Position 1 is a file, so the metadata
			// is keyed by its name and no stream status is shown.
			Activity screen = host.launch("com.mivorio.dev683406.app1001962." + section);
			int files = host.app.getResources().getIdentifier(section + "_track_files", "array", host.app.getPackageName());
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.app.getResources().getStringArray(files)[1]),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
			select(screen, 6, 1);
			View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			assertEquals(section, "The Band", text(info, R.id.artist_text));
			assertEquals(section, "", text(info, R.id.shoutcast_text));
		}
	}

	private static Playlist.PlaylistExpander sectionList(String section) {
		// For example, Audio559893 gives the cache key Audio559893/playlist_1001962_683406_559893,
		// because substring(5) drops Audio. The owner is the full class name.
		return new Playlist.PlaylistExpander(section + "/playlist_1001962_683406_" + section.substring(5),
				"com.mivorio.dev683406.app1001962." + section);
	}

	/** The section's playlist service loads this list from the section's file. */
	private void loadSaved(String section, Playlist saved) throws Exception {
		new Playlist.PlaylistLoader(saved).save(host.app, section + "_playlist.json");
		// An explicit service intent to <section>_PlaylistManager with that section's LOAD action
		// and the file name as an extra. Class.forName throws if a section has no such class.
		host.app.startService(new Intent("com.mivorio.dev683406.app1001962." + section + ".PlaylistManager.action.LOAD", null,
				host.app, Class.forName("com.mivorio.dev683406.app1001962." + section + "_PlaylistManager"))
				.putExtra("com.mivorio.dev683406.app1001962.PlaylistManager.extra.FILENAME", section + "_playlist.json"));
		host.run();
	}

	@Test
	public void aFailedStreamLookupIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// HttpServer matches the longest context path, so in this test /7.html answers 500 with no
		// body, where -1 means none, while other paths still use the root context.
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		for (String section : SECTIONS) {
			Activity screen = host.launch("com.mivorio.dev683406.app1001962." + section);
			loadSaved(section, sectionList(section).addTracks(new String[]{base + "/live"}, new String[]{"Local radio"},
					new String[]{"A stream."}, new String[]{"live"}).build());
			select(screen, 6, 0);
			View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			assertEquals(section, "Local radio", text(info, R.id.title_text));
			assertEquals(section, "A stream.", text(info, R.id.description_text));

			screen.removeDialog(2);
			select(screen, 6, 0);
			// getAndSet(0) reads the count and resets it for the next section. Reopening the
			// dialog must not request the status page again, so each section must make exactly one
			// request.
			assertEquals(section, 1, asked.getAndSet(0));
		}
	}

	@Test
	public void setAsRingtoneReachesTheServiceAndALiveStreamIsRefused() throws Exception {
		// Both permissions are granted so the row-0 choice reaches SetRingtoneService rather than
		// stopping for permissions.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		Audio559892 screen = start();
		// Unlike select, this does not run the host. The started-service intent is read straight
		// from the queue.
		screen.onContextItemSelected(menuItem(1, 0));
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Intro", ((AudioItem) set.getParcelableExtra("com.mivorio.dev683406.app1001962.SetRingtoneService.AUDIO_ITEM")).title);

		// Row 2 is the live entry, and choosing it gives a toast instead of a service start.
		select(screen, 1, 2);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
	}

	private static RoboMenuItem menuItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		Audio559892 screen = start();
		// Row 0 shares an ACTION_SEND intent whose text is built from the title Intro.
		select(screen, 4, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Intro", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadCachesTheTrackAndItsRowShowsIt() throws Exception {
		Audio559892 screen = start();
		// Group 12 on the remote row leaves a file at the cache service's path for that URL, and
		// the row reads Downloaded.
		select(screen, 12, 1);

		assertTrue(new File(host.cacheService.getCachePath(base + "/evening.mp3")).exists());
		assertEquals("Downloaded", text(row(screen, 1), R.id.row_state));
	}

	@Test
	public void nextWhilePausedPlaysTheNextTrackFromItsStartAndPlayResumes() throws Exception {
		Audio559892 screen = start();
		row(screen, 1).performClick();
		host.run();
		// Advancing the main looper by 3 seconds moves playback forward. Pause and then play must
		// resume from there, not restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen.findViewById(R.id.pause).performClick();
		screen.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audioService.getPosition() >= 3000);

		screen.findViewById(R.id.pause).performClick();
		// Next while paused moves to the live row 2 and begins it below 3000 ms.
		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Local radio", host.audioService.getNowPlayingText());
		assertTrue(host.audioService.getPosition() < 3000);
	}

	@Test
	public void downloadAndPlayOnASectionWithNoSavedListPlaysTheCachedFile() throws Exception {
		// Audio559892 is started and playing first, so the service holds another section's list
		// when Audio559883 opens.
		row(start(), 0).performClick();
		host.run();
		File cached = cachedTrack("Audio559883", 1);
		List<DataSource> played = new ArrayList<>();
		// Every data source the player is given is recorded and reported as 60000 ms long with no
		// preparation delay. The assertion then requires that only the cached file path was used.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});

		Activity screen = host.launch(Audio559883.class.getName());
		select(screen, 11, 1);
		assertEquals(List.of(DataSource.toDataSource(cached.getPath())), played);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Morning talk", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aTrackPlayingFromItsCachedFileReadsPlaying() throws Exception {
		Audio559892 screen = start();
		select(screen, 12, 1);
		row(screen, 1).performClick();
		host.run();
		// Downloading an unrelated URL must not change row 1, which is playing from its cached
		// file.
		host.cacheService.download(base + "/other.mp3");
		host.run();
		assertEquals("Playing", text(row(screen, 1), R.id.row_state));
	}

	@Test
	public void anAssetIsNotOfferedForDownloadNorDownloaded() throws Exception {
		Audio559892 screen = start();
		// The asset row's menu lacks group 12 and the remote row's menu has it. Choosing 12 on the
		// asset anyway leaves intro.wav untracked.
		assertFalse(menu(screen, 0).contains(12));
		assertTrue(menu(screen, 1).contains(12));
		select(screen, 12, 0);
		assertFalse(host.cacheService.isTracked("intro.wav"));
	}

	@Test
	public void aFinishedDownloadStaysDownloadedOn559884And559887() throws Exception {
		for (String section : new String[]{"Audio559884", "Audio559887"}) {
			Activity screen = host.launch("com.mivorio.dev683406.app1001962." + section);
			// The cached file is created before the download choice, and it must still exist
			// afterwards. Row 1 then reads Downloaded and its menu gains group 19.
			File cached = cachedTrack(section, 1);
			select(screen, 12, 1);
			assertTrue(section, cached.exists());
			assertEquals(section, "Downloaded", text(row(screen, 1), R.id.row_state));
			assertTrue(section, menu(screen, 1).contains(19));
		}
	}

	@Test
	public void rowsFollowADownloadADeleteAndACancel() throws Exception {
		for (String name : host.launcherScreens()) {
			Activity screen = host.launch(name);
			String section = name.substring(name.lastIndexOf('.') + 1);
			// On every launcher screen, a cached file plus group 12 gives Downloaded, and group 19
			// then returns the row to Ready.
			cachedTrack(section, 1);
			select(screen, 12, 1);
			assertEquals(section, "Downloaded", text(row(screen, 1), R.id.row_state));
			select(screen, 19, 1);
			assertEquals(section, "Ready", text(row(screen, 1), R.id.row_state));
		}

		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// This handler blocks until release, or for at most 10 seconds, so the download stays in
		// progress while the row is checked.
		server.createContext("/evening.mp3", exchange -> {
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Length 0 sends an open-ended body, and closing at once ends it empty.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		Audio559892 screen = start();
		screen.onContextItemSelected(menuItem(12, 1));
		Intent download = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// onHandleIntent runs on its own thread because it blocks on the server. The requested
		// latch confirms the request arrived before the main looper is idled to show Downloading.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading", text(row(screen, 1), R.id.row_state));

		screen.onContextItemSelected(menuItem(13, 1));
		// The group-13 intent goes to the same downloader instance, with start id 2, while the
		// first transfer is still blocked. Only then is the server released.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		release.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// join and idle let the worker finish and the main looper deliver the last state before
		// the row is read.
		assertEquals("Cancelled", text(row(screen, 1), R.id.row_state));
	}

	@Test
	public void theTrackMenuOffersPauseAndStopForTheCurrentTrackAndStartFromTheBeginning() throws Exception {
		Audio559892 screen = start();
		row(screen, 1).performClick();
		host.run();
		// With row 1 playing, its menu has groups 16, 17 and 18. Row 0 has 18 but not 16, and the
		// live row 2 lacks 18.
		assertTrue(menu(screen, 1).containsAll(List.of(16, 17, 18)));
		assertFalse(menu(screen, 0).contains(16));
		assertTrue(menu(screen, 0).contains(18));
		assertFalse(menu(screen, 2).contains(18));

		select(screen, 16, 1);
		assertTrue(host.audioService.isPaused());
	}

	@Test
	public void startFromTheBeginningRewindsOnlyThePlayingTrack() throws Exception {
		for (String section : SECTIONS) {
			Activity screen = host.launch("com.mivorio.dev683406.app1001962." + section);
			row(screen, 1).performClick();
			host.run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			select(screen, 18, 0);
			// Group 18 on row 0, which is not playing, leaves the position at 3000 ms or more.
			// Group 18 on row 1 brings it below 3000.
			assertTrue(section, host.audioService.getPosition() >= 3000);
			select(screen, 18, 1);
			assertTrue(section, host.audioService.getPosition() < 3000);
		}
	}

	@Test
	public void screen559890StartedAgainWhileItsListPlaysShowsAndMovesThatTrack() throws Exception {
		Activity first = host.launch(Audio559890.class.getName());
		row(first, 0).performClick();
		host.run();

		// A second launch while the first screen's track plays shows that track, Flute, with pause
		// visible. Next from the new screen moves the service on to Classic hour.
		Activity again = host.launch(Audio559890.class.getName());
		assertEquals("Flute", text(again.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
		again.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Classic hour", host.audioService.getNowPlayingText());
	}

	@Test
	public void screen559893KeepsThePausedTrackWhenItsListIsLoadedAgain() throws Exception {
		Activity screen = host.launch(Audio559893.class.getName());
		row(screen, 1).performClick();
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen.findViewById(R.id.pause).performClick();

		// The same resource list is loaded again through the service while the track is paused.
		// Play must then resume Morning jazz at 3000 ms or more instead of starting over.
		loadSaved("Audio559893", sectionList("Audio559893").withResources(host.app, R.array.Audio559893_track_files,
				R.array.Audio559893_track_titles, R.array.Audio559893_track_descriptions, R.array.Audio559893_track_types).build());
		screen.findViewById(R.id.play).performClick();
		host.run();
		assertEquals("Morning jazz", host.audioService.getNowPlayingText());
		assertTrue(host.audioService.getPosition() >= 3000);
	}

	@Test
	public void refreshExpandsThePlaylistThroughThePlaylistService() throws Exception {
		Audio559892 screen = start();
		assertEquals("Local evening", text(row(screen, 1), R.id.row_title));

		option(screen, R.id.refresh);
		// After the refresh option, row 1 no longer shows the saved title Local evening but
		// Evening.
		assertEquals("Evening", text(row(screen, 1), R.id.row_title));
	}

	@Test
	public void optionsGoToCurrentTrackAndStop() throws Exception {
		Audio559892 screen = start();
		row(screen, 0).performClick();
		host.run();

		option(screen, R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		option(screen, R.id.stop);
		// The stop option leaves the service stopped and brings the play button back.
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
