/*
 * Draws one row per sport entry: an icon picked from the entry's "sign" and its distance in
 * kilometres. Callers may replace the public list and then redraw; getCount treats a null list as
 * empty.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the sport card: one per sport with distance, each item {"sign": run/walk/bike,
 * "num": kilometres}. The list is assigned later through the public field.
 */
public class SprotCartAdapter extends BaseAdapter {
    Context context;
    /**
     * Public so callers can swap in new rows; the field holds the list as given, and a swap shows
     * only after the list redraws.
     */
    public ArrayList<Map<String, String>> list;
    private LayoutInflater inflater;

    public SprotCartAdapter(Context context, ArrayList<Map<String, String>> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
            convertView = inflater.inflate(R.layout.item_sprot_cart, parent, false);
        }
        ImageView img_sign = (ImageView) convertView.findViewById(R.id.img_sprot_cart_sign);
        TextView tv_num = (TextView) convertView.findViewById(R.id.tv_sprot_cart_num);
        // Each map needs a "num" that BigDecimal can parse, such as "3.256", which shows as 3.25公里
        // because digits past the second decimal are dropped, not rounded.
        Map<String, String> map = list.get(position);
        String sign = map.get("sign");
        // Only walk, bike and swim have their own icons; any other sign, including run or a
        // missing one, falls back to the run icon.
        if ("walk".equals(sign)) {
            img_sign.setImageResource(R.drawable.sport_walk_l);
        } else if ("bike".equals(sign)) {
            img_sign.setImageResource(R.drawable.sport_bike_l);
        } else if ("swim".equals(sign)) {
            img_sign.setImageResource(R.drawable.sport_swim_l);
        } else {
            img_sign.setImageResource(R.drawable.sport_run_l);
        }
        // Cut to two decimals, like the card's total.
        tv_num.setText(new BigDecimal(map.get("num")).setScale(2, BigDecimal.ROUND_DOWN) + "公里");
        return convertView;
    }
}
