/*
 * OADProxy reports through these: status steps and onPrepared from prepare, then a write call and
 * a progress call per block, ending in onFinished or onInterrupted.
 */
package com.ixreno.ble.oad;

/** Events of an {@link OADProxy}; iBytes of nBytes written, milliseconds since programming started. */
public interface OADListener {
	void onPrepared(String mac);

	void onInterrupted(String mac, int iBytes, int nBytes, long milliseconds);

	void onProgressChanged(String mac, int iBytes, int nBytes, long milliseconds);

	/** One block as written: its 2-byte little-endian index, then its 16 bytes. */
	void onBlockWrite(byte[] value);

	void onFinished(String mac, int nBytes, long milliseconds);

	void onStatusChange(String mac, int status);
}
