package app.bluetooth.listener;

/**
 * Receives the Bluetooth adapter state changes seen by BluetoothClient.
 */
public interface AdapterStateListener {

    void onStateOn();

    void onStateTurningOn();

    void onStateOff();

    void onStateTurningOff();
}
