package com.mivorio.dev683406.app1001962;

/** Callbacks of a live stream's status lookup. */
final class ResultCallbacks {
	private ResultCallbacks() {
	}

	interface ResultListener extends BackgroundTaskListener {
		void onResult(AudioResult result);

		/** The status page of this stream could not be read; errCode -1 and -3 mean it was not a status page. */
		void onFailure(String html, int errCode);

		/** A failed lookup of the stream's URL is failure -1; the track's info then shows without status. */
		@Override
		default void onAsyncTaskFailed(String url) {
			onFailure(url, -1);
			onResult(AudioResult.empty());
		}

		@Override
		default void onAsyncTaskCompleted(Object result) {
			onResult((AudioResult) result);
		}
	}
}
