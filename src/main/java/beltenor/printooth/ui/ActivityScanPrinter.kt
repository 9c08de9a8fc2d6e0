/*
 * Lists nearby and bonded Bluetooth devices so the user can pick a printer. The pick is stored
 * through ImageLoaderConfig, and the screen closes with RESULT_OK. The devices list is shared by
 * the discovery listener, the adapter and the click handler. Each discovery start reseeds that
 * list with the bonded devices, and found devices are appended to it. Lifecycle callbacks drive
 * the client: onStart starts it and schedules a discovery, onResume starts discovery, onPause
 * unregisters discovery and onStop stops the client.
 */
package beltenor.printooth.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bluetooth.BluetoothClient
import app.bluetooth.listener.DiscoveryListener
import ir.adinapp.supermarket.old.R
import app.main.BaseSupermarketActivity
import old.adinapp.supermarket.G
import printer.ImageLoaderConfig
import beltenor.AppUtils

class ActivityScanPrinter : BaseSupermarketActivity() {

    private lateinit var bluetooth: BluetoothClient
    private lateinit var adapter: DeviceAdapter
    lateinit var printers: ListView
    lateinit var txtTitle: TextView
    lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * Backing data for DeviceAdapter; every change must be followed by notifyDataSetChanged, or
     * the ListView shows stale rows or can index past the end.
     */
    private val devices = ArrayList<BluetoothDevice>()

    /**
     * No items are handed to ArrayAdapter; getCount and getView read the outer devices list
     * instead.
     */
    inner class DeviceAdapter(ctx: Context) : ArrayAdapter<BluetoothDevice>(ctx, android.R.layout.simple_list_item_1) {

        override fun getCount(): Int {
            return devices.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call; convertView is not reused.
            val view = LayoutInflater.from(context).inflate(R.layout.bluetooth_device_single, parent, false)
            // A null or empty device name falls back to the MAC address, for example an unnamed
            // printer shows as its address.
            view.findViewById<TextView>(R.id.name).text = (devices[position].name.takeIf { !it.isNullOrEmpty() } ?: devices[position].address)
            // The status label shows only for bonding or bonded devices; INVISIBLE keeps its
            // space, so rows stay aligned.
            view.findViewById<TextView>(R.id.pairStatus).visibility = if (devices[position].bondState != BluetoothDevice.BOND_NONE) View.VISIBLE else View.INVISIBLE
            view.findViewById<TextView>(R.id.pairStatus).text = when (devices[position].bondState) {
                BluetoothDevice.BOND_BONDING -> "درحال اتصال..."
                BluetoothDevice.BOND_BONDED -> "متصل شده"
                else -> ""
            }
            view.findViewById<TextView>(androidx.media.R.id.icon).typeface = G.iconFont
            view.findViewById<TextView>(R.id.pairStatus).typeface = G.fontMedium
            view.findViewById<TextView>(R.id.name).text = (devices[position].name.takeIf { !it.isNullOrEmpty() } ?: devices[position].address)
            // The print icon is set only when AppUtils.isAudioDevice accepts the device; otherwise
            // the icon keeps its layout text.
            if (AppUtils.isAudioDevice(devices[position])) {
                view.findViewById<TextView>(androidx.media.R.id.icon).text = getString(R.string.ic_print)
            }
            return view
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_printer)

        adapter = DeviceAdapter(this)
        bluetooth = BluetoothClient(getActivity())
        title = getString(R.string.select_printer)

        // The stored printer is cleared on entry, so a new selection is required before RESULT_OK
        // is returned.
        ImageLoaderConfig.clearPairedPrinter()

        setup()
    }

    private fun setup() {
        initViews()
        setupListeners()
        // Must run after initViews, because the listener callbacks write to refreshLayout and
        // txtTitle.
        bindBluetoothListener()
    }


    @SuppressLint("CheckResult")
    override fun onPause() {
        super.onPause()
        bluetooth.unregisterDiscovery()
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()
        // The stored printer is cleared again on every resume, then discovery restarts after being
        // unregistered in onPause.
        ImageLoaderConfig.clearPairedPrinter()
        bluetooth.startDiscovery()
    }

    override fun onStart() {
        super.onStart()
        bluetooth.start()
        if (!bluetooth.isEnabled()) {
            bluetooth.enableBluetooth()
        }

        // Discovery is started 500 ms after the client is started and an enable request is made,
        // on the main looper.
        Handler().postDelayed({
            restartDiscovery()
        }, 500)
    }

    override fun onStop() {
        super.onStop()
        bluetooth.stop()
    }

    @SuppressLint("CheckResult")
    private fun restartDiscovery() {
        bluetooth.startDiscovery()
    }

    private fun bindBluetoothListener() {
        bluetooth.setDiscoveryListener(object : DiscoveryListener {
            override fun onDeviceFound(device: BluetoothDevice) {
                // The check relies on BluetoothDevice equality by address, so devices already
                // seeded from the bonded list are not added twice.
                if (!devices.contains(device)) {
                    devices.add(device)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onDeviceUnpaired(device: BluetoothDevice) {
                // The stored printer is cleared only when it matches the unpaired address; the
                // list then drops the device, and discovery restarts.
                val printer = ImageLoaderConfig.getPairedPrinter()
                if (printer != null && printer.address == device.address) {
                    ImageLoaderConfig.clearPairedPrinter()
                }
                devices.remove(device)
                adapter.notifyDataSetChanged()
                bluetooth.startDiscovery()
            }

            override fun onDevicePaired(device: BluetoothDevice) {
                // A successful pairing ends the screen the same way as tapping a bonded device.
                ImageLoaderConfig.savePairedPrinter(device.name, device.address)

                adapter.notifyDataSetChanged()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onError(message: String) {
                adapter.notifyDataSetChanged()
            }

            override fun onDiscoveryStarted() {
                refreshLayout.isRefreshing = true
                txtTitle.text = getString(R.string.scaning_printer)
                // The list is reset at each discovery start and seeded with the bonded devices, so
                // paired printers appear even when they are not discoverable.
                devices.clear()
                devices.addAll(bluetooth.getBondedDevices())
                adapter.notifyDataSetChanged()
            }

            override fun onDiscoveryFinished() {
                txtTitle.text = getString(R.string.select_printer)
                refreshLayout.isRefreshing = false
            }
        })
    }

    private fun setupListeners() {
        refreshLayout.setOnRefreshListener {
            refreshScan()
        }
        printers.setOnItemClickListener { parent, view, position, id ->
            onDeviceClick(parent, view, position, id)
        }
    }

    private fun initViews() {
        printers = findViewById(R.id.printers)
        txtTitle = findViewById(R.id.txtTitle)
        refreshLayout = findViewById(R.id.refreshLayout)

        printers.adapter = adapter
    }

    @SuppressLint("CheckResult")
    private fun refreshScan() {
        bluetooth.startDiscovery()
        // A pull-to-refresh starts discovery first and then runs the location permission check.
        AppUtils.checkLocationPermission(this)
    }

    @SuppressLint("CheckResult")
    private fun onDeviceClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The choice depends on bond state: a bonded device is saved and returned, an unbonded one
        // starts pairing, and a device still bonding only triggers the refresh below.
        if (devices[position].bondState == BluetoothDevice.BOND_BONDED) {
            ImageLoaderConfig.savePairedPrinter(devices[position].name, devices[position].address)
            Log.i("ewfewfwe", "address = ${devices[position].address}")
            setResult(Activity.RESULT_OK)
            finish()
        } else if (devices[position].bondState == BluetoothDevice.BOND_NONE) {
            bluetooth.pair(devices[position])
        }
        // This runs in every case, including after finish has been requested.
        adapter.notifyDataSetChanged()
    }

    companion object
}
