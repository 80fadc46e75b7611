/*
 * Adapter for the phone-notification app list. getItemViewType splits rows into headers and app
 * rows so that each recycled view keeps its layout, and getView binds a row from its ListCell. For
 * app rows, the switch reads and writes a boolean preference keyed by the row name, and the
 * install button opens the store details page for the package.
 */
package com.valvator.applications.chronometer;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the phone-notification list: section headers, and one row per app with its icon, its
 * name, an on/off switch kept in the default preferences under the row name, and an install
 * button for apps that are not on the phone.
 */
public class ListAdapter extends BaseAdapter
{
    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1 for ListView recycling.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APP = 1;

    private final Activity activity;
    private final ArrayList<ListCell> items;
    private final SharedPreferences prefs;

    public ListAdapter(Activity activity, ArrayList<ListCell> items)
    {
        this.activity = activity;
        this.items = items;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public ListCell getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change when the list contents change.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).isSectionHeader() ? TYPE_HEADER : TYPE_APP;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // No row is selectable or clickable as a whole; only the switch and the install button
        // inside app rows react.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ListCell cell = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (cell.isSectionHeader())
        {
            // A recycled view here is always of the same type, because getItemViewType keeps
            // headers and app rows apart.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_ancs_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.ancs_header_text)).setText(cell.getName());
            return convertView;
        }

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_ancs_app, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.ancs_app_icon)).setImageResource(cell.getIconResId());
        ((TextView) convertView.findViewById(R.id.ancs_app_name)).setText(cell.getName());

        CompoundButton onOff = (CompoundButton) convertView.findViewById(R.id.ancs_app_switch);
        // The listener is cleared first so that showing a recycled row's state saves nothing.
        onOff.setOnCheckedChangeListener(null);
        // Only Boolean.TRUE shows the switch; null or false hides it.
        onOff.setVisibility(Boolean.TRUE.equals(cell.getShowSwitch()) ? View.VISIBLE : View.GONE);
        // An app that was never toggled reads as off.
        onOff.setChecked(prefs.getBoolean(cell.getName(), false));
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // apply updates the in-memory value at once and writes to disk in the background,
                // so the next getView already sees the change.
                prefs.edit().putBoolean(cell.getName(), isChecked).apply();
            }
        });

        View install = convertView.findViewById(R.id.ancs_app_install);
        // Install is shown only for the exact string "TRUE"; "true" or null hide it.
        if ("TRUE".equals(cell.getShowInstall()))
        {
            install.setVisibility(View.VISIBLE);
            install.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the store details page for the cell's package name.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + cell.getPackageName())));
                }
            });
        }
        else
        {
            install.setVisibility(View.GONE);
            // Cleared so that a recycled row no longer opens the previous app's page.
            install.setOnClickListener(null);
        }
        return convertView;
    }
}
