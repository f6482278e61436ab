/*
 * Runs posted Runnables one at a time, in posting order, on a single daemon thread started when
 * the class loads. The static post, postDelayed and cancel methods all go through one handler
 * bound to that thread's looper.
 */
package com.samsung.android.easysetup.esmanager.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.easysetup.utils.DLog;

public class SideWorkingQueue {

	private HandlerThread mHT = null;
	private static Handler sHandler;
	private static SideWorkingQueue sInstance = new SideWorkingQueue();

	private SideWorkingQueue() {
		mHT = new HandlerThread("SIDE_WORKER");
		mHT.setDaemon(true);
		mHT.start();

		sHandler = new Handler(mHT.getLooper());

	}

	public SideWorkingQueue getInstance() {
		return sInstance;
	}

	public static void post(Runnable r) {
		sHandler.post(r);
	}

	public static void postDelayed(Runnable r, long delayMilliseconds) {
		DLog.d("SideWorkingQueue", "postDelayed", "delayMilliseconds  "+delayMilliseconds);
		sHandler.postDelayed(r, delayMilliseconds);
	}

	/**
	 * Removes only pending posts of this same Runnable instance; a run already in progress is not
	 * stopped.
	 */
	public static void cancel(Runnable r) {
		sHandler.removeCallbacks(r);
	}

}
