/*
 * Uploads an image over the OAD service. prepare checks the link, the two OAD characteristics, the
 * file and its header, then writes the identify payload and stores the image, gatt and target.
 * startProgramming then posts writeBlock to the main looper, which sends one 18-byte frame per
 * interval until every block is out. The callback registered in the constructor lets a device
 * notification move nextBlock and stops the run when the link drops; both post their work to the
 * looper where writeBlock runs. Call prepare, wait for onPrepared, then startProgramming, and
 * release at the end.
 */
package com.ixreno.ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.util.GattUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * TI's image identify / image block OAD. The image starts with a 16-byte header: crc0, crc1,
 * version, length (in 4-byte words, little-endian at offset 6), user id, reserved. prepare writes
 * header bytes 4..15 to the image identify characteristic; startProgramming then writes the image
 * in 16-byte blocks, each as its 2-byte little-endian index followed by the block (the last one
 * padded with 0xFF). The device asks for a block by notifying its index on the image block
 * characteristic, and programming goes on from there.
 */
public class OADProxy {
	public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	static final int HEADER_SIZE = 16;
	static final int BLOCK_SIZE = 16;

	private final BleService service;
	private final OADListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private String mac;
	private byte[] image;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic blockCharacteristic;
	/**
	 * Index of the next block to send; it survives between prepare calls so that a resume can
	 * continue from it.
	 */
	private int nextBlock;
	private int interval;
	private long startTime;
	private volatile boolean programming;

	OADProxy(BleService service, OADListener listener) {
		this.service = service;
		this.listener = listener;
		if (service != null) {
			service.addBleCallBack(callBack);
		}
	}

	/**
	 * Reads the image, checks the device's OAD service and writes the image header.
	 * @param resume true to go on from the block where the last run of this proxy stopped
	 */
	public void prepare(String mac, String filepath, boolean resume) {
		BluetoothGatt gatt = service == null ? null : service.getBluetoothGatt(mac);
		if (gatt == null) {
			listener.onStatusChange(mac, OADStatus.NOT_CONNECTED);
			return;
		}
		BluetoothGattCharacteristic identify = GattUtil.getGattCharacteristic(gatt, OAD_SERVICE, IMAGE_IDENTIFY);
		BluetoothGattCharacteristic block = GattUtil.getGattCharacteristic(gatt, OAD_SERVICE, IMAGE_BLOCK);
		if (identify == null || block == null) {
			listener.onStatusChange(mac, OADStatus.NO_OAD_SERVICE);
			return;
		}
		byte[] data;
		try {
			data = Files.readAllBytes(new File(filepath).toPath());
		} catch (IOException | RuntimeException e) {
			listener.onStatusChange(mac, OADStatus.FILE_ERROR);
			return;
		}
		if (!isValidImage(data)) {
			listener.onStatusChange(mac, OADStatus.BAD_IMAGE);
			return;
		}
		// Header bytes 4..15, twelve in all, go out unencoded through send rather than the task
		// queue.
		if (!service.send(gatt, identify, Arrays.copyOfRange(data, 4, HEADER_SIZE), false)) {
			listener.onStatusChange(mac, OADStatus.WRITE_FAILED);
			return;
		}
		// nextBlock is kept only when resuming with identical bytes; the first prepare, with image
		// still null, always restarts at block 0.
		if (!resume || !Arrays.equals(data, image)) {
			nextBlock = 0;
		}
		// Fields are stored only after every check has passed, so a failed prepare leaves the last
		// image in place.
		this.mac = mac;
		this.gatt = gatt;
		this.image = data;
		this.blockCharacteristic = block;
		listener.onStatusChange(mac, OADStatus.HEADER_WRITTEN);
		listener.onPrepared(mac);
	}

	/** An image holds at least its header, and the header's length field gives its size. */
	static boolean isValidImage(byte[] data) {
		if (data.length < HEADER_SIZE) {
			return false;
		}
		// Example: bytes 6 and 7 of 00 01 give 256 words, so the file must be exactly 1024 bytes.
		int words = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
		return words * 4 == data.length;
	}

	static int blockCount(int size) {
		// Rounds up: 1024 bytes make 64 blocks, and 1028 bytes make 65.
		return (size + BLOCK_SIZE - 1) / BLOCK_SIZE;
	}

	/** The block as written: index (little-endian), then 16 bytes of the image padded with 0xFF. */
	static byte[] blockFrame(byte[] image, int index) {
		byte[] frame = new byte[2 + BLOCK_SIZE];
		// Example: index 300 (0x012C) gives 2C 01.
		frame[0] = (byte) index;
		frame[1] = (byte) (index >> 8);
		Arrays.fill(frame, 2, frame.length, (byte) 0xFF);
		int from = index * BLOCK_SIZE;
		// For block 64 of a 1028-byte image, from is 1024, so 4 bytes are copied and the other 12
		// stay 0xFF.
		System.arraycopy(image, from, frame, 2, Math.min(BLOCK_SIZE, image.length - from));
		return frame;
	}

	/** Writes one block every interval ms, after prepare reported onPrepared. */
	public void startProgramming(int interval) {
		// Ignored before a successful prepare and while a run is active; startTime is reset here,
		// so elapsed counts from this start.
		if (image == null || programming) {
			return;
		}
		this.interval = interval;
		programming = true;
		startTime = SystemClock.elapsedRealtime();
		handler.post(writeBlock);
	}

	public void stopProgramming() {
		if (programming) {
			programming = false;
			// removeCallbacks drops the pending tick, and the programming check in writeBlock
			// covers a tick already dequeued.
			handler.removeCallbacks(writeBlock);
			listener.onInterrupted(mac, writtenBytes(), image.length, elapsed());
		}
	}

	public boolean isProgramming() {
		return programming;
	}

	/** Stops programming and leaves the service. */
	public void release() {
		stopProgramming();
		if (service != null) {
			service.removeBleCallBack(callBack);
		}
	}

	private int writtenBytes() {
		// Capped because the last block is padded: 65 blocks of a 1028-byte image count as 1028
		// bytes, not 1040.
		return Math.min(nextBlock * BLOCK_SIZE, image.length);
	}

	private long elapsed() {
		return SystemClock.elapsedRealtime() - startTime;
	}

	private final Runnable writeBlock = new Runnable() {
		@Override
		public void run() {
			if (!programming) {
				return;
			}
			byte[] frame = blockFrame(image, nextBlock);
			// On failure nextBlock stays put, and stopProgramming reports onInterrupted with the
			// bytes sent so far.
			if (!service.send(gatt, blockCharacteristic, frame, false)) {
				listener.onStatusChange(mac, OADStatus.WRITE_FAILED);
				stopProgramming();
				return;
			}
			nextBlock++;
			listener.onBlockWrite(frame);
			listener.onProgressChanged(mac, writtenBytes(), image.length, elapsed());
			// Finishing clears programming directly, so no onInterrupted follows onFinished.
			if (nextBlock < blockCount(image.length)) {
				handler.postDelayed(this, interval);
			} else {
				programming = false;
				listener.onStatusChange(mac, OADStatus.SUCCESS);
				listener.onFinished(mac, image.length, elapsed());
			}
		}
	};

	private final BleCallBack callBack = new BleCallBack() {
		@Override
		public void onDisconnected(String address) {
			if (address.equals(mac)) {
				// mac is null before prepare, so no address matches; the stop is posted to run on
				// the same looper as writeBlock.
				handler.post(OADProxy.this::stopProgramming);
			}
		}

		@Override
		public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (address.equals(mac) && IMAGE_BLOCK.equals(characteristic.getUuid()) && value != null && value.length >= 2) {
				// The index is little-endian: bytes 05 00 ask for block 5, which the next tick
				// sends.
				int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
				handler.post(() -> {
					// The index is checked on the main looper against the image current at that
					// moment; an index past the last block is ignored.
					if (image != null && index < blockCount(image.length)) {
						nextBlock = index;
					}
				});
			}
		}
	};
}
