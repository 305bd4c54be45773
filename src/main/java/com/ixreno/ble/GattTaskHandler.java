/*
 * Serializes GATT requests on a thread of their own: queueTask appends a GattTask, run takes tasks
 * in arrival order, waits while service.isBusy() is true, and execute starts the read or write.
 * The service's mBusy flag, written under the service's monitor, is the hand-off: execute sets it
 * before starting and clears it only when the start fails.
 */
package com.ixreno.ble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued GATT reads and writes one at a time, in order: a task starts only once the GATT
 * callback of the previous one has cleared {@link BleService#mBusy}. When its loop ends it sends
 * the local broadcast {@link #ACTION_CANCELED}.
 */
@SuppressLint("MissingPermission")
class GattTaskHandler extends Thread {
	private static final String TAG = "GattTaskHandler";
	static final String ACTION_CANCELED = "com.ixreno.ble.GattTaskHandler.ACTION_CANCELED";
	/** How often a busy GATT is checked again, ms. */
	private static final long BUSY_POLL = 5;

	private final BleService service;
	private final LinkedBlockingQueue<GattTask> mQueue = new LinkedBlockingQueue<>();
	private volatile boolean mCanceled;

	GattTaskHandler(BleService service) {
		super(TAG);
		this.service = service;
	}

	/** @return false once the handler is cancelled */
	boolean queueTask(GattTask task) {
		// The flag is tested first, so a cancelled handler neither stores nor inspects the task.
		return !mCanceled && mQueue.offer(task);
	}

	void cancel() {
		mCanceled = true;
		// The interrupt wakes take or sleep, so the loop ends even when the queue is empty.
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (!mCanceled) {
				GattTask task = mQueue.take();
				while (service.isBusy()) {
					Thread.sleep(BUSY_POLL);
				}
				execute(task);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "interrupted");
		}
		mQueue.clear();
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(ACTION_CANCELED));
	}

	private void execute(GattTask task) {
		synchronized (service) {
			service.mBusy = true;
		}
		boolean started;
		if (task.type == GattTask.Type.write) {
			task.characteristic.setValue(task.value);
			started = task.gatt.writeCharacteristic(task.characteristic);
		} else {
			started = task.gatt.readCharacteristic(task.characteristic);
		}
		// A request that never started gets no callback, so the flag is cleared here; otherwise
		// the queue would wait forever.
		if (!started) {
			Log.w(TAG, task.type + " not started: " + task.characteristic.getUuid());
			synchronized (service) {
				service.mBusy = false;
			}
		}
	}
}
