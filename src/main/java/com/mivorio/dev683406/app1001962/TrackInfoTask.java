package com.mivorio.dev683406.app1001962;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * A track-info lookup in the background. Its listener gets the AudioResult, or AudioResult.empty()
 * when the lookup fails, so the info dialog still opens.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult> {
	private final BackgroundTaskListener listener;

	TrackInfoTask(BackgroundTaskListener listener) {
		this.listener = listener;
	}

	protected abstract AudioResult lookUp(P source) throws IOException;

	@SafeVarargs
	@Override
	protected final AudioResult doInBackground(P... sources) {
		try {
			return lookUp(sources[0]);
		} catch (IOException | RuntimeException e) {
			Log.w(getClass().getSimpleName(), "Lookup failed", e);
			return AudioResult.empty();
		}
	}

	@Override
	protected void onPostExecute(AudioResult result) {
		listener.onAsyncTaskCompleted(result);
	}

	@Override
	protected void onCancelled(AudioResult result) {
		listener.onAsyncTaskCancelled(result);
	}

	/** The title, artist, album and year that a retriever set to a track reads. */
	static AudioResult readMetadata(MediaMetadataRetriever retriever) throws IOException {
		try {
			AudioResult result = new AudioResult();
			result.title = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			result.artist = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			result.album = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			result.year = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return result;
		} finally {
			retriever.release();
		}
	}

	private static String valueOf(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
