/*
 * Checks OADProxy, the TI_OAD programmer that OADManager hands out. It covers how an image is cut
 * into 16-byte blocks framed with a little-endian index, how its header is checked against its
 * size, and how programming runs over a linked peripheral. prepare writes image bytes 4 to 15 to
 * IMAGE_IDENTIFY and reports status 1, then prepared. startProgramming then writes one block per
 * interval to IMAGE_BLOCK; a block request notified by the peripheral moves the next index, and a
 * stop or a disconnect ends the run with an interrupted report. The listener turns every callback
 * into a string in events, so a whole run is compared as one list.
 */
package com.ixreno.ble.oad

import com.ixreno.api.DataUtil
import com.ixreno.ble.BleService
import com.norvevik.leui.Host
import com.norvevik.leui.Peripheral
import com.norvevik.leui.PeripheralGatt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A TI OAD image of n bytes: its header gives its length in 4-byte words. */
fun oadImage(n: Int, dir: File): File {
    val bytes = ByteArray(n) { (it + 1).toByte() }
    // Bytes 6 and 7 hold n / 4, low byte first: for n = 48 they are 12 and 0; all other bytes
    // count up from 1, so the blocks differ.
    bytes[6] = (n / 4).toByte()
    bytes[7] = (n / 4 shr 8).toByte()
    return File(dir, "image-$n.bin").apply { writeBytes(bytes) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class OADProxyTest {
    private val events = ArrayList<String>()
    private val listener = object : OADListener {
        override fun onPrepared(mac: String) { events += "prepared" }
        override fun onInterrupted(mac: String, iBytes: Int, nBytes: Int, milliseconds: Long) { events += "interrupted:$iBytes/$nBytes" }
        override fun onProgressChanged(mac: String, iBytes: Int, nBytes: Int, milliseconds: Long) { events += "progress:$iBytes/$nBytes:$milliseconds" }
        // Keeps only the first two bytes, the block index, so "block:0100" is block 1.
        override fun onBlockWrite(value: ByteArray) { events += "block:" + DataUtil.byteArrayToHex(value.copyOf(2)).replace(" ", "") }
        override fun onFinished(mac: String, nBytes: Int, milliseconds: Long) { events += "finished:$nBytes:$milliseconds" }
        override fun onStatusChange(mac: String, status: Int) { events += "status:$status" }
    }

    @After fun tearDown() = Host.stopServices()

    /**
     * Binds LeProxy to a new service, starts a connect and links the peripheral, so its services
     * are discovered before the test uses it.
     */
    private fun linked(peripheral: Peripheral): BleService {
        Host.phone()
        val service = Host.proxy()
        service.connect(peripheral.address, false)
        Host.link(service, peripheral)
        return service
    }

    @Test
    fun blocksAreIndexedLittleEndianAndTheLastIsPaddedAndTheHeaderChecksTheSize() {
        val image = ByteArray(40) { it.toByte() }
        // 40 bytes need three 16-byte blocks, the last one partial; 16 bytes need exactly one.
        assertEquals(3, OADProxy.blockCount(40))
        assertEquals(1, OADProxy.blockCount(16))
        // Block 2 starts at byte 32: its frame is index 2 in two bytes, the remaining image bytes
        // 32 to 39, then eight 0xFF bytes of padding up to 16.
        assertArrayEquals(byteArrayOf(2, 0, 32, 33, 34, 35, 36, 37, 38, 39) + ByteArray(8) { -1 }, OADProxy.blockFrame(image, 2))
        // Index 300 is 0x012C, framed low byte first as 0x2C, 0x01.
        assertArrayEquals(byteArrayOf(0x2C, 0x01), OADProxy.blockFrame(ByteArray(300 * 16 + 16), 300).copyOf(2))
        // A header of 10 words matches the 40-byte image; 11 words does not, and a 12-byte array
        // of zeros is refused as well.
        image[6] = 10
        image[7] = 0
        assertTrue(OADProxy.isValidImage(image))
        image[6] = 11
        assertFalse(OADProxy.isValidImage(image))
        assertFalse(OADProxy.isValidImage(ByteArray(12)))
    }

    @Test
    fun programmingWritesTheHeaderThenEachBlockWithItsProgressAndFinishes() {
        val peripheral = Peripheral(oad = true)
        val service = linked(peripheral)
        val file = oadImage(40 + 8, Host.app.filesDir) // 3 blocks
        val proxy = OADManager.getOADProxy(service, listener, OADType.TI_OAD)
        proxy.prepare(peripheral.address, file.path, false)
        assertArrayEquals(file.readBytes().copyOfRange(4, 16), peripheral.written(OADProxy.IMAGE_IDENTIFY).single())
        assertEquals(listOf("status:1", "prepared"), events)

        // With 30 ms between blocks, block i is written at i * 30 ms, the time that each progress
        // report carries, and Host.idle(100) covers all three.
        proxy.startProgramming(30)
        assertTrue(proxy.isProgramming)
        Host.idle(100)
        assertFalse(proxy.isProgramming)
        // After the last block come status 0 and finished, with the total of 48 bytes and 60 ms
        // elapsed.
        assertEquals(listOf("status:1", "prepared", "block:0000", "progress:16/48:0", "block:0100", "progress:32/48:30",
            "block:0200", "progress:48/48:60", "status:0", "finished:48:60"), events)
        assertArrayEquals(OADProxy.blockFrame(file.readBytes(), 2), peripheral.written(OADProxy.IMAGE_BLOCK).last())
        proxy.release()
    }

    @Test
    fun aBlockRequestMovesProgrammingAndStopOrADisconnectInterruptsIt() {
        val peripheral = Peripheral(oad = true)
        val service = linked(peripheral)
        val proxy = OADManager.getOADProxy(service, listener, OADType.TI_OAD)
        proxy.prepare(peripheral.address, oadImage(160, Host.app.filesDir).path, false) // 10 blocks
        proxy.startProgramming(30)
        Host.idle(30) // blocks 0 and 1
        // The peripheral asks for block 7, so the next write is block 7 rather than 2; stopping
        // then reports 128 of 160 bytes, the end of block 7.
        peripheral.notify(OADProxy.OAD_SERVICE, OADProxy.IMAGE_BLOCK, byteArrayOf(7, 0))
        Host.idle(30)
        proxy.stopProgramming()
        assertEquals(listOf("block:0000", "block:0100", "block:0700", "interrupted:128/160"),
            events.filter { it.startsWith("block") || it.startsWith("interrupted") })

        events.clear()
        // With resume true the run starts at block 8; Host.idle() with no time sends only that
        // block, and the drop reports 144 bytes, the end of block 8.
        proxy.prepare(peripheral.address, oadImage(160, Host.app.filesDir).path, true) // resume at block 8
        proxy.startProgramming(30)
        Host.idle()
        peripheral.drop()
        Host.idle()
        assertEquals(listOf("block:0800", "interrupted:144/160"), events.filter { it.startsWith("block") || it.startsWith("interrupted") })
        proxy.release()
    }

    @Test
    fun missingServiceBadImageOrNoLinkReportTheirStatusAndWriteNothing() {
        // This peripheral has no OAD service, reported as status 3; an address never connected
        // gives 2, a missing file 4, and a 49-byte image whose header still says 12 words gives 5.
        val peripheral = Peripheral()
        val service = linked(peripheral)
        val proxy = OADManager.getOADProxy(service, listener, OADType.TI_OAD)
        proxy.prepare(peripheral.address, oadImage(48, Host.app.filesDir).path, false)
        proxy.prepare("0B:00:00:00:00:0B", oadImage(48, Host.app.filesDir).path, false)
        val withOad = Peripheral(address = "0C:00:00:00:00:0C", oad = true)
        service.connect(withOad.address, false)
        Host.link(service, withOad)
        proxy.prepare(withOad.address, File(Host.app.filesDir, "absent.bin").path, false)
        proxy.prepare(withOad.address, oadImage(48, Host.app.filesDir).apply { appendBytes(byteArrayOf(0)) }.path, false)
        // After only failed prepares, startProgramming adds no event and nothing is written.
        proxy.startProgramming(30)
        assertEquals(listOf("status:3", "status:2", "status:4", "status:5"), events)
        assertTrue(withOad.written(OADProxy.IMAGE_IDENTIFY).isEmpty() && withOad.written(OADProxy.IMAGE_BLOCK).isEmpty())
        assertEquals("Bad image: its header does not match its size", OADStatus.getMessage(5))
    }
}
