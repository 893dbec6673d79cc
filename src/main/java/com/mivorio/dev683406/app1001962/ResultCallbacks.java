package com.mivorio.dev683406.app1001962;

/** Callbacks of a live stream's status lookup. */
final class ResultCallbacks {
	private ResultCallbacks() {
	}

	interface ResultListener extends BackgroundTaskListener {
		void onResult(AudioResult result);

		/** The status page could not be read; errCode -1 and -3 mean it was not a status page. */
		void onFailure(String html, int errCode);

		@Override
		default void onAsyncTaskCompleted(Object result) {
			onResult((AudioResult) result);
		}
	}
}
