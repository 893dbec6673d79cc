package com.mivorio.dev683406.app1001962;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step twice a second on the main thread from start() until stop(). */
public class BlinkHelper {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			step.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkHelper(Runnable step) {
		this.step = step;
	}

	public void start() {
		handler.removeCallbacks(repeater);
		handler.post(repeater);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
