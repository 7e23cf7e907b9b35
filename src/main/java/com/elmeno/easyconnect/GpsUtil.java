/*
 * Tells whether the device can locate itself, which is true when either of two location providers
 * is switched on.
 */
package com.elmeno.easyconnect;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtil {

    /** Whether location is on: the GPS or the network provider is enabled. */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
