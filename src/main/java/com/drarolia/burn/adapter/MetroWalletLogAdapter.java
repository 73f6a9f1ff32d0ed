/*
 * Shows a wallet's coin transfer log in a ListView, with one row per MetroCoinLog entry. getView
 * reuses recycled rows through the ItemClass holder kept as each row's tag. It then chooses the
 * receive or the send layout by comparing the owner address with the entry's recipient. The list
 * is held by reference and is public, so a caller that changes it must call notifyDataSetChanged
 * itself.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.MetroCoinLog;

import java.util.ArrayList;

public class MetroWalletLogAdapter extends BaseAdapter {
	
	Context context;

	public ArrayList<MetroCoinLog> list;
	private LayoutInflater inflater;
	private ItemClass itemClass;
	/**
	 * Address of the wallet being shown; getView calls equals on it, so it must not be null.
	 */
	String ownerAddress;
	
	public MetroWalletLogAdapter(Context context, ArrayList<MetroCoinLog> list,String ownerAddress) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.ownerAddress=ownerAddress;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		if (list == null) {
            return 0;
        } else {
            return list.size();
        }
	}

	@Override
	public Object getItem(int position) {
		if (list == null) {
            return null;
        } else {
            return list.get(position);
        }
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only for a newly inflated row; a recycled row already carries
		// its holder in its tag, which saves the findViewById calls.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_metrowalletlog, null);
            itemClass = new ItemClass();
            itemClass.tv_log_title = (ImageView) convertView.findViewById(R.id.tv_log_title);
            itemClass.tv_log_from_title = (TextView) convertView.findViewById(R.id.tv_log_from_title);
            itemClass.tv_log_blance= (TextView) convertView.findViewById(R.id.tv_log_blance);
            itemClass.tv_log_address = (TextView) convertView.findViewById(R.id.tv_log_address);
            itemClass.tv_log_time=(TextView) convertView.findViewById(R.id.tv_log_time);
            itemClass.tv_log_again=(TextView) convertView.findViewById(R.id.tv_log_again);
            itemClass.tv_log_state=(TextView) convertView.findViewById(R.id.tv_log_state);
            itemClass.progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(itemClass);
        } else {
            itemClass = (ItemClass) convertView.getTag();
        }
		
		MetroCoinLog metroCoinLog=list.get(position);
		// An entry counts as incoming only when its recipient exactly equals the owner address.
		// Every other entry, including one with a null recipient, takes the send branch, which
		// shows the recipient as the other party.
		if(ownerAddress.equals(metroCoinLog.getTo())){//收款
			itemClass.tv_log_title.setImageResource(R.drawable.icon_shou);
			itemClass.tv_log_from_title.setText(context.getString(R.string.w_receive_space));
			itemClass.tv_log_address.setText(metroCoinLog.getFrom());
			// The icon background must be a GradientDrawable or this cast throws; its color marks
			// the direction.
			GradientDrawable background = (GradientDrawable)itemClass.tv_log_title.getBackground();
			background.setColor(Color.parseColor("#4a41d9"));
		}else{
			itemClass.tv_log_title.setImageResource(R.drawable.icon_zhuan);
			itemClass.tv_log_from_title.setText(context.getString(R.string.w_send_space));
			itemClass.tv_log_address.setText(metroCoinLog.getTo());
			GradientDrawable background = (GradientDrawable)itemClass.tv_log_title.getBackground();
			background.setColor(Color.parseColor("#fd4b47"));
		}
		// Amount and time are written in both branches, so a recycled row never keeps the previous
		// entry's values.
		itemClass.tv_log_blance.setText(metroCoinLog.getValue());
		itemClass.tv_log_time.setText(metroCoinLog.getAge());
		return convertView;
	}
	/**
	 * Holds one row's child views and is stored as the row's tag, so a recycled row can skip the
	 * lookups.
	 */
	class ItemClass {
		ProgressBar progressBar;
		ImageView tv_log_title;
        TextView tv_log_from_title;
        TextView tv_log_blance;
        TextView tv_log_address;
        TextView tv_log_time;
        TextView tv_log_again;
        TextView tv_log_state;
    }

}
