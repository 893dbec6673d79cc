package com.mivorio.dev683406.app1001962;

/** Hears the metadata a track-info lookup found, or null when it found none. */
interface TrackInfoListener extends BackgroundTaskListener {
	void onTrackInfo(AudioResult trackInfo);

	/** The lookup failed: a listener that takes no failures shows the empty result. */
	default void onError(String message) {
		onTrackInfo(AudioResult.empty());
	}

	@Override
	default void onAsyncTaskFailed(String source) {
		onError(source);
	}

	@Override
	default void onAsyncTaskCompleted(Object result) {
		onTrackInfo((AudioResult) result);
	}
}
