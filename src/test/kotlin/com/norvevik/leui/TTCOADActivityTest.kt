/*
 * Robolectric tests of TTCOADActivity. Each test saves preferences, opens the screen through
 * TTCOADActivity.startMe from a plain activity, and links a Peripheral with or without OAD or
 * reset services through Host. It then checks buttons, log entries, progress, the writes the
 * peripheral recorded, and the callbacks left after the screen is gone. Docs answers the picker's
 * name query, while the file's bytes reach the screen through an input stream registered on the
 * shadow resolver.
 */
package com.norvevik.leui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.ixreno.ble.BleService
import com.ixreno.ble.oad.OADProxy
import com.ixreno.ble.oad.OADType
import com.ixreno.ble.oad.oadImage
import com.ixreno.gatt.GattAttributes
import com.norvevik.leui.widget.AnimTips
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A document provider that names one file, as the system's picker would; the test hands its bytes to the resolver. */
class Docs : ContentProvider() {
    /**
     * Static, so the test can set the name and file before Robolectric's instance of the provider
     * is queried.
     */
    companion object {
        var name = "fw.bin"
        lateinit var file: File
    }
    override fun onCreate() = true
    /**
     * Ignores the URI, projection and selection, and always returns one row whose only column,
     * DISPLAY_NAME, holds name.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(name)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class TTCOADActivityTest {
    private lateinit var service: BleService
    /**
     * Set in open. Tests that rebuild the screen replace it, and activity then refers to the new
     * instance.
     */
    private lateinit var controller: ActivityController<TTCOADActivity>
    private val activity get() = controller.get()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Host.app)
    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()

    @After fun tearDown() = Host.stopServices()

    private fun linked(peripheral: Peripheral) {
        // The service starts the connection and Host.link completes it with the peripheral.
        service.connect(peripheral.address, false)
        Host.link(service, peripheral)
        Host.idle()
    }

    /** Opens the screen as the app does, through TTCOADActivity.startMe. */
    private fun open(peripheral: Peripheral, connect: Boolean = true) {
        // Host.phone runs before Host.proxy. With connect false, the screen opens on a device that
        // is not linked.
        Host.phone()
        service = Host.proxy()
        if (connect) linked(peripheral)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // startMe starts the screen from caller, and that started intent is what the controller
        // builds TTCOADActivity with.
        TTCOADActivity.startMe(caller, peripheral.address, OADType.TI_OAD)
        controller = Robolectric.buildActivity(TTCOADActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        Host.idle()
    }

    /**
     * Each position is bound into a freshly created holder, so the entries are read without
     * depending on layout. Text up to the first slash is dropped before comparison.
     */
    private fun log(): List<String> {
        val list = view<RecyclerView>(R.id.logView)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, it)
            (holder.itemView as TextView).text.toString().substringAfter('/')
        }
    }

    /**
     * Returns (Start enabled, Reset enabled).
     */
    private fun enabled() = view<Button>(R.id.btnStart).isEnabled to view<Button>(R.id.btnReset).isEnabled

    @Test
    fun opensWithItsTitleAndSavedValuesAndFollowsTheLink() {
        val peripheral = Peripheral(oad = true)
        Host.phone()
        // The values are saved before the screen opens so it shows them at creation; commit()
        // writes them synchronously.
        prefs.edit().putString("com.norvevik.leui.KEY_RESET_CMD", "0A0B")
            .putString("com.norvevik.leui.KEY_OAD_FILE_PATH", oadImage(48, Host.app.filesDir).path).commit()
        open(peripheral, connect = false)
        assertEquals("TI_OAD", activity.supportActionBar!!.title)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("0A0B", text(R.id.edtResetCMD))
        assertEquals("image-48.bin", text(R.id.tvFileName))
        val tips = view<AnimTips>(R.id.animTipsView)
        assertEquals("disconnected", (tips.getChildAt(0) as TextView).text)
        assertEquals(View.VISIBLE, tips.visibility)
        // With no link, both buttons are disabled and the tips view shows disconnected.
        assertEquals(false to false, enabled())

        linked(peripheral)
        assertEquals(true to true, enabled())
        assertEquals(listOf("Connected"), log())
        peripheral.drop()
        Host.idle()
        assertEquals(false to false, enabled())
        assertEquals("Disconnected", log().last())
    }

    @Test
    fun aPickedFileIsCopiedUnderItsNameAndComesBackButNotOutsideTheFolder() {
        val peripheral = Peripheral(oad = true)
        open(peripheral)
        // The same image is served as the picked document and later compared with the copy.
        Docs.file = oadImage(48, Host.app.filesDir)
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        // Plays the picker's part: click the select icon, check that it asked for
        // ACTION_OPEN_DOCUMENT, register the bytes under a content URI of the docs.test authority,
        // and return that URI as the result.
        fun pick(name: String) {
            Docs.name = name
            view<View>(R.id.ivSelectFile).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            val uri = Uri.parse("content://docs.test/1")
            // Registered anew on each pick, because a stream can be read only once.
            shadowOf(activity.contentResolver).registerInputStream(uri, Docs.file.inputStream())
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            Host.idle()
        }
        pick("fw.bin")
        val copy = File(activity.getExternalFilesDir(null), "fw.bin")
        assertArrayEquals(Docs.file.readBytes(), copy.readBytes())
        assertEquals("fw.bin", text(R.id.tvFileName))
        assertEquals(copy.path, prefs.getString("com.norvevik.leui.KEY_OAD_FILE_PATH", null))

        // A name containing a parent step must create nothing next to the external files folder
        // and must leave the saved path on the earlier copy.
        pick("../x")
        assertFalse(File(activity.getExternalFilesDir(null)!!.parentFile, "x").exists())
        assertEquals(copy.path, prefs.getString("com.norvevik.leui.KEY_OAD_FILE_PATH", null))

        // The screen is rebuilt from the same intent, so the file name shown afterwards must come
        // from the saved path.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(TTCOADActivity::class.java, activity.intent).setup()
        Host.idle()
        assertEquals("fw.bin", text(R.id.tvFileName))
    }

    @Test
    fun startProgramsTheImageWithProgressAndStopInterruptsIt() {
        val peripheral = Peripheral(oad = true)
        Host.phone()
        // An 800-byte image, programmed as 50 blocks according to the counts below.
        prefs.edit().putString("com.norvevik.leui.KEY_OAD_FILE_PATH", oadImage(800, Host.app.filesDir).path).commit()
        open(peripheral)
        ShadowChoreographer.setPaused(true) // frames only as the clock moves, so programming keeps its pace
        val start = view<Button>(R.id.btnStart)
        start.performClick()
        Host.idle(50)
        assertEquals("Stop", start.text)
        // Sixty steps of 30 ms bring the total to 1850 ms, which is enough to send every block.
        repeat(60) { Host.idle(30) }
        assertEquals(50, log().count { it.startsWith("TX ") })
        // The last TX line is 31 00 followed by the low bytes of 785 through 800, sixteen values.
        assertEquals("TX 31 00 " + (785..800).joinToString(" ") { "%02X".format(it and 0xFF) }, log().last { it.startsWith("TX ") })
        assertEquals(100, view<ProgressBar>(R.id.progressBar).progress)
        assertEquals("100%", text(R.id.tvPercent))
        // The clock moved 1850 ms in total and the timer reads 00:00:01.
        assertEquals("00:00:01", text(R.id.tvTime))
        assertEquals("Start", start.text)
        // Each TX log line matches one IMAGE_BLOCK write recorded by the peripheral.
        assertEquals(50, peripheral.written(OADProxy.IMAGE_BLOCK).size)

        // A second run is started and, 20 ms later, stopped with the same button.
        start.performClick()
        Host.idle(20)
        start.performClick() // Stop
        Host.idle(20)
        assertEquals("Interrupted", log().last())
        assertEquals("Start", start.text)
    }

    @Test
    fun startWithoutAFileOrWithoutTheOadServiceWritesNothing() {
        // Peripheral() has no OAD service.
        val peripheral = Peripheral()
        open(peripheral)
        view<Button>(R.id.btnStart).performClick()
        // Nothing is saved yet, so Start only shows a toast.
        assertEquals("Please select a file", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString("com.norvevik.leui.KEY_OAD_FILE_PATH", oadImage(48, Host.app.filesDir).path).commit()
        // The path is saved and the screen is built again so that it picks the path up.
        controller = Robolectric.buildActivity(TTCOADActivity::class.java, activity.intent).setup()
        Host.idle()
        view<Button>(R.id.btnStart).performClick()
        Host.idle(100)
        assertEquals("The device has no OAD service", log().last())
        // Nothing was written to any characteristic, not only to the OAD ones.
        assertTrue(peripheral.writes.isEmpty())
    }

    @Test
    fun aResetDeviceShowsTheResetGroupAndWritesTheCommandAsHexOrText() {
        val peripheral = Peripheral(reset = true)
        open(peripheral)
        // With a reset service and no OAD service, Start is hidden and the reset group is shown.
        assertEquals(View.GONE, view<View>(R.id.btnStart).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.resetGroup).visibility)
        // Hex with spaces is written as the bytes 01 02 A0 and saved exactly as typed; text that
        // is not hex, such as reboot, is written as its own bytes.
        view<EditText>(R.id.edtResetCMD).setText("01 02 A0")
        view<Button>(R.id.btnReset).performClick()
        Host.idle()
        assertArrayEquals(byteArrayOf(1, 2, 0xA0.toByte()), peripheral.written(GattAttributes.TI_Reset).single())
        assertEquals("01 02 A0", prefs.getString("com.norvevik.leui.KEY_RESET_CMD", null))
        assertEquals("Write reset command: 01 02 A0", log().last())

        view<EditText>(R.id.edtResetCMD).setText("reboot")
        view<Button>(R.id.btnReset).performClick()
        assertArrayEquals("reboot".toByteArray(), peripheral.written(GattAttributes.TI_Reset).last())
    }

    @Test
    fun leavingReleasesTheProxyAndTheCallback() {
        open(Peripheral(oad = true))
        // Both lists are private fields, read by reflection before the screen is destroyed.
        val serviceCallbacks = BleService::class.java.getDeclaredField("mBleCallBacks").apply { isAccessible = true }.get(service) as List<*>
        val proxyCallbacks = LeProxy::class.java.getDeclaredField("mCallbacks").apply { isAccessible = true }.get(LeProxy.getInstance()) as List<*>
        val listeners = proxyCallbacks.size // LeProxy is one for the app: screens of earlier tests may still listen
        assertEquals(2, serviceCallbacks.size) // LeProxy's and the OAD proxy's
        controller.pause().stop().destroy()
        // After destroy, the service keeps only LeProxy's callback, and the app-wide LeProxy list
        // loses exactly this screen's listener.
        assertEquals(1 to listeners - 1, serviceCallbacks.size to proxyCallbacks.size)
    }
}
