/*
 * Lists token balances with the name, the balance, a logo picked by name, and a fiat worth. The
 * worth is shown in yuan, converted by SystemConfig.exchangeRate, when SystemConfig.currencyUnit
 * is "CNY", and in dollars otherwise. Rows are recycled through a tag holder, so every field and
 * visibility is set again on each call.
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
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroWallet;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MetroWalletAdapter extends BaseAdapter {
	Context context;
	public ArrayList<MetroWallet> list;
	private LayoutInflater inflater;
	private ItemClass itemClass;

	public MetroWalletAdapter(Context context, ArrayList<MetroWallet> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(R.layout.item_metrowallet, null);
			itemClass = new ItemClass();
			itemClass.tv_metrowallet_name = (TextView) convertView.findViewById(R.id.tv_metrowallet_name);
			itemClass.tv_metrowallet_blance = (TextView) convertView.findViewById(R.id.tv_metrowallet_blance);
			itemClass.tv_home_unit = (TextView) convertView.findViewById(R.id.tv_home_unit);
			itemClass.tv_home_totalassets = (TextView) convertView.findViewById(R.id.tv_home_totalassets);
			itemClass.tv_home_yue = (TextView) convertView.findViewById(R.id.tv_home_yue);
			itemClass.img_metrowallet_logo = (ImageView) convertView.findViewById(R.id.img_metrowallet_logo);
			convertView.setTag(itemClass);
		} else {
			itemClass = (ItemClass) convertView.getTag();
		}
		MetroWallet wallet = list.get(position);

		itemClass.tv_metrowallet_name.setText(wallet.getName());
		itemClass.tv_metrowallet_blance.setText(wallet.getBalance());
		// Only the exact names "ETH", "METRO" and "BURN" get their own logos; every other name
		// uses the generic ERC20 logo.
		if (wallet.getName().equals("ETH")) {
			itemClass.img_metrowallet_logo.setImageResource(R.drawable.qb_icon_eth);
		} else if (wallet.getName().equals("METRO")) {
			itemClass.img_metrowallet_logo.setImageResource(R.drawable.qb_icon_metro);
		} else if (wallet.getName().equals("BURN")) {
			itemClass.img_metrowallet_logo.setImageResource(R.drawable.qb_icon_burn);
		} else {
			itemClass.img_metrowallet_logo.setImageResource(R.drawable.qb_icon_erc20);
		}
		// A worth of exactly 0 shows "-" and hides the unit and the balance label.
		if (wallet.getWorth() != 0) {
			itemClass.tv_home_unit.setVisibility(View.VISIBLE);
			itemClass.tv_home_yue.setVisibility(View.VISIBLE);
			// The pattern always gives two decimals and at least one integer digit, so 0.5 formats
			// as "0.50".
			DecimalFormat df = new DecimalFormat("######0.00");
			if (SystemConfig.currencyUnit.equals("CNY")) {
				itemClass.tv_home_unit.setText("￥");
				// For example, a worth of 10 with an exchange rate of 6.5 displays as "￥" and
				// "65.00".
				itemClass.tv_home_totalassets.setText(df.format(wallet.getWorth() * SystemConfig.exchangeRate));
			} else {
				// Any unit other than "CNY" shows the worth unconverted, with a dollar sign.
				itemClass.tv_home_totalassets.setText(df.format(wallet.getWorth()));
				itemClass.tv_home_unit.setText("$");
			}
		} else {
			// The visibilities are set in both branches because a recycled row may still carry the
			// other branch's state.
			itemClass.tv_home_totalassets.setText("-");
			itemClass.tv_home_unit.setVisibility(View.GONE);
			itemClass.tv_home_yue.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ItemClass {
		TextView tv_metrowallet_name, tv_metrowallet_blance, tv_home_unit, tv_home_totalassets, tv_home_yue;
		ImageView img_metrowallet_logo;
	}
}
