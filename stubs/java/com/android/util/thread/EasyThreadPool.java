/*
 * Stand-in for EasyThreadPool of the unpublished com.android.util helper library: a bounded pool of
 * daemon worker threads over an unbounded queue. Up to maxSize threads run at once; a thread idle for
 * keepAliveSeconds ends.
 */
package com.android.util.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EasyThreadPool {

	private final ThreadPoolExecutor executor;

	public EasyThreadPool() {
		this(3, 5, 60);
	}

	public EasyThreadPool(int coreSize, int maxSize, int keepAliveSeconds) {
		// Over an unbounded queue an executor never grows past its core size, so maxSize threads are
		// made core threads, and they too end when idle.
		executor = new ThreadPoolExecutor(maxSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "EasyThreadPool");
						t.setDaemon(true);
						return t;
					}
				});
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable r) {
		executor.execute(r);
	}
}
