/*
 * Static helpers that check Bluetooth LE support and state, ask the user to switch Bluetooth on,
 * read this phone's address, make random text and remove a bond. The only state they keep is one
 * shared Random.
 */
package com.elmeno.easyconnect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Random;

public class BluetoothUtils {

    private static final int REQUEST_ENABLE_BT = 1;
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    public static boolean isSupportBle(Context context) {
        // The feature flag alone is not enough: a missing default adapter also gives false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBleEnable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter counts as off instead of throwing.
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to switch Bluetooth on. */
    public static void enableBluetooth(Activity activity) {
        // The user's answer arrives in the activity's onActivityResult with request code 1.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    /** This phone's own Bluetooth address, such as 00:11:22:AA:BB:CC. */
    public static String getMac() {
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    /** length random letters or digits. */
    public static String getStringRandom(int length) {
        StringBuilder builder = new StringBuilder();
        // Each character is drawn uniformly from the 62 in CHARACTERS; a length of 0 or less gives
        // an empty string.
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static boolean unboundDevice(BluetoothDevice device) {
        return StrUtil.unpairDevice(device);
    }
}
