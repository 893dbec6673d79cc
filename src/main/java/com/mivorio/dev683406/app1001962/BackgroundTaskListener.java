package com.mivorio.dev683406.app1001962;

/** Hears how a background lookup ended; the result is the task's own result type. */
public interface BackgroundTaskListener {
	void onAsyncTaskCompleted(Object result);

	/** The lookup of source failed: a listener that takes no failures hears the empty result. */
	default void onAsyncTaskFailed(String source) {
		onAsyncTaskCompleted(AudioResult.empty());
	}

	/** The lookup was cancelled; a listener whose caller cancels it itself need not hear it. */
	default void onAsyncTaskCancelled(Object result) {
	}
}
