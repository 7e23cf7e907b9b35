/*
 * Robolectric tests of the main screen, started the way the launcher starts it: the version and
 * address shown, the location, BLE and Bluetooth checks at start, the menu's scan and settings
 * actions, and the log file switch. Each test begins from a phone with everything on and changes
 * one thing before launch.
 */
package com.elmeno.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Phone.setUp(Phone.ADDRESS);
        adapter = Phone.adapter();
    }

    /** Picks an item of the main menu as the action bar would. */
    private static void pick(Activity activity, int id) {
        // The main menu is inflated into a detached RoboMenu so that a real MenuItem with that id
        // can be passed to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.main, menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void theMainScreenShowsTheVersionAndThisPhonesAddress() throws Exception {
        Activity activity = Phone.launch().get();

        assertEquals("1.01.011", Phone.text(activity, R.id.version));
        assertEquals(activity.getString(R.string.bluetoothaddress) + " - " + Phone.ADDRESS,
                Phone.text(activity, R.id.btmac));
    }

    @Test
    public void withLocationOffTheUserIsSentToLocationSettings() throws Exception {
        LocationManager location = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off before launch so that the check at creation fails.
        shadowOf(location).setLocationEnabled(false);
        Activity activity = Phone.launch().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.nogps), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the settings intent has been started before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothLeTheScreenEnds() throws Exception {
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity activity = Phone.launch().get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.notsupportBLE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothThatIsOffIsSwitchedOn() throws Exception {
        // Bluetooth starts off; the screen is expected both to switch it on and to send the system
        // enable request.
        shadowOf(adapter).setEnabled(false);
        Activity activity = Phone.launch().get();

        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scanRemovesEveryBondAndScansAgainOrAsksForBluetooth() throws Exception {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String address : new String[]{"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setCreatedBond(true);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        // Both devices are reported as bonded, so the scan action has bonds to remove.
        shadowOf(adapter).setBondedDevices(bonded);
        Activity activity = Phone.launch().get();
        // The scan started at launch is stopped first, so the single callback counted below can
        // only come from the menu's scan.
        adapter.stopLeScan(shadowOf(adapter).getSingleLeScanCallback());

        pick(activity, R.id.scan);
        for (BluetoothDevice device : bonded) {
            assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        }
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // With Bluetooth off, the same action should only ask for Bluetooth with a toast.
        shadowOf(adapter).setEnabled(false);
        pick(activity, R.id.scan);
        assertEquals(activity.getString(R.string.openbluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStopsTheScanAndOpensSettingsWithTheBarcodeType() throws Exception {
        Activity activity = Phone.launch().get();
        // Picking settings can call System.exit, expected with status 0, so a security manager
        // turns the exit into an exception the test can catch; the previous manager is put back in
        // finally.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes, including putting the old manager
            // back.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            pick(activity, R.id.action_cart);
        } catch (SecurityException exit) {
            // Reached only if exit was called; if it never is, the checks below still run.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(system);
        }

        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // No type is stored in this test, so "2D" is the default that Settings receives.
        assertEquals("2D", settings.getStringExtra("barcodetype"));
    }

    @Test
    public void theLogFileGetsLinesOnlyWhileSavelogIsOn() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "easyconnect/log");
        // The flag is read from preferences at launch, so it is committed before each launch.
        Phone.app().getSharedPreferences("info", Activity.MODE_PRIVATE).edit().putBoolean("savelog", false).commit();
        Phone.launch();
        // Launching with the flag off must leave no log file at all, not even an empty one.
        assertFalse(log.exists());

        Phone.app().getSharedPreferences("info", Activity.MODE_PRIVATE).edit().putBoolean("savelog", true).commit();
        Phone.launch();
        // The activity writes a line naming onCreate, which reaches the file once saving is on.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("onCreate"));
    }
}
