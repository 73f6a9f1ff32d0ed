/*
 * Lists currency unit labels as rows of text, each with a tick image shown only on the row equal
 * to SettingUnitActivity.newunit, so the picker's current choice is marked whenever the list
 * draws.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.SettingUnitActivity;

import java.util.ArrayList;

/**
 * Currency units (CNY, USD); the unit picked on SettingUnitActivity (its static newunit) is ticked.
 */
public class SettingUnitAdapter extends BaseAdapter {
    Context context;
    private ArrayList<String> list;
    private LayoutInflater inflater;

    public SettingUnitAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView never asks getView for a row then.
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation; the text and the tick are both reset below, so no
            // stale tick carries over from an earlier unit.
            convertView = inflater.inflate(R.layout.item_setting_locationrate, parent, false);
        }
        TextView tv_rate = (TextView) convertView.findViewById(R.id.tv_rate);
        ImageView img_yes = (ImageView) convertView.findViewById(R.id.img_yes);
        String unit = list.get(position);
        tv_rate.setText(unit);
        // INVISIBLE keeps the tick's space so the labels stay aligned; a null newunit ticks no
        // row.
        img_yes.setVisibility(unit.equals(SettingUnitActivity.newunit) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
