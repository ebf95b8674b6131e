/*
 * Drives the Wi-Fi, Bluetooth and airplane-mode buttons of the panel. Wi-Fi and Bluetooth clicks
 * switch the radios directly and update their buttons at once. Broadcast receivers registered in
 * start then correct the buttons when the system reports the real state. The airplane button only
 * reflects the setting read at start; clicking it opens the wireless settings screen and closes
 * the panel. stop and release both unregister and null the receivers.
 */
package com.belvonex.controlcenter.service.tiles;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.IntentUtils;
import com.belvonex.controlcenter.views.ToolbarStateView;

public class ConnectionTile extends Tile.BaseTile implements View.OnClickListener, SlideOutService.SlideOutListener {
    private final ToolbarStateView wifiButton;
    private final ToolbarStateView bluetoothButton;
    private final ToolbarStateView airplaneButton;
    /**
     * Fetched through the application context, which outlives the panel's own context.
     */
    private WifiManager wifiManager;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver bluetoothReceiver;

    public ConnectionTile(SlideOutContent panel) {
        super(panel);

        wifiButton = findView(R.id.control_round_wifi);
        bluetoothButton = findView(R.id.control_round_bluetooth);
        airplaneButton = findView(R.id.control_round_airplane);

        wifiButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        airplaneButton.setOnClickListener(this);

        this.service().addListener(this);
        wifiManager = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void start() {
        registerWifiReceiver();
        registerBluetoothReceiver();

        // No receiver watches airplane mode, so this button only updates on the next start.
        airplaneButton.setState(this.isAirplaneModeOn());
    }

    @Override
    public void stop() {
        unregisterReceivers();
    }

    @Override
    public void release() {
        unregisterReceivers();
    }

    private void registerWifiReceiver() {
        // The button is set from the current state before any broadcast arrives.
        wifiButton.setState(wifiManager.isWifiEnabled());

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // WifiStateReceiver ignores the action and rereads isWifiEnabled, so any of these three
        // actions resyncs the button.
        filter.addAction("wifi_state");
        wifiReceiver = new WifiStateReceiver();

        service().registerReceiver(wifiReceiver, filter);
    }

    private void toggleWifi() {
        boolean wifiApplied = wifiManager.isWifiEnabled();
        // The result of setWifiEnabled is not checked. The button shows the requested state, and
        // WifiStateReceiver later sets it from the actual state.
        wifiManager.setWifiEnabled(!wifiApplied);
        Log.e("ConnectionListener", "setWiFi state: " + wifiApplied);

        wifiButton.setState(!wifiApplied);
    }

    private void registerBluetoothReceiver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter no receiver is created, bluetoothReceiver stays null, and
        // unregisterReceivers skips it.
        if (adapter == null) return;

        updateBluetoothState(adapter.getState());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver = new BluetoothStateReceiver();

        service().registerReceiver(bluetoothReceiver, filter);
    }

    private void updateBluetoothState(int state) {
        // TURNING_ON already counts as on and TURNING_OFF already counts as off, so the button
        // follows the user's intent during the transition.
        bluetoothButton.setState(state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON);
    }

    private void toggleBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(context(), "Error retrieving bluetooth adapter", Toast.LENGTH_LONG).show();
            return;
        }

        // enable and disable work asynchronously, so isEnabled may still report the old state
        // right after; BluetoothStateReceiver sets the final state.
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else {
            bluetoothAdapter.enable();
        }

        bluetoothButton.setState(bluetoothAdapter.isEnabled());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isAirplaneModeOn() {
        // A missing setting reads as 0, which means off; Settings.Global requires API 17.
        return (Settings.Global.getInt(context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    @Override
    public void onClick(View v) {
        if (v == wifiButton) {
            toggleWifi();
        } else if (v == airplaneButton) {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // activity.
            context().startActivity(IntentUtils.wirelessSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            content.closePanel();
        } else if (v == bluetoothButton) {
            toggleBluetooth();
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifiButton.setState(wifiManager.isWifiEnabled());
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // An intent without the state extra counts as STATE_OFF.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                updateBluetoothState(bluetoothState);
            }
        }
    }

    private void unregisterReceivers() {
        // Each receiver is unregistered only if it is still set, so stop followed by release does
        // no double unregistration.
        if (this.wifiReceiver != null) {
            service().unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
        if (this.bluetoothReceiver != null) {
            service().unregisterReceiver(this.bluetoothReceiver);
            this.bluetoothReceiver = null;
        }
    }
}
