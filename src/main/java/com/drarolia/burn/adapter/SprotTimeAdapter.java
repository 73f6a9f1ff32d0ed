package com.drarolia.burn.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * Time filter of the sport card: each item is {"name","sign"}, the sign
 * being today, yesterday, week, month, year or all. Rows show the name like the type filter's.
 */
public class SprotTimeAdapter extends SprotTypeAdapter {

    /**
     * Shares the type filter's row layout, and getItem still returns the whole map.
     */
    public SprotTimeAdapter(Context context, ArrayList<Map<String, String>> list) {
        super(context, list);
    }
}
