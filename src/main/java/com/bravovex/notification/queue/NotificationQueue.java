/*
 * Runs as a worker thread that takes runnables from its blocking queue and runs them one after
 * another, waiting while the queue is empty.
 */
package com.bravovex.notification.queue;

import java.util.concurrent.BlockingQueue;

public class NotificationQueue extends Thread {
	protected BlockingQueue<Runnable> mQueue;
	protected boolean running = true;

	public NotificationQueue(BlockingQueue<Runnable> q) {
		mQueue = q;
	}

	public void postRunnable(Runnable r) {
		mQueue.add(r);
	}

	@Override
	public void run() {
		Runnable r;
		while (running) {
			try {
				r = mQueue.take();
				// Any failure thrown by a task is caught, so the loop keeps serving the tasks that
				// follow.
				r.run();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} catch (Throwable e) {
			}
		}
	}
}
