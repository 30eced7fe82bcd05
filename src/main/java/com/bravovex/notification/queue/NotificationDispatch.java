/*
 * Lazily creates one shared NotificationQueue worker thread backed by an unbounded FIFO queue and
 * hands runnables to it, so dispatched work runs one task at a time in posting order.
 */
package com.bravovex.notification.queue;

import java.util.concurrent.LinkedBlockingQueue;

public class NotificationDispatch {

	protected static NotificationQueue notificationQueue;

	public static NotificationQueue getNotificationQueue() {
		if (notificationQueue == null) {
			notificationQueue = new NotificationQueue(
					new LinkedBlockingQueue<Runnable>());
			notificationQueue.setPriority(Thread.NORM_PRIORITY + 1);
			notificationQueue.start();
		} else {
			if (!notificationQueue.isAlive()) {
				notificationQueue.start();
			}
		}
		return notificationQueue;
	}
	
	public static void dispatch(Runnable r) {
		// The class lock stops concurrent dispatch calls from building two queues.
		synchronized (NotificationDispatch.class) {
			getNotificationQueue().postRunnable(r);
		}
	}
	
}
