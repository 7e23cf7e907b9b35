/*
 * Feeds a list of AppInfo to a ListView, building each row in code with the app's icon on the left
 * and its name beside it. Rows are reused, so every call sets both the icon and the name again.
 */
package com.elmeno.easyconnect;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Rows of the app list dialog: each app's icon and name. */
public class MyAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AppInfo> list;

    public MyAdapter(Context context, ArrayList<AppInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order and change whenever the
        // list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 48 density-independent pixels converted to pixels: at density 2.0 the icon is 96 px
            // square and the padding is 24 px.
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(size / 4, size / 4, size / 4, size / 4);
            // The icon is added first and the name second; the getChildAt(0) and getChildAt(1)
            // calls below depend on that order.
            row.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setPadding(size / 4, 0, 0, 0);
            row.addView(name);
        }
        ((ImageView) row.getChildAt(0)).setImageDrawable(list.get(position).appIcon);
        ((TextView) row.getChildAt(1)).setText(list.get(position).appName);
        return row;
    }
}
