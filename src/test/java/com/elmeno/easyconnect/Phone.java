/*
 * Shared fixture for the Robolectric tests: one fake phone set up before each test, and a launch
 * helper that finds the app's entry activity the way the launcher does. Tests change single
 * settings after setUp and before launch.
 */
package com.elmeno.easyconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
/** The phone that the app runs on under Robolectric, and the launcher that starts the app. */
final class Phone {

    /**
     * The address the tests expect on screen and in the barcode; setUp gives it to the adapter.
     */
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A phone with Bluetooth LE, switched on, with the given address, location on, and the app
     * allowed to use it.
     */
    static void setUp(String address) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setAddress(address);
        shadowOf(adapter()).setEnabled(true);
        // Granting coarse location lets the scan start at launch without waiting for the
        // permission step.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the app as the launcher does: the package's MAIN/LAUNCHER intent. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Using the package's launch intent means the tests follow whichever activity the manifest
        // marks as launcher.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The text that the TextView with this id shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
