package com.mivorio.dev683406.app1001962;

/** Hears the metadata a track-info lookup found, or null when it found none. */
interface TrackInfoListener extends BackgroundTaskListener {
	void onTrackInfo(AudioResult trackInfo);

	@Override
	default void onAsyncTaskCompleted(Object result) {
		onTrackInfo((AudioResult) result);
	}
}
