/*
 * Tests of the Settings screen's switches and app picker, each checking what lands in the "info"
 * preferences. The screen is opened with the intent the main menu sends, and the app list is
 * either read by the screen in the background or passed in that intent.
 */
package com.elmeno.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Settings screen, opened as MainActivity's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences info;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // One fake installed package labelled Badge Reader gives the app list a known entry to
        // look for.
        PackageInfo badge = new PackageInfo();
        badge.packageName = "com.example.badge";
        badge.applicationInfo = new ApplicationInfo();
        badge.applicationInfo.packageName = badge.packageName;
        badge.applicationInfo.nonLocalizedLabel = "Badge Reader";
        shadowOf(Phone.app().getPackageManager()).installPackage(badge);
        info = Phone.app().getSharedPreferences("info", Activity.MODE_PRIVATE);
    }

    private void open() {
        open(null);
    }

    /** Opens Settings with apps (null for none) as the launching intent's app list. */
    private void open(ArrayList<AppInfo> apps) {
        Intent intent = new Intent(Phone.app(), SettingsActivity.class).putExtra("barcodetype", "2D");
        // A null extra leaves the screen to read the installed apps itself.
        intent.putExtra("appList", apps);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private Switch switchOf(int id) {
        return activity.findViewById(id);
    }

    private String appname() {
        return ((TextView) activity.findViewById(R.id.appname)).getText().toString();
    }

    /** Runs the main thread until the app list has been read and shown. */
    private void waitForAppList() throws InterruptedException {
        // Polls for up to 50 × 100 ms = 5 s, idling the main looper each time, since the list is
        // built off the main thread and shown through a posted message.
        for (int i = 0; i < 50 && appname().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void theSavelogSwitchStoresTheChoice() {
        open();
        switchOf(R.id.savelog).performClick();
        assertFalse(info.getBoolean("savelog", true));
        switchOf(R.id.savelog).performClick();
        assertTrue(info.getBoolean("savelog", false));
    }

    @Test
    public void theBarcodeTypeIsStoredAndBackReturnsToTheMainScreen() {
        open();
        switchOf(R.id.barcodetypeSwitch).performClick();
        assertEquals("1D", info.getString("barcodetype", ""));
        // The stored type is cleared so that the back key alone can be seen storing the switch's
        // value again.
        info.edit().putString("barcodetype", "").commit();

        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("1D", info.getString("barcodetype", ""));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectingAnAppListsTheAppsAndShowsTheStoredOne() throws Exception {
        info.edit().putString("packagename", "com.example.badge").commit();
        open();

        // Switching on starts the background read of the installed apps.
        switchOf(R.id.selectappSwitch).performClick();
        waitForAppList();
        assertEquals("Badge Reader", appname());
        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());

        switchOf(R.id.selectappSwitch).performClick();
        // Switching off leaves an empty string instead of removing the key, so getString with a
        // null default returns "".
        assertEquals("", info.getString("packagename", null));
        assertEquals(View.GONE, activity.findViewById(R.id.selectappLinearLayout).getVisibility());
    }

    @Test
    public void anAppPickedFromTheListIsShownAndStored() throws Exception {
        open();
        switchOf(R.id.selectappSwitch).performClick();
        waitForAppList();

        LinearLayout row = activity.findViewById(R.id.selectappLinearLayout);
        // The row's third child opens the dialog of apps; the loop then clicks the row for the
        // badge package.
        row.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.mylistview);
        // Positions depend on what else is installed, so the badge row is found by package name,
        // not by index.
        for (int i = 0; i < list.getCount(); i++) {
            if (((AppInfo) list.getItemAtPosition(i)).packageName.equals("com.example.badge")) {
                list.performItemClick(null, i, i);
            }
        }

        assertEquals("Badge Reader", appname());
        assertEquals("com.example.badge", info.getString("packagename", ""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theAppListIsReadOffTheMainThread() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected in a list instead of being run, so the test can run it on a
        // thread of its own.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        open();
        switchOf(R.id.selectappSwitch).performClick();
        // Idling runs the click's main-thread work, which hands the task to the collecting
        // executor.
        shadowOf(Looper.getMainLooper()).idle();

        // background.get(0) is the first queued task, the read of the app list.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        // The list is whole and the screen is told before the main thread runs again.
        assertTrue(activity.mHandler.hasMessages(1));
    }

    @Test
    public void reopeningWithTheListGivenKeepsTheStoredApp() {
        // Stored state as after an earlier pick: the switch on as "1" and a chosen package.
        info.edit().putString("selectapp", "1").putString("packagename", "com.example.badge").commit();
        AppInfo first = new AppInfo();
        first.packageName = "com.example.first";
        AppInfo badge = new AppInfo();
        badge.packageName = "com.example.badge";
        // The given list holds the badge at index 1, not 0, so replacing the stored choice with
        // the first entry would be caught.
        open(new ArrayList<>(Arrays.asList(first, badge)));

        assertTrue(switchOf(R.id.selectappSwitch).isChecked());
        assertEquals("com.example.badge", info.getString("packagename", ""));
    }

    @Test
    public void upOpensTheMainScreen() {
        open();
        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
