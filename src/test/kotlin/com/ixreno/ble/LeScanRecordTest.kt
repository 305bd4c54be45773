/*
 * Checks how LeScanRecord parses advertising data, which is a run of structures, each a length
 * byte, a type byte and length minus one data bytes. The record must prefer the complete name and
 * gather every service UUID list in order. It must stop at a zero-length structure and ignore a
 * structure that runs past the end.
 */
package com.ixreno.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.UUID

class LeScanRecordTest {
    /**
     * Widens a 16-bit UUID onto the Bluetooth base UUID.
     */
    private fun uuid16(v: String) = UUID.fromString("0000$v-0000-1000-8000-00805f9b34fb")

    @Test
    fun parsesNamesAndServiceUuidListsUpToThePadding() {
        val uuid128 = UUID.fromString("f000ffc0-0451-4000-b000-000000000000")
        // 128-bit UUIDs are little-endian on the air
        val uuid128Bytes = ByteArray(16) { i ->
            val b = java.nio.ByteBuffer.allocate(16).putLong(uuid128.mostSignificantBits).putLong(uuid128.leastSignificantBits).array()
            // Byte i of the air form is byte 15 - i of the big-endian form, so the UUID is written
            // reversed.
            b[15 - i]
        }
        val bytes = byteArrayOf(2, 1, 6) +
            byteArrayOf(4, 8) + "Prb".toByteArray() +                      // shortened name
            byteArrayOf(6, 9) + "Probe".toByteArray() +                    // complete name wins
            byteArrayOf(5, 2, 0x0D, 0x18, 0x0F, 0x18) +                    // incomplete 16-bit: 180D, 180F
            byteArrayOf(3, 3, 0xF0.toByte(), 0xFF.toByte()) +              // complete 16-bit: FFF0
            byteArrayOf(5, 5, 0x78, 0x56, 0x34, 0x12) +                    // complete 32-bit: 12345678
            byteArrayOf(17, 6) + uuid128Bytes +                            // incomplete 128-bit
            byteArrayOf(0, 0, 0, 3, 9, 'X'.code.toByte(), 'Y'.code.toByte()) // padding: nothing after it counts
        val record = LeScanRecord(bytes)

        // Had parsing gone past the padding, the trailing type 9 structure would have named the
        // device "XY".
        assertEquals("Probe", record.localName)
        assertEquals(listOf(uuid16("180d"), uuid16("180f"), uuid16("fff0"),
            UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"), uuid128), record.serviceUuids)
        // assertEquals on arrays compares identity, so record.bytes must be the very array passed
        // in.
        assertEquals(bytes, record.bytes)
        val text = record.toString()
        // Seven structures come before the padding (types 1, 8, 9, 2, 3, 5, 6), and toString gives
        // one line for each.
        assertEquals(7, text.lines().count { it.startsWith("type 0x") })
        // Length 6 counts the type byte and the five bytes of "Probe", shown in hex.
        assertEquals(true, text.contains("type 0x09, length 6: 50726F6265"))
    }

    @Test
    fun shortenedNameStandsWhenNoCompleteOneAndNothingIsNullWhenAbsent() {
        assertEquals("Prb", LeScanRecord(byteArrayOf(4, 8) + "Prb".toByteArray()).localName)
        val empty = LeScanRecord(byteArrayOf(2, 1, 6, 0, 0))
        assertNull(empty.localName)
        // An absent UUID list gives null, not an empty list.
        assertNull(empty.serviceUuids)
        // a structure running past the end of the record is not read
        assertNull(LeScanRecord(byteArrayOf(9, 9, 'A'.code.toByte())).localName)
    }
}
