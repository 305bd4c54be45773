/*
 * The test queues one read per constant and receives the results in declaration order.
 */
package com.ixreno.ble.constants;

/** The strings that BleService.readDeviceInfo can read. */
public enum DeviceInfo {
	Model_Number, Serial_Number, Firmware_Revision, Hardware_Revision, Software_Revision, Manufacturer_Name, Device_Name
}
