package com.ixreno.ble.oad;

/** The kind of over-the-air update; its name is the update screen's title. */
public enum OADType {
	/** TI's image identify / image block OAD. */
	TI_OAD
}
