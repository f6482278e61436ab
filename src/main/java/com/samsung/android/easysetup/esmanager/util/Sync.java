/*
 * Acts as a one-shot gate. Threads that call waitSignal block until some thread calls signal, and
 * after that every waiter and every later caller passes straight through. A one-permit semaphore,
 * whose permit the constructor takes, does the blocking, and a flag guarded by a lock records that
 * the signal happened.
 */
package com.samsung.android.easysetup.esmanager.util;

import com.samsung.android.easysetup.utils.DLog;

import java.util.concurrent.Semaphore;

public class Sync {
	private static String TAG = "Sync";
	private final Semaphore sem;
	private boolean isSignaled = false;
	private Object lock = "";

	public Sync() {
		sem = new Semaphore(1);
		try {
			DLog.d(TAG, "creation", "");
			sem.acquire();
			DLog.d(TAG, "creation", "ok");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public boolean isSignaled() {
		synchronized (lock) {
			DLog.d(TAG, "isSignaled:", " " + isSignaled);
			return isSignaled;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DLog.d(TAG, "finalized", "");
	}

	public void waitSignal() {
		DLog.d(TAG, "waitSignal", "");
		if (!isSignaled()) {
			try {
				DLog.d(TAG, "waitSignal", "wait..");
				// Blocks until signal releases the permit, then hands it back at once so the next
				// blocked waiter can take it in turn.
				sem.acquire();
				DLog.d(TAG, "waitSignal", "got..");
				sem.release();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		DLog.d(TAG, "waitSignal", "out");
	}

	public void signal() {
		if (!isSignaled()) {
			DLog.d(TAG, "signal", "");
			sem.release();

			synchronized (lock) {
				isSignaled = true;
			}

		}
	}

}
