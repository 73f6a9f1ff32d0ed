/*
 * Shows token transfer log rows as seen from ownerAddress. A transfer whose "to" equals the owner
 * counts as incoming: the row shows the sender, the receive icon and a purple "+" amount. Every
 * other transfer counts as outgoing: the row shows the recipient, the send icon and a red "-"
 * amount. Rows are recycled through a tag holder, and each branch sets every varying view.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.MetroCoinLog;

import java.util.ArrayList;

public class MetroAccountLogAdapter extends BaseAdapter {
	Context context;
	public ArrayList<MetroCoinLog> list;
	private LayoutInflater inflater;
	private ItemClass itemClass;
	String ownerAddress;
	public MetroAccountLogAdapter(Context context, ArrayList<MetroCoinLog> list,String ownerAddress) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.ownerAddress =ownerAddress;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_accountlog, null);
			itemClass = new ItemClass();
			itemClass.tv_log_title = (ImageView) convertView.findViewById(R.id.tv_log_title);
			itemClass.tv_log_blance = (TextView) convertView.findViewById(R.id.tv_log_blance);
			itemClass.tv_log_address = (TextView) convertView.findViewById(R.id.tv_log_address);
			itemClass.tv_log_time = (TextView) convertView.findViewById(R.id.tv_log_time);
			convertView.setTag(itemClass);
		} else {
			itemClass = (ItemClass) convertView.getTag();
		}
		MetroCoinLog metrocoinlog = list.get(position);
		
		// Strips the Erc20 wrapper, so "Erc20(BURN)" becomes " BURN"; other token strings are
		// kept, with a leading space added.
		String symbol = " " + metrocoinlog.getToken().replace("Erc20(","").replace(")","");
		
		// The comparison is an exact string match, so an address that differs in any character,
		// including letter case, is treated as outgoing.
		if (ownerAddress.equals(metrocoinlog.getTo())) {
			itemClass.tv_log_title.setImageResource(R.drawable.icon_shou);
			itemClass.tv_log_address.setText(metrocoinlog.getFrom());
			// mutate() gives this view its own drawable state, so changing the colour does not
			// recolour other views that share the same background. The background must be a
			// GradientDrawable or the cast throws.
			GradientDrawable myGrad = (GradientDrawable)itemClass.tv_log_title.getBackground().mutate();
	        myGrad.setColor(Color.parseColor("#4a41d9"));
			itemClass.tv_log_blance.setText("+"+metrocoinlog.getValue() + symbol);
			itemClass.tv_log_blance.setTextColor(Color.parseColor("#4a41d9"));
		} else {
			itemClass.tv_log_title.setImageResource(R.drawable.icon_zhuan);
			itemClass.tv_log_address.setText(metrocoinlog.getTo());
			GradientDrawable myGrad = (GradientDrawable)itemClass.tv_log_title.getBackground().mutate();
	        myGrad.setColor(Color.parseColor("#fd4b47"));
			itemClass.tv_log_blance.setText("-"+metrocoinlog.getValue() + symbol);
			itemClass.tv_log_blance.setTextColor(Color.parseColor("#fd4b47"));
		}
		// Removes the literal "+0800" from the age text; for example, "10:20:30 +0800" becomes
		// "10:20:30 ".
		itemClass.tv_log_time.setText(metrocoinlog.getAge().replace("+0800", ""));
		
		return convertView;
	}

	class ItemClass {
		ImageView tv_log_title;
		TextView tv_log_blance, tv_log_address, tv_log_time;
	}
}
