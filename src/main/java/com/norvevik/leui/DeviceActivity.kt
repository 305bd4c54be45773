/*
 * Shows one BLE device, taking its name and address from intent extras for the action bar,
 * optionally connecting at once, and adding the fragment from createFragment with the address as
 * an argument. A BleCallBack registered with LeProxy in onCreate and removed in onDestroy keeps
 * the screen in step with the connection: each event refreshes the menu and updates animTipsView.
 */
package com.norvevik.leui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.ixreno.ble.BleCallBack
import com.norvevik.leui.databinding.ActivityDeviceBinding
import com.norvevik.leui.entity.LEDevice

open class DeviceActivity: NorveVikBaseActivity() {

    /**
     * Stays empty when the intent has no address; then no connection is attempted and the fragment
     * gets an empty address.
     */
    private var mAddress: String = ""
    private var binding: ActivityDeviceBinding? = null
    /**
     * Read only in onCreate, so setConnectWhenEnter must be called before that point, e.g. from a
     * subclass's onCreate before it calls super.
     */
    private var mConnectWhenEnter: Boolean = true

    open fun createFragment(): DeviceFragment {
        return DeviceFragment()
    }

    override fun getContentView(): View? {
        binding = ActivityDeviceBinding.inflate(layoutInflater)
        return binding?.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name: String? = intent.getStringExtra(LEDevice.EXTRA_NAME)
        val address: String? = intent.getStringExtra(LEDevice.EXTRA_ADDRESS)
        supportActionBar?.setTitle(name)
        supportActionBar?.setSubtitle(address)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        address?.let {
            mAddress = it
            if(mConnectWhenEnter){
                connect()
            }
        }
        val args = Bundle()
        args.putString(LEDevice.EXTRA_ADDRESS, mAddress)
        val f = createFragment()
        f.arguments = args
        supportFragmentManager.beginTransaction()
            .add(R.id.frameContent, f)
            .commit()
        LeProxy.getInstance().addCallback(mBleCallBack)
    }

    fun setConnectWhenEnter(enable: Boolean){
        mConnectWhenEnter = enable
    }

    /**
     * The tip's click listener is cleared so tapping "connecting" cannot start a second attempt.
     */
    fun connect(){
        if(LeProxy.getInstance().connect(mAddress)){
            onStartConnect()
            binding?.animTipsView?.setOnClickListener(null)
            binding?.animTipsView?.show(R.string.connecting, true)
        }
    }

    // Hook for subclasses, called when a connection attempt has started
    open fun onStartConnect(){

    }

    /**
     * Runs again on each invalidateOptionsMenu, showing only the Connect or Disconnect item that
     * fits the current state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device, menu)
        val connected = LeProxy.getInstance().isConnected(mAddress)
        menu.findItem(R.id.menu_connect)?.isVisible = !connected
        menu.findItem(R.id.menu_disconnect)?.isVisible = connected
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }
        if(item.itemId == R.id.menu_connect){
            connect()
            return true
        }
        if(item.itemId == R.id.menu_disconnect){
            LeProxy.getInstance().disconnect(mAddress)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The callback is removed before the disconnect is issued, so this activity is no longer
     * registered when its own disconnect goes out.
     */
    override fun onDestroy() {
        super.onDestroy()
        LeProxy.getInstance().removeCallback(mBleCallBack)
        LeProxy.getInstance().disconnect(mAddress)
        binding = null
    }

    private val mBleCallBack = object : BleCallBack {

        override fun onConnected(address: String) {

        }

        // A timeout or disconnect makes the tip tap-to-retry by calling connect again.
        override fun onConnectTimeout(address: String) {
            runOnUiThread {
                invalidateOptionsMenu()
                binding?.animTipsView?.apply {
                    show(R.string.connect_timeout, false)
                    setOnClickListener {
                        connect()
                    }
                }
            }
        }

        // Services being discovered, not onConnected, is what hides the "connecting" tip.
        override fun onServicesDiscovered(address: String) {
            runOnUiThread {
                invalidateOptionsMenu()
                binding?.animTipsView?.hide()
            }
        }

        override fun onDisconnected(address: String) {
            runOnUiThread {
                invalidateOptionsMenu()
                binding?.animTipsView?.apply {
                    show(R.string.disconnected, false)
                    setOnClickListener {
                        connect()
                    }
                }
            }
        }

    }

}
