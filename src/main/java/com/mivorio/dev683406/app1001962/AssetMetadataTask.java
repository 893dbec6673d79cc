/*
 * Reads metadata for a track packaged as an asset: lookUp gets an open AssetFileDescriptor, points
 * a MediaMetadataRetriever at it and returns the AudioResult built by the inherited readMetadata.
 */
package com.mivorio.dev683406.app1001962;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's metadata; the retriever and the descriptor are closed afterwards. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetMetadataTask(BackgroundTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioResult lookUp(AssetFileDescriptor descriptor) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's byte range, because an asset
			// descriptor can address part of a larger file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readMetadata(retriever);
		} finally {
			retriever.release();
			descriptor.close();
		}
	}
}
