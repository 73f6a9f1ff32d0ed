/*
 * Binds each WalletMessage to a row of title, content, formatted send time and an unread marker.
 * The list is held by reference, so callers that change or replace it must have the ListView
 * redraw to show the change.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.WalletMessage;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

/**
 * Wallet messages: title, text and send time, with a dot on unread ones. The list is assigned
 * through the public field.
 */
public class WalletMessageAdapter extends BaseAdapter {
    Context context;
    public ArrayList<WalletMessage> list;
    private LayoutInflater inflater;

    public WalletMessageAdapter(Context context, ArrayList<WalletMessage> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public WalletMessage getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; every field below is rewritten for each position, so no earlier
        // message's text or marker survives.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wallet_message, parent, false);
        }
        TextView tv_title = (TextView) convertView.findViewById(R.id.tv_wallet_message_title);
        TextView tv_content = (TextView) convertView.findViewById(R.id.tv_wallet_message_content);
        TextView tv_time = (TextView) convertView.findViewById(R.id.tv_wallet_message_time);
        View unread = convertView.findViewById(R.id.tv_wallet_message_unread);
        WalletMessage message = list.get(position);
        tv_title.setText(message.getTitle());
        tv_content.setText(message.getContent());
        // The send time goes through Waiter.timestamp2StringForTime for display rather than being
        // shown raw.
        tv_time.setText(Waiter.timestamp2StringForTime(message.getSendTime()));
        // A read message hides the marker with INVISIBLE, which keeps its space so the layout does
        // not shift between read and unread rows.
        unread.setVisibility(message.isRead() ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
