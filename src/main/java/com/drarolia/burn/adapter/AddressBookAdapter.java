/*
 * Lists address-book entries, each showing a name and an address. No row changes the list itself.
 * A tap on a row's delete, edit or body view stores the row position in the static
 * WalletAddressBookActivity.position. It then posts message 2, 1 or 3 to that activity's static
 * handler, which carries out the action.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.entity.AddressBook;

import java.util.ArrayList;

public class AddressBookAdapter extends BaseAdapter {
	Context context;
	public ArrayList<AddressBook> list;
	private LayoutInflater inflater;
	private ItemClass itemClass;

	public AddressBookAdapter(Context c, ArrayList<AddressBook> list) {
		this.context = c;
		this.list = list;
		inflater = LayoutInflater.from(c);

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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so each row's listeners
		// are bound to the position it currently shows.
		convertView = inflater.inflate(R.layout.item_addressbook, null);
		// The ItemClass constructor attaches the click listeners; the itemClass field only keeps
		// the most recently built row.
		itemClass = new ItemClass(convertView, position);
		itemClass.tv_address_name = (TextView) convertView.findViewById(R.id.tv_address_name);
		itemClass.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
		itemClass.lin_account = (LinearLayout) convertView.findViewById(R.id.lin_account);
		convertView.setTag(itemClass);

		AddressBook addressbook = list.get(position);
		itemClass.tv_address_name.setText(addressbook.getName());
		itemClass.tv_address.setText(addressbook.getAddress());
		return convertView;
	}

	public void delete(int position) {
		// The position is written before the message is posted so the handler can read it when it
		// runs.
		WalletAddressBookActivity.position = position;
		WalletAddressBookActivity.handler.sendEmptyMessage(2);
	}

	public void edit(int position) {
		WalletAddressBookActivity.position = position;
		WalletAddressBookActivity.handler.sendEmptyMessage(1);
	}

	public void click(int position) {
		WalletAddressBookActivity.position = position;
		WalletAddressBookActivity.handler.sendEmptyMessage(3);
	}

	class ItemClass {
		TextView tv_address_name, tv_address;
		LinearLayout lin_account;

		ItemClass(View convertiew, final int position) {

			convertiew.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					delete(position);
				}
			});
			convertiew.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					edit(position);
				}
			});
			convertiew.findViewById(R.id.lin_account).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					click(position);
				}
			});
		}
	}
}
