/*
 * Lists IdAndName options and shows a check image next to each option whose id occurs in
 * checkValue. Rows are recycled through an ItemClass holder stored as the view tag. checkValue is
 * public, so a caller can replace it and refresh the list to change which options appear checked.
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
import com.drarolia.burn.entity.IdAndName;

import java.util.ArrayList;

public class ClockCyclesAdapter extends BaseAdapter {
	Context context;
	private ArrayList<IdAndName> list;
	private LayoutInflater inflater;
	private ItemClass itemClass;
	public String checkValue;

	public ClockCyclesAdapter(Context c, ArrayList<IdAndName> list, String checkValue) {
		this.context = c;
		this.list = list;
		inflater = LayoutInflater.from(c);
		this.checkValue = checkValue;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public IdAndName getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_setting_locationrate, null);
			itemClass = new ItemClass();
			itemClass.tv_rate = (TextView) convertView.findViewById(R.id.tv_rate);
			itemClass.img_yes = (ImageView) convertView.findViewById(R.id.img_yes);
			convertView.setTag(itemClass);
		} else {
			// A recycled row reuses its holder, and both visibility branches below run on every
			// call, so no check mark is left over from an earlier item.
			itemClass = (ItemClass) convertView.getTag();
		}

		IdAndName day = list.get(position);
		itemClass.tv_rate.setText(day.getName());
		// This is a substring test: a checkValue of "12" marks ids "1", "2" and "12".
		if (checkValue.contains(day.getId())) {
			itemClass.img_yes.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the text stays in the same
			// place on every row.
			itemClass.img_yes.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class ItemClass {
		TextView tv_rate;
		ImageView img_yes;
	}
}
