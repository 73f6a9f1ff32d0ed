/*
 * Shows each filter entry's "name" as a row of text; the map, including its "sign", is handed back
 * whole by getItem for the caller to act on. SprotTimeAdapter reuses these rows unchanged.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarolia.burn.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Sport type filter of the record list: each item is {"name","sign"}, the sign
 * being "", run, bike or walk. Rows show the name; getItem returns the map.
 */
public class SprotTypeAdapter extends BaseAdapter {
    Context context;
    private ArrayList<Map<String, String>> list;
    private LayoutInflater inflater;

    public SprotTypeAdapter(Context context, ArrayList<Map<String, String>> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never called without a list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sprot_type, parent, false);
        }
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_sprot_type_name);
        // Only "name" is read here; a missing key leaves the row empty, since TextView shows null
        // text as empty.
        tv_name.setText(list.get(position).get("name"));
        return convertView;
    }
}
