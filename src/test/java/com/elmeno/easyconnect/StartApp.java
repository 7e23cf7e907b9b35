/*
 * Runs one Robolectric test that prepares Phone with a Bluetooth address, launches the activity,
 * paints its window into a PNG and prints three of its text views.
 */
package com.elmeno.easyconnect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app on a phone with Bluetooth LE, location on and the Bluetooth address
 * -Dbtaddress (00:11:22:AA:BB:CC by default), saves the main screen as target/main-screen.png and
 * prints what it shows. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A -Dbtaddress value replaces Phone.ADDRESS; without it getProperty returns the default.
        Phone.setUp(System.getProperty("btaddress", Phone.ADDRESS));
        Activity activity = Phone.launch().get();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on zero width or height, so the decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        // The target directory must exist or FileOutputStream throws; try-with-resources closes
        // the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("EasyConnect " + Phone.text(activity, R.id.version));
        System.out.println(Phone.text(activity, R.id.btmac));
        System.out.println("Status: " + Phone.text(activity, R.id.status));
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
