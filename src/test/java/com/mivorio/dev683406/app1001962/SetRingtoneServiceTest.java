/*
 * Runs SetRingtoneService synchronously under Robolectric and checks both what it broadcasts and
 * what it writes. A fake media-store provider registered under MediaStore.AUTHORITY captures the
 * rows the service inserts. A local broadcast receiver records the suffix of each RINGTONE_SET or
 * ERROR answer in arrival order. Each test calls set once per request, then reads the default
 * ringtone, alarm or notification URI back from RingtoneManager and looks that URI up among the
 * captured rows.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev683406.app1001962.SetRingtoneService.";

	/** The device's media store, the host's part: it keeps what is inserted and its MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Every inserted row, keyed by the URI insert returned, so a test can fetch the row that
		 * RingtoneManager reports as the default.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids come from the map size: the first insert under a base URI gets id 1, the next id
			// 2. Size only grows, because delete removes nothing, so two inserts never share a
			// key.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues values = rows.get(uri);
			// Unknown URIs give null; otherwise this returns the MIME type the service stored in
			// that row.
			return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Action suffixes of the received broadcasts, such as RINGTONE_SET, in delivery order; JUnit
	 * makes a fresh list for each test.
	 */
	private final List<String> answers = new ArrayList<>();
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		// Registering under MediaStore.AUTHORITY sends the service's content-resolver inserts to
		// this instance, which the tests then inspect.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Listing the default category lets broadcasts that carry it still match; an intent with
		// no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after PREFIX, so an action of PREFIX plus ERROR is recorded
				// as ERROR.
				answers.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(application, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio559892")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's intent handling on the test thread, so the work is
		// finished when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so answers stays empty until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetTrackBecomesTheDefaultRingtoneOrAlarm() {
		AudioItem intro = PlaylistTest.section559892(application).getItem(0);
		set(intro, RingtoneManager.TYPE_RINGTONE);
		assertEquals("RINGTONE_SET", answers.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone URI must name a row the service inserted, flagged IS_RINGTONE and
		// titled from the item.
		assertEquals(Boolean.TRUE, mediaStore.rows.get(ringtone).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals("Intro", mediaStore.rows.get(ringtone).getAsString(MediaStore.MediaColumns.TITLE));

		set(intro, RingtoneManager.TYPE_ALARM);
		assertEquals("RINGTONE_SET", answers.get(1));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM);
		assertEquals(Boolean.TRUE, mediaStore.rows.get(alarm).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
	}

	@Test
	public void aTrackWhoseAudioCannotBeFoundGivesErrorAndChangesNoDefault() {
		set(new AudioItem("Gone", "", "missing.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		set(PlaylistTest.section559892(application).getItem(1), RingtoneManager.TYPE_NOTIFICATION);

		// The missing asset and item 1 of the section both fail, and neither call may leave a
		// notification default behind.
		assertEquals(List.of("ERROR", "ERROR"), answers);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));
	}
}
