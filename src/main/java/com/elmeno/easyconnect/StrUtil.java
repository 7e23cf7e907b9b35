/*
 * Mixed static helpers: logging to Logcat and optionally to a file, package lookups, byte
 * conversions, and reflection calls into hidden Bluetooth and system property APIs. Each helper
 * catches its own failures and turns them into a log line or a default value.
 */
package com.elmeno.easyconnect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StrUtil {

    private static final String TAG = "EasyConnect";

    /** Whether log lines are also appended to easyconnect/log on external storage. */
    public static boolean savelog = true;

    public static void log(String msg) {
        // String.valueOf turns a null message into "null" instead of throwing.
        Log.i(TAG, String.valueOf(msg));
        if (!savelog) {
            return;
        }
        String dir = Environment.getExternalStorageDirectory() + "/easyconnect";
        // The folder is checked, and made if missing, on every call.
        isExist(dir);
        try (FileWriter writer = new FileWriter(dir + "/log", true)) {
            // Appends one line per call; Locale.US keeps the timestamp digits plain ASCII whatever
            // the device locale.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "log file: " + e.getMessage());
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Starts the launch activity of packagename; does nothing when it has none. */
    public static void RunApp(Context context, String packagename) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if (intent != null) {
            // The flag is needed because context does not have to be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static int byteToInt(byte b) {
        // Masking gives the unsigned value 0 to 255, so (byte) 0xC8, which is -56, becomes 200.
        return b & 0xFF;
    }

    public static char byteAsciiToChar(int ascii) {
        return (char) ascii;
    }

    /** Removes the bond with device through the hidden BluetoothDevice.removeBond(). */
    public static boolean unpairDevice(BluetoothDevice device) {
        try {
            // Any lookup or call failure, including a missing method, is logged and reported as
            // false.
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            return (Boolean) removeBond.invoke(device);
        } catch (Exception e) {
            log("removeBond: " + e.getMessage());
            return false;
        }
    }

    /** A system property through the hidden android.os.SystemProperties; def when it is unset. */
    public static String getProperty(String key, String def) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // get is a static method, so the receiver is null; any reflection failure falls back
            // to def.
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /** Six pairs of hex digits joined by colons, such as 00:11:22:AA:BB:CC. */
    public static boolean isValidMac(String mac) {
        // matches needs the whole string to fit, so 001122AABBCC or an address with a trailing
        // space fails.
        return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    /** Makes the folder dir when it is missing. */
    public static void isExist(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
