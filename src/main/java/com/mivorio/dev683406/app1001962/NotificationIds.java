package com.mivorio.dev683406.app1001962;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that no other notification or PendingIntent request of this process uses. */
public final class NotificationIds {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private NotificationIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
