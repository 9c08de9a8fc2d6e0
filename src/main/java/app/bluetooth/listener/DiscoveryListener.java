package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the discovery and bonding events of BluetoothClient.
 */
public interface DiscoveryListener {

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice device);

    void onDevicePaired(BluetoothDevice device);

    void onDeviceUnpaired(BluetoothDevice device);

    void onError(String message);
}
