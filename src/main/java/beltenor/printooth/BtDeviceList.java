/*
 * Lets the user pick a Bluetooth device, typically a printer, from the paired devices and returns
 * its address to the caller. onCreate starts discovery, asks for Bluetooth to be enabled and wires
 * the list. loadDevices rebuilds the shared devices list from the bonded devices. It runs on
 * creation, on pull-to-refresh and after an accepted enable prompt. Tapping a row cancels
 * discovery, sets the address as the result and closes the activity.
 */
package beltenor.printooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Set;

import app.main.BaseSupermarketActivity;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;

public class BtDeviceList extends BaseSupermarketActivity
{
    /**
     * Used both to list bonded devices and to cancel discovery when a device is picked.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    MyRecyclerView recyclerView;
    DeviceAdapter adapter;
    SwipeRefreshLayout swipeRefresh;

    /**
     * The list DeviceAdapter reads from. loadDevices refills it in place, so the adapter keeps the
     * same reference.
     */
    ArrayList<BtDevice> devices = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // a declined bluetooth enable request does not reload the list
        if (requestCode == 1000 && resultCode != RESULT_OK)
            return;

        // For any request code, only an OK result leads on to reloading the list.
        if (resultCode != RESULT_OK)
            return;

        loadDevices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_printer);

        swipeRefresh = findViewById(R.id.refreshLayout);
        title = getString(R.string.select_printer);
        AppUtils.checkLocationPermission(this);


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startDiscovery();

        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1000 marks the enable-Bluetooth prompt, and onActivityResult reloads
        // the list when it is accepted.
        startActivityForResult(i, 1000);

        recyclerView = findViewById(R.id.recycler_view);

        // Row changes never change the RecyclerView's own size, so it can skip remeasuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));

        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reruns loadDevices, which turns the spinner off again itself.
        swipeRefresh.setOnRefreshListener(this::loadDevices);

        // Loads right away, without waiting for the enable prompt. An accepted prompt loads the
        // list again.
        loadDevices();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    void loadDevices()
    {
        // Clearing first keeps repeated loads from duplicating rows.
        devices.clear();
        swipeRefresh.setRefreshing(true);

        // Only bonded devices are listed, so a device that is nearby but unpaired never appears
        // here.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice d : pairedDevices)
        {
            BtDevice device = new BtDevice();
            device.name = d.getName();
            device.address = d.getAddress();
            device.device = d;

            devices.add(device);
        }

        // A full refresh notification, because the whole list was replaced.
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
    }


   public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>
   {
       /**
        * The chosen device's address goes back in the "bt_id" extra with RESULT_OK, for the
        * launching activity to read.
        */
       private void onDeviceClicked(BtDevice device , View v)
       {
           // Discovery that is still running is stopped before the screen closes, since an active
           // scan slows Bluetooth connections.
           bluetoothAdapter.cancelDiscovery();
           Intent intent = new Intent();
           intent.putExtra("bt_id", device.address);
           setResult(RESULT_OK, intent);

           finish();
       }

       @Override
       public void onBindViewHolder(DeviceViewHolder holder, int position)
       {
            BtDevice device = devices.get(position);
            holder.nameText.setText(device.name);

            // The else branch clears the icon so a recycled row does not keep the icon of a device
            // it showed earlier.
            if (AppUtils.isAudioDevice(device.device))
                holder.iconText.setText(getString(R.string.ic_print));
            else
                holder.iconText.setText("");


            // Bond state is read at bind time. If it matches none of the three states, the row
            // keeps whatever text it had before.
            if (device.device.getBondState() == BluetoothDevice.BOND_BONDED)
                holder.pairStatusText.setText(getString(R.string.paired));
            else if (device.device.getBondState() == BluetoothDevice.BOND_BONDING)
                holder.pairStatusText.setText(getString(R.string.pairing));
            else if (device.device.getBondState()  == BluetoothDevice.BOND_NONE)
                holder.pairStatusText.setText(getString(R.string.not_paired));

            // The lambda captures this position's device, so each click reports the row that was
            // tapped.
            holder.rootLayout.setOnClickListener(v -> onDeviceClicked(device , v));
       }

       @Override
       public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
       {
           LayoutInflater inflater = LayoutInflater.from(getActivity());
           View view = inflater.inflate(R.layout.bluetooth_device_single, parent, false);
           return new DeviceViewHolder(view);
       }

       @Override
       public int getItemCount()
       {
           return devices.size();
       }

       class DeviceViewHolder extends RecyclerView.ViewHolder
       {
            LinearLayout rootLayout;
            TextView nameText , iconText , pairStatusText;

           DeviceViewHolder(View itemView) {
               super(itemView);
               rootLayout = itemView.findViewById(R.id.lytRoot);
               nameText = itemView.findViewById(R.id.name);
               iconText = itemView.findViewById(R.id.icon);
               pairStatusText = itemView.findViewById(R.id.pairStatus);
               // Fonts are applied once per inflated row, not on every bind.
               AppUtils.applyFontsRecursive(rootLayout);
           }
       }
   }


   /**
    * Holds the displayed name and address next to the BluetoothDevice, which is kept for the
    * bond-state and device-type checks.
    */
   static class BtDevice
   {
       String address;
       String name;
       BluetoothDevice device;
   }
}
