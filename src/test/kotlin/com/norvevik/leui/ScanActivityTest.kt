/*
 * Robolectric tests of the scan screen. Each test opens MainActivity, or the filtering subclass,
 * after preparing the phone and service through Host. It then drives the shadow LE scanner with
 * Peripheral advertisements. The tests check list rows, the permission and Bluetooth-enable flows,
 * the scan timeout, pull to refresh, sorting, menu actions and the long-press dialog.
 */
package com.norvevik.leui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixreno.ble.scan.LeScanResult
import com.ixreno.ble.scan.LeScanner
import com.norvevik.leui.entity.LEDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** A scan screen of the app that keeps one address out of its list. */
class FilteredScanActivity : ScanActivity() {
    /**
     * Returns false for that one address, so its results never become rows;
     * aScanFailureIsLoggedAndAFilteredResultStaysOut expects only the other address.
     */
    override fun onFilterDevice(scanResult: LeScanResult) = scanResult.device.address != "0A:00:00:00:00:0A"
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class ScanActivityTest {
    /**
     * Lists both permissions in the order that the result codes passed to answer() line up with.
     */
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    /**
     * A getter, so every use extracts the shadow of the adapter's current LE scanner.
     */
    private val scanner get() = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /**
     * Runs after every test, including failed ones.
     */
    @After fun tearDown() = Host.stopServices()

    /**
     * The permission state goes to Host.phone before the service and activity exist, so the screen
     * sees it during setup(), which takes the activity through to resumed.
     */
    private fun open(granted: Boolean = true, activity: Class<out ScanActivity> = MainActivity::class.java): ScanActivity {
        Host.phone(granted)
        Host.service()
        return Robolectric.buildActivity(activity).setup().get().also { Host.idle() }
    }

    private fun rows(activity: ScanActivity) = Host.rows(activity.findViewById(R.id.deviceListView))
    private fun text(row: android.view.View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /** The user answers the system's permission dialog. */
    private fun answer(activity: ScanActivity, vararg results: Int) {
        // Returns the permission request's result with the extras Android puts in it: names and
        // codes in the same order, where 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The
        // started activities are cleared afterwards so a later answer does not pick up this
        // request again.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        shadowOf(activity).clearNextStartedActivities()
        Host.idle()
    }

    private fun proceed() {
        // Clicks the positive button of whichever dialog the screen showed last.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /**
     * Throws a ClassCastException unless the latest dialog is an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun grantedAndBluetoothOnScansAtOnceAndTheScanEndsItselfAfterFiveSeconds() {
        val activity = open()
        assertEquals(1, scanner.activeScans.size)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // Turned on by hand so the test can see the timeout turn the spinner off.
        refresh.isRefreshing = true
        // 5000 ms is the five-second limit in the test's name. After it, no scan is left running
        // and refreshing is cleared.
        Host.idle(5000)
        assertTrue(scanner.activeScans.isEmpty())
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun notGrantedAsksTheSystemAndAGrantStartsTheScan() {
        val activity = open(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Nothing scans while the request is pending.
        assertTrue(scanner.activeScans.isEmpty())

        // The grant is applied to the app before the result arrives, so the screen's check after
        // the answer finds both permissions held.
        shadowOf(Host.app).grantPermissions(*permissions)
        answer(activity, 0, 0)
        assertEquals(1, scanner.activeScans.size)
    }

    @Test
    fun deniedWithRationaleShowsItAndProceedAsksAgainWithTheSameCode() {
        val activity = open(granted = false)
        val first = shadowOf(activity).lastRequestedPermission
        // Rationale for BLUETOOTH_SCAN is set before the denial arrives, so the screen shows the
        // rationale message instead of sending the user to settings.
        shadowOf(Host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        answer(activity, PackageManager.PERMISSION_DENIED, 0)
        assertEquals(Host.app.getString(R.string.no_bluetooth_scan_permission), dialogMessage())

        proceed()
        val again = shadowOf(activity).lastRequestedPermission
        // A new request object carrying the old code proves the screen asked again, not that the
        // test re-read the first request.
        assertTrue(again !== first)
        assertEquals(first.requestCode, again.requestCode)
        assertEquals(permissions.toList(), again.requestedPermissions.toList())
    }

    @Test
    fun deniedForGoodProceedOpensTheAppDetailsSettings() {
        val activity = open(granted = false)
        // Both permissions are denied and no rationale is set, which the screen handles as a
        // permanent denial; proceeding then leads to app details.
        answer(activity, -1, -1)
        proceed()
        assertAppDetails(shadowOf(activity).nextStartedActivity)
    }

    private fun assertAppDetails(intent: Intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The intent names this app through a package: URI.
        assertEquals("package:" + Host.app.packageName, intent.dataString)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndItsStateOnStartsTheScan() {
        Host.phone()
        // Bluetooth is switched off after Host.phone but before the service and activity are
        // built, so the screen finds it off at start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        Host.service()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        assertEquals(LeScanner.REQUEST_ENABLE_BT, enable.requestCode)

        // The adapter is enabled before the STATE_ON broadcast, so the adapter agrees with the
        // broadcast when the screen reacts to it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        Host.idle()
        assertEquals(1, scanner.activeScans.size)
    }

    @Test
    fun eachAddressIsOneRowWithItsNameRssiBandAndServiceCount() {
        val activity = open()
        val named = Peripheral()
        named.advertise(-59)
        // The row keeps the first RSSI, -59, rather than -30.
        named.advertise(-30) // a known address adds no row
        val advertisedOnly = Peripheral(address = "0B:00:00:00:00:0B", name = "Adv-Only")
        // Clearing the name set in init leaves the advertisement's local name as the only source
        // for the row's name.
        shadowOf(advertisedOnly.device).setName(null)
        advertisedOnly.advertise(-60)
        // An empty name means no name structure and no device name, so the row reads unknown
        // device. At -127 the RSSI text is -- and the band is rssi_0.
        val nameless = Peripheral(address = "0C:00:00:00:00:0C", name = "")
        shadowOf(nameless.device).setName(null)
        nameless.advertise(-127)
        Host.idle()

        val rows = rows(activity)
        assertEquals(listOf("LE-Probe", "Adv-Only", "unknown device"), rows.map { text(it, R.id.device_name) })
        assertEquals(listOf(named.address, advertisedOnly.address, nameless.address), rows.map { text(it, R.id.device_address) })
        assertEquals(listOf("-59", "-60", "--"), rows.map { text(it, R.id.device_rssi_txt) })
        assertEquals(listOf(R.mipmap.rssi_5, R.mipmap.rssi_4, R.mipmap.rssi_0),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.device_rssi_img).drawable).createdFromResId })
        // The advertisement lists one 16-bit service UUID.
        assertEquals("1 service", text(rows[0], R.id.service_count))
        // The two results differ only in RSSI and still form one set entry, so LEDevice equality
        // and hashing do not depend on RSSI.
        val rescans = listOf(-59, -30).map { LEDevice(LeScanResult(named.device, it, named.advertisement)) }
        assertEquals(1, rescans.toHashSet().size) // one device in a set too
    }

    @Test
    fun rssiBandsFollowTheirLowerBounds() {
        val activity = open()
        // Each value is paired with its neighbour across a band edge. -69 is rssi_4 and -70 is
        // rssi_3; -79 is rssi_3 and -80 is rssi_2; -89 is rssi_2 and -90 is rssi_1; -126 is still
        // rssi_1. With -59 → rssi_5, -60 → rssi_4 and -127 → rssi_0 above, each band starts at its
        // lower bound.
        val rssis = listOf(-69, -70, -79, -80, -89, -90, -126)
        // The addresses end in 00 to 06, so each result gets its own row in advertising order.
        rssis.forEachIndexed { i, rssi -> Peripheral(address = "0D:00:00:00:00:0$i").advertise(rssi) }
        Host.idle()
        assertEquals(listOf(R.mipmap.rssi_4, R.mipmap.rssi_3, R.mipmap.rssi_3, R.mipmap.rssi_2, R.mipmap.rssi_2, R.mipmap.rssi_1, R.mipmap.rssi_1),
            rows(activity).map { shadowOf(it.findViewById<ImageView>(R.id.device_rssi_img).drawable).createdFromResId })
    }

    @Test
    fun pullToRefreshEmptiesTheListAndScansAgain() {
        val activity = open()
        Peripheral().advertise(once = true) // heard in the first scan only
        Host.idle(5000)
        // The first scan has ended, and its row stays.
        assertEquals(1, rows(activity).size)

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called the way a swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Host.idle()
        // The list is emptied and a new scan runs. The peripheral advertised only once, so the new
        // scan does not hear it.
        assertEquals(0, rows(activity).size)
        assertEquals(1, scanner.activeScans.size)
    }

    @Test
    fun aScanFailureIsLoggedAndAFilteredResultStaysOut() {
        val activity = open(activity = FilteredScanActivity::class.java)
        Peripheral(address = "0A:00:00:00:00:0A").advertise()
        Peripheral().advertise()
        Host.idle()
        assertEquals(listOf("C0:FF:EE:00:00:01"), rows(activity).map { text(it, R.id.device_address) })

        // SCAN_FAILED_INTERNAL_ERROR is 3, the number the log line must carry.
        scanner.scanCallbacks.first().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        assertTrue(ShadowLog.getLogsForTag("ScanActivity").any { it.msg == "onScanFailed() - error=3" })
    }

    @Test
    fun sortPutsTheStrongestFirstAndScrollsToTheTopAndSettingsOpensAppDetails() {
        val activity = open()
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sort)) // empty list: nothing to sort
        Peripheral(address = "01:00:00:00:00:01").advertise(-90)
        Peripheral(address = "02:00:00:00:00:02").advertise(-40)
        Peripheral(address = "03:00:00:00:00:03").advertise(-70)
        Host.idle()
        val list = activity.findViewById<RecyclerView>(R.id.deviceListView)
        Host.rows(list)
        // Scrolls away from the top so the next assertion shows that sorting returns to position
        // 0.
        list.scrollToPosition(2)
        shadowOf(activity).clickMenuItem(R.id.menu_sort)
        // Sorted by RSSI from strongest to weakest.
        assertEquals(listOf("-40", "-70", "-90"), Host.rows(list).map { text(it, R.id.device_rssi_txt) })
        assertEquals(0, (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition())

        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        assertAppDetails(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun longPressShowsTheAddressTheRawAdvertisementAndTheParsedRecord() {
        val activity = open()
        val peripheral = Peripheral()
        peripheral.advertise()
        Host.idle()
        // The dialog message starts with the address, then the advertisement as spaced hex in
        // brackets: 02 01 06, then 09 09 with the eight name bytes, then 03 03 F0 FF. After that
        // come the parsed local name and the 16-bit UUID in its full 128-bit Bluetooth base form.
        rows(activity)[0].performLongClick()
        val message = dialogMessage()
        assertTrue(message.startsWith("Address: ${peripheral.address}\n\n[02 01 06 09 09 4C 45 2D 50 72 6F 62 65 03 03 F0 FF]"))
        assertTrue(message.contains("Local name: LE-Probe"))
        assertTrue(message.contains("0000fff0-0000-1000-8000-00805f9b34fb"))
    }
}
