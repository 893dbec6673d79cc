/*
 * A TrackInfoTask whose lookUp opens the URL with MediaMetadataRetriever, with no extra request
 * headers, and hands the retriever to readMetadata.
 */
package com.mivorio.dev683406.app1001962;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's metadata from its URL. */
public class AudioMetadataTask extends TrackInfoTask<String> {
	public AudioMetadataTask(BackgroundTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioResult lookUp(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readMetadata(retriever);
		} finally {
			retriever.release();
		}
	}
}
