/*
 * This settings screen keeps its choices in the "info" SharedPreferences: the savelog flag,
 * barcodetype "1D" or "2D", selectapp "0" or "1", and the chosen packagename. onCreate registers
 * the switch listeners before restoring each switch from preferences, so a restore that changes a
 * switch re-runs its listener, which writes the same keys back. The installed-app list comes
 * either from the intent's "appList" extra or from getapplist on DownloadTask's background thread.
 * That load posts message 1 to mHandler, which shows the chosen app's icon and name. Back and up
 * both return to MainActivity.
 */
package com.elmeno.easyconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    private TextView appname;
    private Switch savelogSwitch;
    private Switch selectappSwitch;
    private Switch barcodetypeSwitch;
    private Switch barcodereadmode;
    private LinearLayout selectappLinearLayout;
    /**
     * Static, so one list is shared by every instance of this activity. onCreate replaces it from
     * the intent, and getapplist replaces it from a background thread.
     */
    private static ArrayList<AppInfo> appList = null;
    private ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private ImageView icon;
    DownloadTask task;
    /**
     * Row index in appList of the chosen app. It is set together with packagename.
     */
    private int selectedapp =0;
    String selectapp="";
    /**
     * Only "1D" and "2D" are written, from the barcode switch: checked maps to "2D".
     */
    String barcodetype="2D";//1D 2D
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together under request code REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Package of the chosen app. An empty string means none is chosen, and it mirrors the
     * "packagename" preference.
     */
    String packagename="";
    /**
     * Checks only the write permission. When it is missing, this deletes easyconnect/cnf on
     * external storage, then asks for both permissions without waiting for the answer. Any
     * exception is printed and swallowed.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            //权限判断
            int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                //如果没有写存储权限 删除cnf文件
                File mFile = new File(Environment.getExternalStorageDirectory() + "/easyconnect/cnf");
                if(mFile.exists()){
                    mFile.delete();
                }
                // 没有权限，申请权限。
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        setTitle(R.string.settings);
        verifyStoragePermissions(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Every preference of this screen lives in the private "info" file, fetched again before
        // each use.
        sharedPreferences= getSharedPreferences("info", Context.MODE_PRIVATE);
        packagename = sharedPreferences.getString("packagename", "");
        Bundle bundle = getIntent().getExtras();
        // If the extra is absent, appList becomes null, and the selectapp switch or the delayed
        // task then loads the list.
        appList = (ArrayList<AppInfo>) bundle.getSerializable("appList");
        sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
        // "1" means app selection is on; it defaults to "0" when never saved.
        selectapp= sharedPreferences.getString("selectapp","0");

        // With app selection enabled, the list is loaded after 100 ms through DownloadTask, off the
        // main thread.
        if(selectapp.equals("1")){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    task = new DownloadTask();
                    task.execute();
                }
            }, 100);
        }

        System.out.println("版本号"+StrUtil.getVersionName(this));
        icon = findViewById(R.id.icon);
        selectappLinearLayout = findViewById(R.id.selectappLinearLayout);
        selectappSwitch = findViewById(R.id.selectappSwitch);
        savelogSwitch = findViewById(R.id.savelog);
        appname = findViewById(R.id.appname);
        barcodetypeSwitch = findViewById(R.id.barcodetypeSwitch);
        barcodereadmode = findViewById(R.id.barcodereadmodeSwitch);

        sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
        // Logging defaults to on when the key has never been saved.
        boolean savelog= sharedPreferences.getBoolean("savelog",true);

        savelogSwitch .setChecked(savelog);
        // Each toggle saves at once with commit, which writes synchronously.
        savelogSwitch .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putBoolean("savelog", true);
                    editor.commit();
                }else{
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putBoolean("savelog", false);
                    editor.commit();
                }

            }
        });

        // This listener is registered before the saved state is restored below, so that restore
        // can trigger it too. On "checked" with a loaded list and no package chosen, it sets
        // packagename to the first app; a stored choice stays.
        selectappSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if(appList==null){
                        // With no list yet, this shows a non-cancelable progress dialog. The
                        // loading task is then started from a runnable posted to the main thread.
                        progressDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.getapplist), true, false);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                task = new DownloadTask();
                                task.execute();
                            }
                        }, 0);
                    }

                    selectappLinearLayout.setVisibility(View.VISIBLE);
                    // For example, with a list from the intent and nothing saved, this picks the
                    // first app. With appList still null, packagename stays "" and "" is saved;
                    // message 1 later fills it in memory only.
                    if(appList!=null && packagename.equals("")){
                        selectedapp = 0;
                        packagename= appList.get(0).packageName;
                    }

                    // selectapp and packagename are written in one commit, so the two saved values
                    // change together.
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("packagename", packagename);
                    editor.putString("selectapp", "1");
                    editor.commit();
                }else{
                    selectappLinearLayout.setVisibility(View.GONE);
                    // Turning selection off clears the choice in memory and in preferences.
                    // Turning it on again then falls back to the first app.
                    packagename="";
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("packagename", "");
                    editor.putString("selectapp", "0");
                    editor.commit();
                }

            }
        });
        // This matches the panel to the switch's layout state. The restore below may change it
        // again through the listener.
        if(selectappSwitch .isChecked()){
            selectappLinearLayout.setVisibility(View.VISIBLE);
        }else{
            selectappLinearLayout.setVisibility(View.GONE);
        }

        barcodetypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("barcodetype", "2D");
                    editor.commit();
                }else{
                    sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("barcodetype", "1D");
                    editor.commit();
                }
            }
        });

        sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
        barcodetype= sharedPreferences.getString("barcodetype","2D");
        // A stored value other than "1D" or "2D" leaves the switch in its layout state.
        if(barcodetype.equals("1D")){
            barcodetypeSwitch.setChecked(false);
        }
        if(barcodetype.equals("2D")){
            barcodetypeSwitch.setChecked(true);
        }

        sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
        selectapp= sharedPreferences.getString("selectapp","0");
        // This is restored last, so if the switch flips to checked, the listener runs with
        // packagename already read from preferences.
        if(selectapp.equals("1")){
            selectappSwitch.setChecked(true);
        }else{
            selectappSwitch.setChecked(false);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so messages
     * sent from DownloadTask's thread are handled there. Case 1 follows a list load; case 2 shows
     * the progress dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // With no package chosen, this adopts the first app in memory only, without
                    // saving. It then scans the whole list and shows the icon and name of every
                    // entry whose package matches.
                    if(packagename!=null){
                        if(packagename.equals("")){
                            packagename = appList.get(0).packageName;
                        }

                        for (int n=0;n < appList.size(); n++) {
                            try {
                                if(appList.get(n).packageName.equals(packagename)){
                                    System.out.println("set icon");
                                    icon.setImageDrawable(appList.get(n).appIcon);
                                    appname.setText(appList.get(n).appName);
                                }
                            } catch (Exception e) {
                                // A failure on one entry is printed and the scan goes on to the
                                // next.
                                e.printStackTrace();
                            }
                        }

                    }
                    progressDialog.dismiss();
                    break;
                case 2:
                    progressDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.getapplist), true, false);
                    break;
            }
        }
    };

    /**
     * The background step runs getapplist, so the labels and icons load off the main thread.
     */
    class DownloadTask extends AsyncTask<String, Integer, Drawable> {
        int id;

        @Override
        protected Drawable doInBackground(String... params) {
            Log.e("当前线程：", Thread.currentThread().getName() + "");
            // If appList is already set, nothing is loaded and no message 1 is sent, so this task
            // then leaves the views unchanged.
            if(appList ==null){
                getapplist();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    public void selectbuttonclick(View view){
        // Any exception while building or showing the dialog is printed and swallowed.
        try {
            actionAlertDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void actionAlertDialog(Context mContext)
    {
        // 获取自定义View的布局
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.myview, findViewById(R.id.layout_myview));
        // 构建一个线性布局
        LinearLayout linearLayoutMain;
        linearLayoutMain = new LinearLayout(this);
        // 设置主条目的属性值
        linearLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView myListView =
                layout.findViewById(R.id.mylistview);
        // The adapter gets the same appList, so list positions match indexes into appList.
        MyAdapter adapter = new MyAdapter(mContext,appList);     // 创建Adapter
        myListView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        // alertDialog is final so the item listener below can dismiss it. The listener is attached
        // after show(), which still comes before any tap.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        /**
         * ListView条目点击响应：保存所选应用并关闭对话框
         */
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                System.out.println("onItemClick="+appList.get(position).appName);
                icon.setImageDrawable(appList.get(position).appIcon);
                appname.setText(appList.get(position).appName);
                // position is the tapped row. It indexes appList directly because the adapter was
                // given that same list.
                selectedapp= position;
                packagename = appList.get(position).packageName;
                // Only packagename is saved here; selectapp keeps its stored value.
                sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putString("packagename", packagename);
                editor.commit();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Replaces appList with every installed package (flags 0), loading each label and icon. The
     * work runs on the calling thread, DownloadTask's background thread; appList is set only once
     * the list is whole. It ends by posting message 1 to refresh the views on the main thread.
     */
    public void getapplist(){
        System.out.println("getapplist");
        ArrayList<AppInfo> list = new ArrayList<AppInfo>();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packages.size();i++) {
            PackageInfo packageInfo = packages.get(i);
            AppInfo tmpInfo = new AppInfo();
            // Loading each label and icon goes through the PackageManager once per package, the
            // slow part that runs on the task's thread.
            tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            tmpInfo.packageName = packageInfo.packageName;
            tmpInfo.versionName = packageInfo.versionName;
            tmpInfo.versionCode = packageInfo.versionCode;
            tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
            list.add(tmpInfo);
        }
        appList = list;
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Posts message 1, the same refresh getapplist sends once the list is loaded.
     */
    class Update implements Runnable {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back saves barcodetype again from the switch state, opens a new MainActivity and
        // finishes this screen. It returns true to consume the key; any other key returns false
        // without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent =new Intent(this,MainActivity.class);
            if(!barcodetypeSwitch.isChecked()){
                sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putString("barcodetype", "1D");
                editor.commit();
            }
            if(barcodetypeSwitch.isChecked()){
                sharedPreferences=getSharedPreferences("info", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putString("barcodetype", "2D");
                editor.commit();
            }
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up opens MainActivity without finish(), so this screen stays on the back stack,
            // unlike the back-key path.
            case android.R.id.home:
                Intent intent =new Intent(this,MainActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
