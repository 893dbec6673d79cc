/*
 * Drives the section playlist services and AudioService on the test thread under Robolectric and
 * records both services' broadcasts in one list; last idles the main looper and returns the
 * newest. The playlist tests expand a list from the Audio559892 resource arrays, save it to JSON,
 * clear the static slot and load it back. The services whose slot accessors are named differently
 * are reached through reflection. Further tests cover a player that waits for a list, a cancel
 * before expand, missing or stale files, and AudioService's transport and repeat modes.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.IntentService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {
	/**
	 * Actions and broadcasts of the Audio559892 service are MANAGER plus "action." or
	 * "broadcast."; its extras use the EXTRA prefix, which has no section name.
	 */
	private static final String MANAGER = "com.mivorio.dev683406.app1001962.Audio559892.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev683406.app1001962.PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread as local broadcasts are delivered; order matters because last
	 * reads the newest.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + action);
		// The player's state broadcasts share the list, so after a player command last returns its
		// STATE_CHANGED intent.
		filter.addAction("com.mivorio.dev683406.app1001962.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The playlist service as Android runs it: one intent on its worker. */
	private void handle(Intent intent) {
		// A fresh service is built for each intent, so only the static playlist slot and saved
		// files carry over between calls.
		Robolectric.buildIntentService(Audio559892_PlaylistManager.class, intent).create().handleIntent();
	}

	private Intent managerIntent(String action) {
		// The explicit component names the service class, and FILENAME picks the JSON file that
		// SAVE writes and LOAD reads.
		return new Intent(MANAGER + "action." + action, null, context, Audio559892_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio559892_playlist.json");
	}

	private Intent last() {
		// LocalBroadcastManager delivers through the main looper, so it is idled first; with no
		// broadcast recorded, get throws IndexOutOfBoundsException.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void expandThenSaveThenLoadGivesTheSameTracks() {
		// A list built with only a cache key is put in the slot for EXPAND to fill from the four
		// resource arrays.
		Playlist.PlaylistExpander exemplar = new Playlist.PlaylistExpander(context);
		exemplar.cacheKey = "Audio559892/playlist_1001962_683406_559892";
		Audio559892_PlaylistManager.setCurrentPlaylist(exemplar.build());
		handle(managerIntent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559892_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559892_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559892_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559892_track_types));
		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", last().getAction());
		Playlist expanded = Audio559892_PlaylistManager.getCurrentPlaylist();
		// Expansion is expected to yield three tracks from these arrays.
		assertEquals(3, expanded.size());

		handle(managerIntent("SAVE"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", last().getAction());

		// Clearing the slot shows that LOAD rebuilds the list from the file instead of reusing the
		// one in memory.
		Audio559892_PlaylistManager.setCurrentPlaylist(null);
		// A max age of sixty seconds keeps the file that was just saved fresh.
		handle(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", last().getAction());
		// The id the LOADED broadcast carries must survive the save and the load.
		assertEquals(expanded.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The loaded list is a new object, so it is compared with isSameOrder rather than by
		// reference.
		assertTrue(Audio559892_PlaylistManager.getCurrentPlaylist().isSameOrder(expanded));
	}

	/** The sections whose screens are not in the app: their services keep the list in differently named slots. */
	@Test
	public void theOtherSectionsPlaylistServicesExpandSaveAndLoad() throws Exception {
		// Each pair is a section number and the name of its static slot, reached as
		// set<name>(Playlist) and get<name>(); {"81", "LoadedPlaylist"} gives setLoadedPlaylist
		// and getLoadedPlaylist.
		String[][] services = {{"80", "CurrentPlaylist"}, {"81", "LoadedPlaylist"}, {"82", "CurrentPlaylist"},
				{"88", "CurrentPlaylist"}, {"89", "SharedPlaylist"}};
		for (String[] service : services) {
			String prefix = "com.mivorio.dev683406.app1001962.Audio5598" + service[0] + ".PlaylistManager.";
			Class<? extends IntentService> type = Class.forName("com.mivorio.dev683406.app1001962.Audio5598" + service[0]
					+ "_PlaylistManager").asSubclass(IntentService.class);
			// The accessors may not be public, so they are made accessible before the static calls
			// with a null target.
			Method set = type.getDeclaredMethod("set" + service[1], Playlist.class);
			Method get = type.getDeclaredMethod("get" + service[1]);
			set.setAccessible(true);
			get.setAccessible(true);
			// Each section broadcasts under its own prefix, so each round adds a receiver; those
			// of earlier rounds stay registered but match only their own prefix.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
			filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					broadcasts.add(intent);
				}
			}, filter);

			Playlist.PlaylistExpander exemplar = new Playlist.PlaylistExpander(context);
			// For section "80" the key is "Audio559880/playlist".
			exemplar.cacheKey = "Audio5598" + service[0] + "/playlist";
			set.invoke(null, exemplar.build());
			// Each section saves to its own file, Audio559880_playlist.json for "80".
			String file = "Audio5598" + service[0] + "_playlist.json";
			// Every section is expanded from the Audio559892 arrays, so each round expects three
			// tracks.
			Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND", null, context, type)
					.putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559892_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559892_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559892_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559892_track_types)).create().handleIntent();
			assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", last().getAction());
			Playlist expanded = (Playlist) get.invoke(null);
			assertEquals(3, expanded.size());

			Robolectric.buildIntentService(type, new Intent(prefix + "action.SAVE", null, context, type)
					.putExtra(EXTRA + "FILENAME", file)).create().handleIntent();
			assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
			// The cast makes null the single argument; a bare null would be taken as the whole
			// varargs array, that is, no arguments.
			set.invoke(null, (Playlist) null);
			Robolectric.buildIntentService(type, new Intent(prefix + "action.LOAD", null, context, type)
					.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)).create().handleIntent();
			// The section number is the assertion message, so a failure names the service.
			assertEquals(service[0], prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
			assertTrue(service[0], ((Playlist) get.invoke(null)).isSameOrder(expanded));
		}
	}

	@Test
	public void aPlayerWaitingForAListPlaysItOnceItsServiceExpandsIt() throws Exception {
		// Every data source reports a ten-second duration to Robolectric's player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// More sections than in the save and load test, each paired with the slot name its service
		// uses.
		String[][] services = {{"80", "CurrentPlaylist"}, {"81", "LoadedPlaylist"}, {"82", "CurrentPlaylist"},
				{"83", "CurrentPlaylist"}, {"84", "CurrentPlaylist"}, {"86", "CurrentPlaylist"}, {"87", "CurrentPlaylist"},
				{"88", "CurrentPlaylist"}, {"89", "SharedPlaylist"}, {"90", "CurrentPlaylist"}, {"91", "CurrentPlaylist"},
				{"92", "CurrentPlaylist"}, {"93", "CurrentPlaylist"}};
		for (String[] service : services) {
			String prefix = "com.mivorio.dev683406.app1001962.Audio5598" + service[0] + ".PlaylistManager.";
			Class<? extends IntentService> type = Class.forName("com.mivorio.dev683406.app1001962.Audio5598" + service[0]
					+ "_PlaylistManager").asSubclass(IntentService.class);
			Method set = type.getDeclaredMethod("set" + service[1], Playlist.class);
			set.setAccessible(true);
			Playlist.PlaylistExpander exemplar = new Playlist.PlaylistExpander(context);
			exemplar.cacheKey = "Audio5598" + service[0] + "/playlist";
			// The waited list holds only a key, and its id is what the player is told to play.
			Playlist waited = exemplar.build();
			set.invoke(null, waited);

			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			// The player is asked for index 1 of the waited list and given a PendingIntent for the
			// section's service; it is expected to play only after the EXPAND below.
			player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", 1)
					.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_ID", waited.id)
					.putExtra("com.mivorio.dev683406.app1001962.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(context, 0, new Intent(context, type), 0)), 0, 1);
			// No FILENAME is given here, since only expansion is exercised.
			Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND", null, context, type)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559892_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559892_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559892_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559892_track_types)).create().handleIntent();
			// Idling runs what EXPAND posted to the main thread before the player is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(service[0], player.isPlaying());
			assertEquals(service[0], 3, player.getPlaylist().size());
			// Each round's player is destroyed before the next round builds its own.
			player.onDestroy();
		}
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() {
		// CANCEL reaches the service through onStartCommand before the EXPAND intent is handled,
		// so the cancel is already in place when expansion begins.
		Audio559892_PlaylistManager.setCurrentPlaylist(PlaylistTest.section559892(context));
		IntentServiceController<Audio559892_PlaylistManager> manager =
				Robolectric.buildIntentService(Audio559892_PlaylistManager.class, managerIntent("EXPAND")).create();
		manager.get().onStartCommand(managerIntent("CANCEL"), 0, 1);
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> errors = new ArrayList<>();
		for (Intent broadcast : broadcasts)
			if (broadcast.getAction().equals(MANAGER + "broadcast.ERROR"))
				errors.add(broadcast.getStringExtra(EXTRA + "STATUS"));
		// Exactly one ERROR broadcast is expected, with status CANCELLED_EXPANDING.
		assertEquals(List.of("CANCELLED_EXPANDING"), errors);
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception {
		// This runs before anything is saved in this test, so the first LOAD finds no file.
		handle(managerIntent("LOAD"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistLoader(PlaylistTest.section559892(context)).save(context, "Audio559892_playlist.json");
		// Sleeping 20 ms makes the file older than the 5 ms max age used next, so it reads as
		// STALE instead of fresh.
		Thread.sleep(20);
		handle(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void audioServicePlaysPausesMovesAndFollowsTheRepeatMode() {
		// Ten-second tracks let the eleven-second idles below run past the end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The binder holds the service weakly, and the test still references service, so get
		// returns that same instance.
		AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
		Playlist playlist = PlaylistTest.section559892(context);
		bound.setPlaylist(playlist);

		service.onStartCommand(new Intent(bound.getPlayAction()).putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", 0), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bound.isPlaying());
		assertEquals("Intro", bound.getNowPlayingText());
		assertEquals("Playing", last().getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE"));

		service.onStartCommand(new Intent(bound.getPauseAction()), 0, 2);
		assertTrue(bound.isPaused());
		assertEquals("Paused", last().getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE"));

		// Index 1 of this list is expected to stream, as the next checks show.
		service.onStartCommand(new Intent(bound.getNextAction()), 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(bound.isPlaying());
		assertTrue(bound.isStreaming());

		// With ONE_TRACK, eleven seconds run past the ten-second end of index 1, and the same
		// track plays again.
		bound.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(bound.isPlaying());

		service.onStartCommand(new Intent(bound.getPreviousAction()), 0, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, playlist.getCurrentIndex());

		bound.setRepeatMode(Playlist.RepeatMode.OFF);
		// Index 2 is made current with repeat OFF, so the end of that track stops playback instead
		// of moving on.
		playlist.setCurrentIndex(2);
		service.onStartCommand(new Intent(bound.getPlayAction()).putExtra("com.mivorio.dev683406.app1001962.extra.TRACK_INDEX", 2), 0, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// After index 2 ends the player is both stopped and unprepared.
		assertTrue(bound.isStopped());
		assertFalse(bound.isPrepared());
		assertEquals("Stopped", last().getStringExtra("com.mivorio.dev683406.app1001962.extra.STATE"));
	}
}
