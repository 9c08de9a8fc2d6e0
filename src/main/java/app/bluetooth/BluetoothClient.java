/*
 * Wraps a Bluetooth adapter for an Android Context. start() looks up the adapter and registers a
 * receiver that reports adapter on/off transitions to a state listener, and stop() removes that
 * receiver. startDiscovery registers a receiver for scan broadcasts and forwards start, finish and
 * found-device events to the discovery listener. pair() starts bonding one device and reports the
 * bonded or unbonded result through the same listener. The adapter field stays null until start()
 * runs, so start() must precede any call that uses it.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.bluetooth.listener.AdapterStateListener;
import app.bluetooth.listener.ConnectionListener;
import app.bluetooth.listener.DiscoveryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothClient {
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private ConnectionListener connectionListener;
    private DiscoveryListener discoveryListener;
    private AdapterStateListener stateListener;
    /**
     * Device passed to the latest pair(); bondReceiver ignores broadcasts for any other device.
     */
    private BluetoothDevice device;
    private boolean busy;

    /**
     * Set once in initialize, from the constructor's fixed UUID string.
     */
    private UUID uuid;

    public BluetoothClient(Context context) {
        // Every instance gets the same fixed UUID, and initialize holds the field setup.
        initialize(context, UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    private void initialize(Context context, UUID uuid) {
        this.context = context;
        this.uuid = uuid;
        connectionListener = null;
        discoveryListener = null;
        stateListener = null;
        busy = false;
    }

    public void enableBluetooth() {
        // Does nothing when start() found no adapter or the adapter is already on. enable() only
        // requests the change, which arrives later through stateReceiver.
        if (adapter != null)
            if (!adapter.isEnabled())
                adapter.enable();
    }

    public List<BluetoothDevice> getBondedDevices() {
        // Copies the adapter's bonded set into a new list. adapter must have been set by start().
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public boolean isEnabled() {
        // Also false when start() has not run or no adapter was found.
        if (adapter != null) return adapter.isEnabled();
        else return false;
    }

    public void start() {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null where Bluetooth is unavailable, which leaves adapter
        // null.
        if (manager != null) adapter = manager.getAdapter();

        // The state receiver is registered even when no adapter was found, so stop() is needed to
        // unregister it.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!device.equals(changed)) return;
                @SuppressLint("MissingPermission") final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prev_bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only these three transitions unregister the receiver; others leave it
                // registered. Broadcasts naming a device other than the one stored by pair()
                // are ignored.
                if (state == BluetoothDevice.BOND_BONDED && prev_bond_state == BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(bondReceiver);
                    if (discoveryListener != null) discoveryListener.onDevicePaired(device);
                } else if (state == BluetoothDevice.BOND_NONE && prev_bond_state == BluetoothDevice.BOND_BONDED) {
                    context.unregisterReceiver(bondReceiver);
                    if (discoveryListener != null) discoveryListener.onDeviceUnpaired(device);
                } else if (state == BluetoothDevice.BOND_NONE && prev_bond_state == BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(bondReceiver);
                }
            }
        }
    };

    public void stop() {
        // Unregisters only stateReceiver. The bond and discovery receivers are removed by their
        // own flows.
        context.unregisterReceiver(stateReceiver);
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Without a state listener, state broadcasts are dropped. Values outside the
                    // four cases, such as ERROR, are ignored.
                    if (stateListener != null) {
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                stateListener.onStateOn();
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                stateListener.onStateTurningOn();
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                stateListener.onStateOff();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                stateListener.onStateTurningOff();
                                break;
                        }
                    }
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    public void pair(BluetoothDevice device) {
        // The receiver is registered before createBond is invoked, so a bond broadcast caused by
        // that call is not missed.
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        this.device = device;

        // createBond is called reflectively
        try {
            device.getClass().getMethod("createBond").invoke(device);
        } catch (Exception e) {
            // Reflection wraps failures thrown inside createBond, so the message may be null.
            // bondReceiver is unregistered on this path.
            context.unregisterReceiver(bondReceiver);
            if (discoveryListener != null) discoveryListener.onError(e.getMessage());
        }
    }

    public void setDiscoveryListener(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        // One receiver covers found devices, scan start and finish, and adapter state, so a scan
        // interrupted by Bluetooth turning off is reported as an error.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        context.registerReceiver(discoveryReceiver, intentFilter);

        // Requires the adapter set by start(). Results arrive asynchronously through
        // discoveryReceiver.
        adapter.startDiscovery();
    }

    public void unregisterDiscovery() {
        // Exceptions are swallowed because discoveryReceiver may already have unregistered itself
        // on DISCOVERY_FINISHED, and unregistering a receiver twice throws.
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception ignored) {

        }
    }

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                BluetoothDevice device;
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        if (discoveryListener != null) discoveryListener.onDiscoveryStarted();
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        // Unregisters on the finished event to end the scan flow; a later
                        // startDiscovery registers it again.
                        context.unregisterReceiver(discoveryReceiver);
                        if (discoveryListener != null) discoveryListener.onDiscoveryFinished();
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        // Each ACTION_FOUND broadcast produces one callback with the device as
                        // received, with no filtering here.
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (discoveryListener != null) discoveryListener.onDeviceFound(device);
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                        // Only STATE_OFF is reported. The receiver stays registered, so
                        // unregisterDiscovery is still needed.
                        if (state == BluetoothAdapter.STATE_OFF) {
                            if (discoveryListener != null) discoveryListener.onError("Bluetooth turned off");
                        }
                        break;
                }
            }
        }
    };
}
