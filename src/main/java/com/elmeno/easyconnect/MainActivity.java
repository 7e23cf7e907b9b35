/*
 * Shows a barcode built from this device's Bluetooth address and watches BLE advertisements for
 * one that carries the same address after a 0xFF 0x00 marker, then bonds with the advertiser.
 * onResume reloads the "info" preferences, schedules scanning, shows a start dialog and renders
 * the barcode. Each scan result is parsed on its own thread, which unpairs any existing bond with
 * that device and calls createBond. BleStatusChangeReceiver follows the bond state; on BOND_BONDED
 * it stores the bond time, runs the HID helper, launches the configured package and posts EXIT.
 * mHandler carries status updates, delayed scan starts and the restartble retry cycle on the main
 * thread, and the preference keys barcodetype, packagename, savelog and startime link these steps
 * across visits.
 */
package com.elmeno.easyconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elmeno.badgeservice.BadgeService;
import com.elmeno.badgeservice.BmpData;
import com.elmeno.badgeservice.BmpUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

/**
 * Implements the requestPermission, getPermission, onPermissionRequestSuccess and
 * onPermissionRequestFail hooks declared by PermissionsActivity, and requests location and storage
 * permissions itself through ActivityCompat.
 */
public class MainActivity extends PermissionsActivity {

    private static final String TAG = "EasyConnect";

    /**
     * REQUEST_EXTERNAL_STORAGE also has the value 1, so a result for the storage request passes
     * the same code check in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 1;

    private ImageView barcodeimgView;
    private TextView btmac;
    private TextView version;
    private TextView statusText;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Values of msg.what that mHandler.handleMessage switches on; they must stay distinct because
     * each selects a different case.
     */
    private static final int SCANNING = 0;
    private static final int EXIT = 2;
    private static final int CONNECT_DEVICE = 1;
    private static final int SHOWDIALOG = 3;
    private static final int DISMISSDIALOG = 4;
    private static final int runapp = 5;
    private static final int restartble = 6;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Device handed to connect() when mHandler gets CONNECT_DEVICE; it is static, so every
     * instance of this activity shares it.
     */
    private static BluetoothDevice connecting_device;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * startTime is set when a bond completes, and its milliseconds are stored as "startime".
     * endTime is set on each resume and each scan result.
     */
    static Date startTime;
    static Date endTime;

    private ProgressDialog progressDialog;
    private ProgressDialog startprogressDialog;
    /**
     * Local Bluetooth address from BluetoothUtils.getMac(), read in onResume; scan results are
     * compared with it after the colons are removed.
     */
    String mac = "";
    private String mFoundDeviceAddress = "";
    private IntentFilter filter = null;

    /**
     * "1D" selects the Code 128 barcode, and any other value selects the DM code; it is reloaded
     * from preferences on every resume.
     */
    String barcodetype = "2D";
    /**
     * Package started through StrUtil.RunApp once a bond completes, read from preferences in
     * onResume with an empty default.
     */
    String packagename = "";
    boolean canRunApp = false;
    /**
     * Set under the activity lock when a matching advertisement is accepted, cleared after
     * connect() returns and again on every resume, so only one thread starts a bond at a time.
     */
    boolean isunbinddevice = false;
    BmpData bmpdata = null;
    /**
     * Tracks whether this code last started or stopped scanning; the receiver reads it so it does
     * not start a scan that is already running.
     */
    boolean isScan = false;

    Date start = null;
    /**
     * Created only on API levels 14 to 24 and null otherwise, so each use checks for null first.
     */
    private HidConncetUtil mHidConncetUtil;


    @Override
    public void requestPermission() {
        Log.i(TAG, "requestPermission");
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "checkSelfPermission");
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                Log.i(TAG, "requestPermissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored here.
        if (requestCode != PERMISSION_REQUEST_ACCESS_COARSE_LOCATION) {
            return;
        }
        // An empty grantResults array, as delivered when the request is interrupted, counts as
        // denied. On a grant, storage permission is requested next and scanning starts at once
        // with no delay.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.i(TAG, "ACCESS_COARSE_LOCATION onRequestPermissionsResult granted");
            try {
                MainActivity.verifyStoragePermissions(this);
                // A null adapter throws here and the catch only logs it, so no scan starts.
                bluetoothAdapter.startLeScan(mLeScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "onRequestPermissionsResult denied");
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * When write access to external storage is missing, it deletes easyconnect/cnf under the
     * external storage root and then requests both storage permissions. The request is
     * asynchronous, so the method returns before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                File mFile = new File(Environment.getExternalStorageDirectory() + "/easyconnect/cnf");
                if (mFile.exists()) {
                    mFile.delete();
                }
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout comes first so that findViewById works, then the HID
        // helper, the preferences and the location check, and Bluetooth is enabled last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mHidConncetUtil = new HidConncetUtil(this);
        }

        sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Logging through StrUtil defaults to on when "savelog" has never been stored.
        StrUtil.savelog = sharedPreferences.getBoolean("savelog", true);
        StrUtil.log("onCreate");

        if (!GpsUtil.isOPen(MainActivity.this)) {
            // When location services are off, the dialog's OK button opens the location settings
            // screen and finishes this activity, so the user comes back to a fresh start.
            Dialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.nogps))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 887);
                                    finish();
                                }
                            }).create();
            alertDialog.show();
        }
        barcodeimgView = findViewById(R.id.barcodeimgView);
        btmac = findViewById(R.id.btmac);
        version = findViewById(R.id.version);
        version.setText(StrUtil.getVersionName(this));
        statusText = findViewById(R.id.status);
        // finish() only schedules teardown, so the rest of onCreate still runs after this toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.notsupportBLE, Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            if (BluetoothUtils.isSupportBle(MainActivity.this)) {
                if (!BluetoothUtils.isBleEnable(MainActivity.this)) {
                    BluetoothUtils.enableBluetooth(MainActivity.this);
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.notsupportBLE), Toast.LENGTH_SHORT).show();
                finish();
            }
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() returns before the adapter is actually on; the one-second sleep
                    // blocks the main thread to give it time to switch on.
                    bluetoothAdapter.enable();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            StrUtil.log(e.getMessage());
        }

    }

    @Override
    public String[] getPermission() {
        // An empty list, because location and storage permissions are requested directly in this
        // class instead of through the base class.
        return new String[0];
    }

    @Override
    public void onPermissionRequestSuccess() {
        StrUtil.log("onPermissionRequestSuccess");
    }

    @Override
    public void onPermissionRequestFail() {
        StrUtil.log("onPermissionRequestFail");
    }

    @Override
    protected void onDestroy() {
        // Unregistering throws when the receiver was never registered, for example if registration
        // failed in onStart, so the call is wrapped and the error is only logged.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                StrUtil.log(e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each instance registers its own mReceiver on its first onStart and unregisters it in
        // onDestroy, so a recreated activity gets the broadcasts on its own views.
        if (mReceiver == null) {
            // These are the four actions that BleStatusChangeReceiver handles; a broadcast
            // receiver registered without a handler runs on the main thread.
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mReceiver = new BleStatusChangeReceiver();
            try {
                registerReceiver(mReceiver, filter);

            } catch (Exception e) {
                e.printStackTrace();
                StrUtil.log(e.getMessage());
            }
        }
    }

    /**
     * Stays null until the first onStart, which is how onStart avoids registering twice.
     */
    private BleStatusChangeReceiver mReceiver = null;

    @Override
    protected void onResume() {
        super.onResume();

        start = new Date();
        // Both flags start false on each visit, so a guard left set by an earlier bond attempt
        // cannot block matching now.
        canRunApp = false;
        isunbinddevice = false;
        statusText.setText("");

        try {
            sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
            barcodetype = sharedPreferences.getString("barcodetype", "2D");
            packagename = sharedPreferences.getString("packagename", "");
            StrUtil.log("onResume packagename=" + packagename);
        } catch (Exception e) {
            e.printStackTrace();
            StrUtil.log(e.getMessage());
        }

        // Falls back to "2D" if a null was stored, because barcodetype.equals is called on it
        // later.
        if (barcodetype == null) {
            barcodetype = "2D";
        }

        sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
        StrUtil.savelog = sharedPreferences.getBoolean("savelog", true);
        StrUtil.log("savelog=" + StrUtil.savelog);

        if (bluetoothAdapter != null) {
            try {

                endTime = new Date();
                sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
                // A stored value of 0 means no bond has been recorded, so wait stays 0 and
                // scanning starts at once.
                long startime = sharedPreferences.getLong("startime", 0);
                long wait = 0;
                if (startime != 0) {
                    Date startTime = new Date(startime);
                    StrUtil.log("startTime=" + startime + ";endTime=" + endTime + ";sleep time=" + (endTime.getTime() - new Date(startime).getTime()));
                    // Scanning starts once 7 s have passed since the last bond if that bond is
                    // under 8 s old. A bond at t and a resume at t+3000 starts it 4000 ms later;
                    // a resume at t+7500 gets max(0, -500) = 0 ms. The main thread does not wait.
                    if ((endTime.getTime() - startTime.getTime()) < 8000) {
                        StrUtil.log("less than 8 seconds");
                        wait = Math.max(0, 7000 - (endTime.getTime() - startTime.getTime()));
                    }
                }

                StrUtil.log("onResume startLeScan");
                // From API 23 on, a missing location permission means the scan is not scheduled
                // here; onRequestPermissionsResult starts it once the user grants. Below API 23,
                // permissions are granted at install, so the scan is always scheduled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mHandler.postDelayed(startScan, wait);
                    }
                } else {
                    mHandler.postDelayed(startScan, wait);
                }

                if (GpsUtil.isOPen(MainActivity.this)) {
                    // The dialog cannot be cancelled by the user; it closes on the first scan
                    // result, in onPause, or when progress ends elsewhere.
                    startprogressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.startscan), true, false);
                    // If no scan result has dismissed the dialog after 7 s, restartble stops and
                    // restarts the scan. It repeats every 4 s (1 s stopped, 3 s running) until
                    // the dialog is dismissed.
                    mHandler.sendEmptyMessageDelayed(restartble, 7000);
                }

                // Set even when scanning is only scheduled or waits on the permission prompt, so
                // the receiver will not start its own scan meanwhile.
                isScan = true;
            } catch (Exception e) {
                e.printStackTrace();
                StrUtil.log(e.getMessage());
            }
        } else {
            StrUtil.log("bluetoothAdapter = null");
        }

        try {
            sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
            // The stored "content" value is read and discarded.
            sharedPreferences.getString("content", "");
            mac = BluetoothUtils.getMac();
            StrUtil.log("mac=" + mac);
            // Builds the barcode text from the address without colons, a "|" and four calls to
            // getStringRandom(1). For example, "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF|" followed
            // by four random parts, so the barcode changes on each resume.
            String enString = mac.replaceAll(":", "") + "|"
                    + BluetoothUtils.getStringRandom(1)
                    + BluetoothUtils.getStringRandom(1)
                    + BluetoothUtils.getStringRandom(1)
                    + BluetoothUtils.getStringRandom(1);

            // The Code 128 image is shown at its natural size through WRAP_CONTENT. The DM path
            // keeps the layout size and uses a different prefix before the same enString.
            if (barcodetype.equals("1D")) {
                ViewGroup.LayoutParams layoutParams = barcodeimgView.getLayoutParams();
                //设置图片宽度
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                //设置图片高度
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                barcodeimgView.setLayoutParams(layoutParams);
                bmpdata = BadgeService.generateCode128CodeFromJNI("@WLSSBI" + enString);
            } else {
                bmpdata = BadgeService.generateDmCodeFromJNI("@SETUPE1;WLSSBI" + enString);
            }
            btmac.setText(getString(R.string.bluetoothaddress) + " - " + mac);
            // Any failure in generating or converting the barcode is logged and leaves the
            // previous image in the view.
            Bitmap bitmap = BmpUtils.rgb2Bitmap(bmpdata.bmp,
                    bmpdata.width, bmpdata.height);

            barcodeimgView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            StrUtil.log(e.getMessage());
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        StrUtil.log("onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StrUtil.log("onPause");
        // Dismissing the start dialog here also ends the restartble cycle, because that cycle only
        // continues while the dialog is showing.
        if (startprogressDialog != null) {
            startprogressDialog.dismiss();
        }
        // The scan stops while the screen is away; onResume starts it again.
        mHandler.removeCallbacks(startScan);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            isScan = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * This no-argument Handler binds to the Looper of the thread that builds the activity, which
     * is the main thread. Messages sent from scan worker threads, such as SCANNING, therefore
     * update views safely.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCANNING:
                    try {
                        // Only reached through the message queue, because scan results arrive on
                        // worker threads that must not touch the views.
                        statusText.setText(getString(R.string.Scanning));
                    } catch (Exception e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                    break;
                case CONNECT_DEVICE:
                    try {
                        connect(connecting_device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                    break;
                case EXIT:
                    try {
                        // System.exit ends the process, so finish() is reached only if exit
                        // throws.
                        System.exit(0);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                    break;
                case runapp:
                    StrUtil.RunApp(MainActivity.this, packagename);
                    break;
                case restartble:
                    // While startprogressDialog shows, the scan is stopped, started again 1 s
                    // later, and this message comes back 4 s later. Nothing waits on the main
                    // thread, so scan results and the dialog's dismissal still get through.
                    if (startprogressDialog != null && startprogressDialog.isShowing()) {
                        if (bluetoothAdapter != null) {
                            StrUtil.log("restart ble");
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            mHandler.postDelayed(startScan, 1000);
                        }
                        mHandler.sendEmptyMessageDelayed(restartble, 4000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Always run through mHandler on the main thread. onResume posts it only when the adapter is
     * non-null, and restartble checks the adapter before posting it.
     */
    private final Runnable startScan = new Runnable() {
        public void run() {
            bluetoothAdapter.startLeScan(mLeScanCallback);
            isScan = true;
        }
    };

    /**
     * Each advertisement is handled on a new thread, so several handlers can run at once and share
     * fields such as isunbinddevice, isScan and the dialogs.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Dismissing the start dialog on the first scan result ends the restartble
                        // cycle, which runs only while this dialog is showing.
                        if (startprogressDialog != null) {
                            startprogressDialog.dismiss();
                        } else {
                            System.out.println("startprogressDialog == null");
                        }
                        // Even advertisements that do not match refresh the status text and
                        // dismiss both dialogs.
                        mHandler.sendEmptyMessage(SCANNING);
                        endTime = new Date();
                        sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The loop does not stop at the first marker, so the last 0xFF 0x00 pair
                        // decides. For example, a pair at index 10 gives macindex 12, and bytes 12
                        // to 23 are read as 12 ASCII characters. Since macindex is i + 2, it is
                        // always at least 2 when a marker is found, and 0 means none was found.
                        int macindex = 0;
                        String frameMAC = "";
                        // the MAC follows a 0xFF 0x00 marker in the advertisement data
                        for (int i = 0; i < scanRecord.length; i++) {
                            if (StrUtil.byteToInt(scanRecord[i]) == 255) {
                                if (StrUtil.byteToInt(scanRecord[i + 1]) == 0) {
                                    macindex = i + 2;
                                }

                            }

                        }

                        // The 12 characters must equal the local address without colons, for
                        // example "AABBCCDDEEFF" for "AA:BB:CC:DD:EE:FF"; letter case has to match
                        // as well.
                        if (macindex > 0) {
                            for (int i = macindex; i < macindex + 12; i++) {
                                frameMAC += StrUtil.byteAsciiToChar(StrUtil
                                        .byteToInt(scanRecord[i]));

                            }
                            // isunbinddevice is checked and set under one lock before unpairing and
                            // cleared only after connect() returns. Further advertisements from the
                            // same device that reach their own threads meanwhile skip this block.
                            boolean found;
                            synchronized (MainActivity.this) {
                                found = frameMAC.equals(mac.replaceAll(":", "")) && !isunbinddevice;
                                isunbinddevice |= found;
                            }
                            // On a match, scanning stops and any existing bond with the advertiser
                            // is removed before createBond is called. The outcome comes back
                            // through BleStatusChangeReceiver, not from this thread.
                            if (found) {
                                StrUtil.log("find device");
                                bluetoothAdapter.stopLeScan(mLeScanCallback);
                                isScan = false;
                                canRunApp = true;
                                Set<BluetoothDevice> mBondedDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice bondeddevice : mBondedDevices) {
                                    StrUtil.log("bonded devices=" + bondeddevice.getAddress());

                                    // Bonded entries are matched by address. Each one is removed
                                    // both through StrUtil and through the HID helper when it
                                    // exists, then this worker thread pauses 300 ms.
                                    if (device.getAddress() != null && bondeddevice.getAddress().equals(device.getAddress())) {
                                        StrUtil.log("Unpaired device");
                                        StrUtil.unpairDevice(bondeddevice);
                                        if (mHidConncetUtil != null) {
                                            mHidConncetUtil.unPair(bondeddevice);
                                        }
                                        Thread.sleep(300);

                                    }

                                }


                                try {
                                    // The short pause and the logging run on the worker thread, so
                                    // the UI keeps responding while the bond starts.
                                    Thread.sleep(100);
                                    StrUtil.log("manufacturer=" + StrUtil.getProperty("ro.product.manufacturer", ""));
                                    connect(device);

                                    StrUtil.log("Binding device complete");
                                    // connect() returns as soon as the bond request has been
                                    // issued, so the guard is cleared before the bond finishes,
                                    // and later matching advertisements can start another attempt.
                                    isunbinddevice = false;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    StrUtil.log(e.getMessage());
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                }
            }).start();
        }
    };

    /**
     * Runs on the main thread for the actions added in onStart, so it can update statusText
     * directly.
     */
    private class BleStatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StrUtil.log("onReceive" + action);
            try {
                BluetoothDevice device = null;
                // The device is taken only when the extra really is a BluetoothDevice; the
                // BOND_BONDED branch acts only when that value is non-null.
                Parcelable extra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (extra != null && extra instanceof BluetoothDevice) {
                    device = (BluetoothDevice) extra;
                }
                if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice getBonddevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (getBonddevice.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            Log.e(getPackageName(), "取消配对");
                            StrUtil.log("BOND_NONE");
                            // An unpair, whether from the scan callback or a failed bond, ends
                            // here; scanning starts again unless isScan says it is already
                            // running.
                            if (!isScan) {
                                bluetoothAdapter.startLeScan(mLeScanCallback);
                                isScan = true;
                            }

                            break;
                        case BluetoothDevice.BOND_BONDING:
                            Log.e(getPackageName(), "配对中");
                            StrUtil.log("BOND_BONDING");
                            statusText.setText(getString(R.string.Pairing));
                            // Cleared so that a later BOND_NONE or ACL disconnect is allowed to
                            // start scanning again.
                            isScan = false;
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.e(getPackageName(), "配对成功");
                            StrUtil.log("BOND_BONDED");
                            try {
                                // The bond time saved here is what onResume uses to delay the next
                                // scan, so scanning starts once 7 s have passed since the bond.
                                sharedPreferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
                                editor = sharedPreferences.edit();
                                startTime = new Date();
                                editor.putLong("startime", startTime.getTime());
                                editor.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                StrUtil.log(e.getMessage());
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // This branch runs for a bond with any device while the receiver is
                            // registered, not only for the device found by scanning. After
                            // launching the package, EXIT ends the process 100 ms later.
                            if (device != null) {
                                statusText.setText(getString(R.string.CONNECTED));
                                if (mHidConncetUtil != null) {
                                    mHidConncetUtil.pair(device);
                                    mHidConncetUtil.connect(device);
                                }
                                StrUtil.RunApp(MainActivity.this, packagename);
                                StrUtil.log("RunApp=" + packagename);

                                mHandler.sendEmptyMessageDelayed(EXIT, 100);
                            }
                            break;
                    }

                }

                // These two actions are only logged.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Log.e(getPackageName(), "ACTION_STATE_CHANGED");
                    StrUtil.log("ACTION_STATE_CHANGED");
                }

                if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.e(getPackageName(), "ACTION_ACL_CONNECTED");
                    StrUtil.log("ACTION_ACL_CONNECTED");

                }

                if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    Log.e(getPackageName(), "ACTION_ACL_DISCONNECTED");
                    StrUtil.log("ACTION_ACL_DISCONNECTED");
                    statusText.setText(getString(R.string.DISCONNECTED));
                    System.out.println("isScan=" + isScan);
                    // After a disconnect, scanning starts again so that the badge can be found
                    // anew.
                    if (!isScan && bluetoothAdapter != null) {
                        bluetoothAdapter.startLeScan(mLeScanCallback);
                        isScan = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                StrUtil.log(e.getMessage());
            }
        }
    }

    /**
     * createBond is asynchronous, and its progress arrives as ACTION_BOND_STATE_CHANGED
     * broadcasts; a null device is ignored.
     */
    public void connect(BluetoothDevice device) {
        if (device != null) {
            try {
                device.createBond();
            } catch (Exception e) {
                e.printStackTrace();
                StrUtil.log(e.getMessage());
            }
        }
    }

    /**
     * Prepares a Looper on whichever thread runs it and then blocks in loop() until that Looper is
     * quit.
     */
    class Update implements Runnable {
        public void run() {
            Looper.prepare();
            Looper.loop();
        }
    }


    /**
     * Unbonds every device paired with the adapter, not only those found by scanning; nothing
     * happens when the adapter is null.
     */
    private void disconnectBoundedBadge() {
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                disconnect(device);
            }
        }
    }

    public void disconnect(BluetoothDevice device) {
        BluetoothUtils.unboundDevice(device);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Scanning stops, and the current barcode type is passed to SettingsActivity.
            // System.exit(0) then ends this process right after the settings screen is requested.
            case R.id.action_cart:
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                    isScan = false;
                }
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("barcodetype", barcodetype);
                startActivity(intent);
                System.exit(0);
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                finish();

                break;
            case R.id.scan:
                // Clears every existing bond first, then starts scanning only if Bluetooth is on;
                // otherwise a toast asks the user to turn it on.
                disconnectBoundedBadge();
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.startLeScan(mLeScanCallback);
                        isScan = true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.openbluetooth),
                                Toast.LENGTH_SHORT).show();
                    }

                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows a text field whose OK button is rebound after show(), because the button only exists
     * once the dialog is shown. This keeps the dialog open until StrUtil.isValidMac accepts the
     * input.
     */
    private void showBuilder(String title) {

        final EditText inputServer = new EditText(this);
        inputServer.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title).setView(inputServer);
        builder.setPositiveButton("OK", null);
        builder.create();
        final AlertDialog dialog = builder.create();
        dialog.show();

        //自定义一个OK的按钮，实现只有在符合条件后才能关闭对话框
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valid input is written to easyconnect/mac under the external storage root, and
                // the barcode is then rebuilt from the mac field with a new random suffix, exactly
                // as in onResume.
                if (StrUtil.isValidMac(inputServer.getText().toString())) {//如果mac地址符合条件
                    String cFileDir =  Environment.getExternalStorageDirectory() + "/easyconnect";
                    StrUtil.isExist(cFileDir);
                    FileWriter fileWriter;
                    try {
                        fileWriter = new FileWriter(Environment.getExternalStorageDirectory() + "/easyconnect" + "/mac");
                        fileWriter.write(inputServer.getText().toString());
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                    try {
                        StrUtil.log("mac=" + mac);
                        String enString = mac.replaceAll(":", "") + "|"
                                + BluetoothUtils.getStringRandom(1)
                                + BluetoothUtils.getStringRandom(1)
                                + BluetoothUtils.getStringRandom(1)
                                + BluetoothUtils.getStringRandom(1);


                        if (barcodetype.equals("1D")) {
                            ViewGroup.LayoutParams layoutParams = barcodeimgView.getLayoutParams();
                            //设置图片宽度
                            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            //设置图片高度
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            barcodeimgView.setLayoutParams(layoutParams);
                            bmpdata = BadgeService.generateCode128CodeFromJNI("@WLSSBI" + enString);
                        } else {
                            bmpdata = BadgeService.generateDmCodeFromJNI("@SETUPE1;WLSSBI" + enString);
                        }
                        btmac.setText(getString(R.string.bluetoothaddress) + " - " + mac);
                        Bitmap bitmap = BmpUtils.rgb2Bitmap(bmpdata.bmp,
                                bmpdata.width, bmpdata.height);

                        barcodeimgView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StrUtil.log(e.getMessage());
                    }
                    dialog.dismiss();
                } else {
                    //show msg toast
                    Toast.makeText(getApplicationContext(), getString(R.string.invalidmac), Toast.LENGTH_LONG).show();
                }
                // The entered text is logged whether or not it was accepted.
                StrUtil.log("mac=" + inputServer.getText().toString());

            }
        });

    }


}
