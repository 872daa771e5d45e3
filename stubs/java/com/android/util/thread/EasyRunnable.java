/*
 * Stand-in for EasyRunnable of the unpublished com.android.util helper library: a task that keeps
 * the arguments it was created with and hands them to runBody on the worker thread.
 */
package com.android.util.thread;

import android.util.Log;

public abstract class EasyRunnable implements Runnable {

	private final Object[] params;

	public EasyRunnable(Object... params) {
		this.params = params;
	}

	protected abstract void runBody(Object... params);

	@Override
	public void run() {
		try {
			runBody(params);
		} catch (Throwable e) {
			Log.e("EasyRunnable", "任务出错", e);
		}
	}
}
