/*
 * Shows points history records with the distance, the coin amount, an icon for the sport and the
 * creation time formatted as "yyyy-MM-dd HH:mm". A coin value containing "-" is treated as a
 * deduction and displayed differently. A fresh row and holder are built on every call.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.MetroPointsHistoryModel;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class MetroPointsHistoryAdapter extends BaseAdapter {
	Context context;
	public ArrayList<MetroPointsHistoryModel> mphmList;
	private LayoutInflater inflater;
	private ItemClass itemClass;

	public MetroPointsHistoryAdapter(Context context, ArrayList<MetroPointsHistoryModel> mphmList) {
		this.context = context;
		this.mphmList = mphmList;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return mphmList == null ? 0 : mphmList.size();
	}

	@Override
	public Object getItem(int position) {
		return mphmList == null ? null : mphmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating on every call means settings made for one record, such as the white text
		// below, never carry over to another.
		convertView = inflater.inflate(R.layout.item_metro_points_history, null);
		itemClass = new ItemClass();
		itemClass.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
		itemClass.tv_sport_unit = (TextView) convertView.findViewById(R.id.tv_sport_unit);
		itemClass.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		itemClass.tv_coin = (TextView) convertView.findViewById(R.id.tv_coin);
		itemClass.img_sport_type = (ImageView) convertView.findViewById(R.id.img_sport_type);
		// A new Typeface is loaded from assets on every call and applied to the distance and coin
		// fields.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/DIN Condensed Bold.ttf");
		itemClass.tv_distance.setTypeface(typeface);
		itemClass.tv_coin.setTypeface(typeface);
		convertView.setTag(itemClass);
		MetroPointsHistoryModel model = mphmList.get(position);
		itemClass.tv_distance.setText(model.getDistance());
		itemClass.tv_coin.setText(model.getCoin());
		// A coin text such as "-12.5" is shown as "12.5" in white, with the qc icon and a fixed
		// unit label; any other text is shown as given, with the layout's unit.
		if (model.getCoin().contains("-")) {
			itemClass.tv_coin.setTextColor(Color.parseColor("#ffffff"));
			itemClass.tv_coin.setText(model.getCoin().replace("-", ""));
			itemClass.img_sport_type.setImageResource(R.drawable.icon_qc);
			itemClass.tv_sport_unit.setText("圈存BURN积分");
		} else {
			itemClass.tv_coin.setText(model.getCoin());
		}
		// This chain runs after the deduction branch, so a BIKE, RUN, WALK or SWIM action replaces
		// the qc icon even on a deduction row. An unknown action keeps whatever icon was set
		// before.
		if (model.getAction().equals("BIKE")) {
			itemClass.img_sport_type.setImageResource(R.drawable.sport_bike_l);
		} else if (model.getAction().equals("RUN")) {
			itemClass.img_sport_type.setImageResource(R.drawable.sport_run_l);
		} else if (model.getAction().equals("WALK")) {
			itemClass.img_sport_type.setImageResource(R.drawable.sport_walk_l);
		} else if (model.getAction().equals("SWIM")) {
			itemClass.img_sport_type.setImageResource(R.drawable.sport_swim_l);
		}
		// createTime is handed to Waiter's formatter together with the display pattern.
		String date = Waiter.timestamp2StringForDate(model.getCreateTime(), "yyyy-MM-dd HH:mm");
		itemClass.tv_time.setText(date);
		return convertView;
	}

	class ItemClass {
		TextView tv_distance, tv_sport_unit, tv_time, tv_coin;
		ImageView img_sport_type;
	}

}
