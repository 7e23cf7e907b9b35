/*
 * Keeps a proxy for the input device profile and uses it to connect or disconnect a badge, while
 * pairing goes straight through the device. The proxy arrives asynchronously after construction,
 * so connect and unPair do nothing but log until it is bound.
 */
package com.elmeno.easyconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Pairs and connects a badge through the Bluetooth HID host (input device) profile of API 14 to 24,
 * whose proxy methods are hidden and so are called by reflection.
 */
public class HidConncetUtil {

    /** BluetoothProfile.INPUT_DEVICE, hidden in those API levels. */
    private static final int INPUT_DEVICE = 4;

    /**
     * Set by the service listener when the proxy connects and cleared when it disconnects; null
     * until the first callback.
     */
    private BluetoothProfile mInputDevice;

    public HidConncetUtil(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mInputDevice = proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mInputDevice = null;
                }
            }, INPUT_DEVICE);
        }
    }

    public void pair(BluetoothDevice device) {
        // Bonding starts only when the device is not already bonded; createBond returns at once
        // and the result comes later as a bond state broadcast.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            device.createBond();
        }
    }

    /** Drops the input device connection; the caller removes the bond itself. */
    public void unPair(BluetoothDevice device) {
        invoke("disconnect", device);
    }

    public void connect(BluetoothDevice device) {
        invoke("connect", device);
    }

    private void invoke(String method, BluetoothDevice device) {
        if (mInputDevice == null) {
            StrUtil.log("input device profile not connected");
            return;
        }
        try {
            // Looks up a public one-argument method of that name on the proxy's runtime class, so
            // a missing method is caught below and only logged.
            mInputDevice.getClass().getMethod(method, BluetoothDevice.class).invoke(mInputDevice, device);
        } catch (Exception e) {
            StrUtil.log(method + ": " + e.getMessage());
        }
    }
}
