/*
 * Makes every subclass ask for its permissions from onCreate; subclasses supply the permission
 * list and the success and failure handling.
 */
package com.elmeno.easyconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that need runtime permissions: requestPermission() runs when the activity
 * is created.
 */
public abstract class PermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside the subclass's call to super.onCreate, before the rest of the
        // subclass's onCreate.
        requestPermission();
    }

    public abstract void requestPermission();

    public abstract String[] getPermission();

    public abstract void onPermissionRequestSuccess();

    public abstract void onPermissionRequestFail();
}
