/*
 * Shows a version screen that lists four rows in a ListView: application version, API version,
 * module id and the stored device MAC address. onCreate sets the layout, then loadVersionInfo
 * reads the api and module extras from the launching intent, formats the module id with dots, and
 * binds the rows through VersionAdapter, which reuses row views via VersionViewHolder.
 */
package com.alronor.headset.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronor.headset.R;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.TypefaceCache;
import com.alronor.headset.utils.Logger;

import java.util.ArrayList;

/**
 * GAIA Version Activity
 *
 */
public class GaiaVersionActivity extends Activity {

    ListView versionListView;
    private ArrayList<VersionItem> versionItems = new ArrayList<>();
    private VersionAdapter adapter = null;


    private void loadVersionInfo(){

        String api = null;
        String module = null;

        // Extras may be missing; a missing api value leaves that row's detail text null.
        final Intent intent = getIntent();
        if(intent != null) {
            api = intent.getStringExtra("api");
            module = intent.getStringExtra("module");
        }

        StringBuilder moduleBuilder = null;

        if(!TextUtils.isEmpty(module)) {
            moduleBuilder = new StringBuilder(module);
            moduleBuilder.insert(1, ".");
            moduleBuilder.insert(3, ".");
            moduleBuilder.insert(5, ".");
        } else {
            // A missing or empty module id shows this fixed text instead.
            moduleBuilder = new StringBuilder("\uc54c\uc218 \uc5c6\ub294 \ubaa8\ub378");
        }

        PackageInfo packageInfo = null;
        try {
            // Reads this app's own package entry to get its versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Logger.debug(Logger.defaultTag, "vsersion : " + packageInfo.versionName);
        Logger.debug(Logger.defaultTag, "api : " + api);
        Logger.debug(Logger.defaultTag, "module : " + module);

        String version = packageInfo.versionName;
        ArrayList<VersionItem> items = new ArrayList<>();

        VersionItem appVersionItem = new VersionItem(getString(R.string.application_version), version);
        VersionItem apiVersionItem = new VersionItem(getString(R.string.api_version), api);
        VersionItem moduleVersionItem = new VersionItem(getString(R.string.module_id), moduleBuilder.toString());
        // The MAC address comes from the static CrDeviceItem field rather than from the intent.
        VersionItem macAddressItem = new VersionItem(getString(R.string.mac_address), CrDeviceItem.deviceAddress);

        items.add(appVersionItem);
        items.add(apiVersionItem);
        items.add(moduleVersionItem);
        items.add(macAddressItem);

        adapter = new VersionAdapter(getBaseContext(), items);
        versionListView = (ListView) findViewById(R.id.versionListView);
        versionListView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version);
        final ImageView icon = (ImageView) findViewById(R.id.versionIcon);
        icon.setBackgroundResource(R.drawable.version_icon_sub);
        // Runs after setContentView because it looks up the list view in that layout.
        loadVersionInfo();
    }

    /**
     * View holder for a version row
     */
    class VersionViewHolder {
        /**
         * Cached views of one row, stored as the row's tag so recycled rows skip findViewById.
         */
        private TextView labelView = null;
        private TextView detailView = null;
    }

    /**
     * Label and value pair for one row.
     */
    public class VersionItem {
        private String label = null;
        private String value = null;

        public VersionItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return this.label;
        }

        public String getValue() {
            return this.value;
        }


    }

    /**
     * Version Adapter
     */
    public class VersionAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private ArrayList<VersionItem> items = new ArrayList<>();

        public VersionAdapter(Context context, ArrayList<VersionItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VersionViewHolder holder;
            View view = convertView;
            // Inflates a row and fills the holder only when there is no recycled view; otherwise
            // the holder comes back from the tag.
            if (convertView == null) {

                holder = new VersionViewHolder();
                view = inflater.inflate(R.layout.custom_version, null);

                holder.labelView = (TextView) view.findViewById(R.id.vesion_label);
                // The typeface is applied once per inflated row and stays on recycled rows.
                holder.labelView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(),
                        getResources().getString(R.string.font_name)));
                holder.detailView = (TextView) view.findViewById(R.id.detail);
                holder.detailView.setTypeface(TypefaceCache.loadTypeface(getApplicationContext(),
                        getResources().getString(R.string.font_name)));
                view.setTag(holder);
            } else {
                holder = (VersionViewHolder) view.getTag();
            }
            // Reset on every bind: the label is enabled and the detail disabled.
            holder.labelView.setEnabled(true);
            holder.detailView.setEnabled(false);

            VersionItem entry = items.get(position);

            holder.labelView.setText(entry.getLabel());
            holder.detailView.setText(entry.getValue());

            return view;
        }

    }

}
