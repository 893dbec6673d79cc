/*
 * Subclasses supply lookUp for the first parameter passed to execute. doInBackground runs it on
 * the worker, and onPostExecute on the main thread routes the outcome: a non-null result goes to
 * onAsyncTaskCompleted, a null one to onAsyncTaskFailed with the source text kept in failedSource.
 * readMetadata is a helper that a lookUp can call with its own retriever.
 */
package com.mivorio.dev683406.app1001962;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * A track-info lookup in the background. Its listener gets the AudioResult, or hears that the lookup
 * of its source failed.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult> {
	private final BackgroundTaskListener listener;
	/**
	 * Set only when lookUp throws; if lookUp returns null without throwing, the failure callback
	 * receives null instead of the source.
	 */
	private String failedSource;

	TrackInfoTask(BackgroundTaskListener listener) {
		this.listener = listener;
	}

	protected abstract AudioResult lookUp(P source) throws IOException;

	@SafeVarargs
	@Override
	protected final AudioResult doInBackground(P... sources) {
		try {
			// Only sources[0] is looked up; any further parameters are ignored.
			return lookUp(sources[0]);
		} catch (IOException | RuntimeException e) {
			Log.w(getClass().getSimpleName(), "Lookup failed", e);
			// String.valueOf turns a null source into the text "null" instead of throwing.
			failedSource = String.valueOf(sources[0]);
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioResult result) {
		if (result == null)
			listener.onAsyncTaskFailed(failedSource);
		else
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
			// The retriever is released even when extraction throws, so the caller hands it over
			// and must not use it afterwards.
			retriever.release();
		}
	}

	private static String valueOf(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so the four fields set above are never null.
		return value != null ? value : "";
	}
}
