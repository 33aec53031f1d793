package com.soldalio.dtmb.nercplayer;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A list of choices shown in a popup over the scan preparation screen, country codes by their
 * names. Setting its items shows it; it takes no keys, so the screen's onKeyDown sees them and closes it.
 */
public class PopupList extends PopupWindow {

    private final ScanPrepareActivity activity;
    private final ListView listView;
    private final ArrayAdapter adapter;

    public PopupList(ScanPrepareActivity activity) {
        super(activity);
        this.activity = activity;
        this.listView = new ListView(activity);
        this.adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1);
        this.listView.setAdapter(adapter);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.scan_popup_background)));
    }

    public void setItems(ArrayList items) {
        adapter.clear();
        for (Object item : items)
            adapter.add(AppSettings.getCountryDescription(activity, String.valueOf(item)));
        // The window can only be shown once the screen is attached, so the show is posted.
        final View anchor = activity.getWindow().getDecorView();
        anchor.post(new Runnable() {
            public void run() {
                if (!isShowing())
                    showAtLocation(anchor, Gravity.CENTER, 0, 0);
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
