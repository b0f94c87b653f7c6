/*
 * An ArrayAdapter over AreaBean that draws the closed spinner and its drop-down rows with one
 * layout, putting the area name and its calling code, prefixed with a plus, into two text views
 * found by name.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

import java.util.List;

/**
 * Shows the areas in a spinner, each as its name and calling code.
 */
public class AreaAdapter extends ArrayAdapter<AreaBean> {
    private final int mLayoutId;
    private final LCMResource R;

    public AreaAdapter(Context context, int layoutId, List<AreaBean> areas) {
        super(context, layoutId, areas);
        mLayoutId = layoutId;
        R = LCMResource.getInstance(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, so only rows without one inflate the layout;
        // attachToRoot is false because the spinner adds the row itself. Code 81 shows as "+81".
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        AreaBean area = getItem(position);
        ((TextView) view.findViewById(R.getId("id_settings_bind_mobile_area_item_disp"))).setText(area.getName());
        ((TextView) view.findViewById(R.getId("id_settings_bind_mobile_area_item_code"))).setText("+" + area.getCode());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Rows in the open list look exactly like the closed spinner.
        return getView(position, convertView, parent);
    }
}
