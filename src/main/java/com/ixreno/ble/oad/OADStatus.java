/*
 * Gives each OADProxy outcome a number: HEADER_WRITTEN and SUCCESS mark progress, and every other
 * code ends a prepare or a run.
 */
package com.ixreno.ble.oad;

/** The status codes an {@link OADProxy} reports through OADListener.onStatusChange. */
public final class OADStatus {
	private OADStatus() {}

	public static final int SUCCESS = 0;
	public static final int HEADER_WRITTEN = 1;
	public static final int NOT_CONNECTED = 2;
	public static final int NO_OAD_SERVICE = 3;
	public static final int FILE_ERROR = 4;
	public static final int BAD_IMAGE = 5;
	public static final int WRITE_FAILED = 6;

	/**
	 * Turns a code into display text; any other number, such as 9, gives "Unknown status 9".
	 */
	public static String getMessage(int status) {
		switch (status) {
			case SUCCESS: return "Success: the image is programmed";
			case HEADER_WRITTEN: return "Image header written";
			case NOT_CONNECTED: return "Device not connected";
			case NO_OAD_SERVICE: return "The device has no OAD service";
			case FILE_ERROR: return "The image file cannot be read";
			case BAD_IMAGE: return "Bad image: its header does not match its size";
			case WRITE_FAILED: return "Write failed";
			default: return "Unknown status " + status;
		}
	}
}
