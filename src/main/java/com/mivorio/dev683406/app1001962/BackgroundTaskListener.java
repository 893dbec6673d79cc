package com.mivorio.dev683406.app1001962;

/** Hears how a background lookup ended; the result is the task's own result type. */
public interface BackgroundTaskListener {
	void onAsyncTaskCompleted(Object result);

	void onAsyncTaskCancelled(Object result);
}
