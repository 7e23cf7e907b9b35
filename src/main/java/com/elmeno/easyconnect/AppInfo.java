/*
 * Plain data holder that is filled field by field; the text fields start as empty strings and the
 * icon as null.
 */
package com.elmeno.easyconnect;

import android.graphics.drawable.Drawable;

/** One installed app in the Settings screen's app list. */
public class AppInfo {
    public String appName = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable appIcon = null;
}
