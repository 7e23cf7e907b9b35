/*
 * Drives the running main screen the way a badge and the system would, by handing LE scan results
 * to the registered callback and sending Bluetooth broadcasts through the app. The tests check
 * which device gets bonded, the status text after bond and link changes, the launch of the chosen
 * app, the wait for the location permission and the timed restart of the scan.
 */
package com.elmeno.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The badge and the system's Bluetooth broadcasts, played against the running app. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * The badge's own Bluetooth address, which differs from the phone's ADDRESS that the badge
     * advertises.
     */
    private static final String BADGE = "AA:BB:CC:DD:EE:01";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Phone.setUp(Phone.ADDRESS);
        adapter = Phone.adapter();
    }

    /** An advertisement whose manufacturer data is 0xFF 0x00 and then mac as ASCII. */
    private static byte[] record(String mac) {
        // Two standard BLE advertising structures: a flags entry (length 2, type 1, value 6) and a
        // manufacturer data entry whose length 14 covers the type byte, the zero byte and the 12
        // address characters, so 3 + 15 = 18 bytes in all.
        byte[] record = new byte[18];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 14;
        record[4] = (byte) 0xFF;
        record[5] = 0;
        // mac must be 12 ASCII characters, the address without colons; a shorter string makes
        // arraycopy throw.
        System.arraycopy(mac.getBytes(StandardCharsets.US_ASCII), 0, record, 6, 12);
        return record;
    }

    private static void broadcast(String action, BluetoothDevice device) {
        Phone.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The broadcast is delivered on the main looper, so idling it runs the receivers before
        // the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecordWithThisPhonesAddressLeadsToABondAndAnotherDoesNot() throws Exception {
        Phone.launch();
        BluetoothDevice stranger = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        BluetoothDevice badge = adapter.getRemoteDevice(BADGE);
        // Both devices are set up the same way, so only the advertised address can make the
        // difference.
        shadowOf(stranger).setCreatedBond(true);
        shadowOf(badge).setCreatedBond(true);
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();

        // The stranger's advertised address differs from the phone's in the last character only.
        callback.onLeScan(stranger, -60, record("001122AABBCD"));
        callback.onLeScan(badge, -60, record("001122AABBCC"));
        // The bond is awaited for up to 50 × 100 ms = 5 s, since it need not happen on the test
        // thread.
        for (int i = 0; i < 50 && badge.getBondState() != BluetoothDevice.BOND_BONDED; i++) {
            Thread.sleep(100);
        }

        assertEquals(BluetoothDevice.BOND_BONDED, badge.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, stranger.getBondState());
        // Finding the badge also ends the scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aCompletedBondLaunchesTheAppChosenInSettings() throws Exception {
        ComponentName badgeApp = new ComponentName("com.example.badge", "com.example.badge.Main");
        // A launchable activity is registered for the package so the package has a launch intent
        // to start.
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(badgeApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(badgeApp, launcher);
        SharedPreferences info = Phone.app().getSharedPreferences("info", Activity.MODE_PRIVATE);
        // The stored package name names the app that should start after bonding.
        info.edit().putString("packagename", "com.example.badge").commit();
        Activity activity = Phone.launch().get();
        BluetoothDevice badge = adapter.getRemoteDevice(BADGE);
        shadowOf(badge).setBondState(BluetoothDevice.BOND_BONDED);

        // Only the messages due now run: the exit that follows 100 ms later does not.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, badge);

        assertEquals(activity.getString(R.string.CONNECTED), Phone.text(activity, R.id.status));
        assertEquals(badgeApp, shadowOf(Phone.app()).getNextStartedActivity().getComponent());
        // The stored startime must have been set to something other than the default 0.
        assertNotEquals(0, info.getLong("startime", 0));
    }

    @Test
    public void bondingAndADroppedLinkShowTheirStatus() throws Exception {
        Activity activity = Phone.launch().get();
        BluetoothDevice badge = adapter.getRemoteDevice(BADGE);
        shadowOf(badge).setBondState(BluetoothDevice.BOND_BONDING);

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, badge);
        assertEquals(activity.getString(R.string.Pairing), Phone.text(activity, R.id.status));

        // The launch scan is stopped first, so the one callback counted after the dropped link
        // must come from a new scan.
        adapter.stopLeScan(shadowOf(adapter).getSingleLeScanCallback());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, badge);
        assertEquals(activity.getString(R.string.DISCONNECTED), Phone.text(activity, R.id.status));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void aRecreatedScreenGetsTheBondStatusInsteadOfTheOldOne() throws Exception {
        ActivityController<? extends Activity> controller = Phone.launch();
        Activity old = controller.get();
        Activity activity = controller.recreate().get();
        BluetoothDevice badge = adapter.getRemoteDevice(BADGE);
        shadowOf(badge).setBondState(BluetoothDevice.BOND_BONDING);

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, badge);
        assertEquals(activity.getString(R.string.Pairing), Phone.text(activity, R.id.status));
        // The old activity's status stays empty, so the broadcast reaches only the recreated
        // screen.
        assertEquals("", Phone.text(old, R.id.status));
    }

    @Test
    public void theScanWaitsForTheLocationPermission() throws Exception {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = (MainActivity) Phone.launch().get();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};

        // Request code 1; a denial leaves the scan off and a grant starts it.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void withNoBadgeFoundTheScanIsRestartedEveryFewSeconds() throws Exception {
        Phone.launch();

        // After 7 s the first scan is gone and by 8 s a new one is registered, so the stop and the
        // restart both fall within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
