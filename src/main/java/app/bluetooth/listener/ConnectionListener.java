package app.bluetooth.listener;

/**
 * Listener slot of BluetoothClient for connection events.
 */
public interface ConnectionListener {
}
