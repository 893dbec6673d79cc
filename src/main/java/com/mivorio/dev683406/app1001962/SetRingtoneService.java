/*
 * onHandleIntent reads the track, its asset folder and the sound type from extras under PREFIX,
 * then setSound works in a fixed order: pick the public folder, copy the bytes that openAudio
 * supplies, register the copy with the media store and make it the default. An IOException or
 * RuntimeException at any step turns the single local broadcast sent for each intent from
 * RINGTONE_SET into ERROR.
 */
package com.mivorio.dev683406.app1001962;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies its audio (an asset
 * under the playlist's folder, or the file the download cache holds for it) to the shared folder
 * for that kind of sound, adds it to the media store and sets it as the default. Answers
 * RINGTONE_SET, or ERROR where it cannot.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every extra name and both answer actions, so a client listens for PREFIX +
	 * RINGTONE_SET and PREFIX + ERROR.
	 */
	private static final String PREFIX = "com.mivorio.dev683406.app1001962.SetRingtoneService.";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// RuntimeException is caught as well as IOException, so a null track extra also ends
			// in ERROR rather than ending the worker.
			setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set the sound", e);
			result = "ERROR";
		}
		// A local broadcast matches a filter only if every category of the intent is in the
		// filter, so receivers must add CATEGORY_DEFAULT.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// With folder "Audio559892" and uri "a.mp3" the asset path is "Audio559892/a.mp3"; a null
		// or empty folder uses the uri alone.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		// Any other track must already be downloaded: its path follows the cache map's path
		// scheme, and a missing file becomes an IOException and so ERROR.
		File cached = new File(AudioCacheMap.EMPTY.createCachePath(item.uri));
		if (!cached.exists())
			throw new IOException("Not downloaded: " + item.uri);
		return new FileInputStream(cached);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type value other than alarm or notification goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The copy is named after the last path segment of the track's uri, so a later track with
		// the same file name replaces it.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				Uri.parse(item.uri).getLastPathSegment());
		// mkdirs makes the shared folder on first use; its result is not checked, so a failure
		// shows up as the FileOutputStream's exception.
		target.getParentFile().mkdirs();
		// Both streams are closed before the media store is told of the file, including when the
		// copy fails part way.
		try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; )
				out.write(buffer, 0, count);
		}

		// The type is guessed from the file's extension; an extension that yields no guess falls
		// back to audio/mpeg.
		String mimeType = URLConnection.guessContentTypeFromName(target.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For the three RingtoneManager types exactly one role flag is true; any other type value
		// sets none, although its file lands among the ringtones.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// The collection, internal or external, is chosen from the copy's path.
		Uri collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
		// An earlier copy of the same file is replaced rather than listed twice.
		resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
		// A null insert gives no uri to make the default, so it counts as failure.
		Uri sound = resolver.insert(collection, values);
		if (sound == null)
			throw new IOException("The media store did not take " + target);
		// The default is read back after it is set, and any value other than the new uri counts as
		// failure.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			throw new IOException("The default sound was not changed");
	}
}
