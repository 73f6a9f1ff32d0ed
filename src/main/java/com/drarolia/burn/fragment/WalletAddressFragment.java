/*
 * Shows the user's wallet address as text and as a QR image loaded through Glide from a URL built
 * on SystemConfig.address, next to the user's avatar and name. The user can copy the address or
 * close the host activity. Typing in the balance field reloads the QR image with the address and
 * the typed text joined by an underscore. The inflated layout is returned inside a new FrameLayout
 * that fills its parent.
 */
package com.drarolia.burn.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.rounded.RoundedImageView;

public class WalletAddressFragment extends Fragment implements View.OnClickListener {
	protected Activity mainActivity;
	TextView tv_wallet_address, tv_nickname;
	ImageView img_address_qrcode;
	LinearLayout btn_wallet_copy;
	LinearLayout topbar_back;
	RoundedImageView mg_my_head;
	EditText edt_balance;
	View topView;
	private String address;
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainActivity=getActivity();
		View view = inflater.inflate(R.layout.fragment_wallet_address, container, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout frame = new FrameLayout(mainActivity);
		frame.setLayoutParams(lp);
		FrameLayout.LayoutParams butlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		// Zeroes the layout's position before it is added to the frame, so it sits at the frame's
		// top edge.
		view.setTop(0);
		view.setY(0);
		topbar_back=(LinearLayout) view.findViewById(R.id.topbar_back);
		btn_wallet_copy=(LinearLayout) view.findViewById(R.id.btn_wallet_copy);
		tv_wallet_address=(TextView) view.findViewById(R.id.tv_wallet_address);
		tv_nickname=(TextView) view.findViewById(R.id.tv_nickname);
		img_address_qrcode=(ImageView) view.findViewById(R.id.img_address_qrcode);
		mg_my_head=(RoundedImageView)view.findViewById(R.id.mg_my_head);
		edt_balance=(EditText)view.findViewById(R.id.edt_balance);

		// Read from SystemConfig once, when the view is built; a later change there shows only
		// after the view is recreated.
		tv_wallet_address.setText(SystemConfig.address);
		btn_wallet_copy.setOnClickListener(this);
		topbar_back.setOnClickListener(this);
		
		// QR for the address alone; it is replaced as soon as the balance text changes.
		String url="https://qrcode.example/common/util/qrcode?data="+SystemConfig.address;
		Glide.with(mainActivity).load(url).into(img_address_qrcode);
		
		// 设置昵称/和头像
		if(UserInfo.getInstance().getAvatar()!=null && UserInfo.getInstance().getAvatar().length()>0) {
			String photoPath = UserInfo.getInstance().getAvatar();
			if(photoPath.length()>0){
				Glide.with(mainActivity).load(photoPath).into(mg_my_head);
			}
		}

		// Falls back to the account name when the nickname is null or empty.
		if(UserInfo.getInstance().getNickName()!=null && UserInfo.getInstance().getNickName().length()>0){
			tv_nickname.setText(UserInfo.getInstance().getNickName());
		}else{
			tv_nickname.setText(UserInfo.getInstance().getAccount());
		}

		edt_balance.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String balance=edt_balance.getText().toString();
				String url="https://qrcode.example/common/util/qrcode?data="+SystemConfig.address+"_"+balance;
				Glide.with(mainActivity).load(url).into(img_address_qrcode);
			}
		});
		butlp.setMargins(0, 0, 0, 0);
	    // The frame, not the inflated layout, becomes this fragment's root view.
	    frame.addView(view, butlp);
		return frame;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Copies SystemConfig.address, not the address field, and confirms with a centered
		// message.
		case R.id.btn_wallet_copy:
			ClipboardManager cmb = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		    cmb.setText(SystemConfig.address);
		    Waiter.alertErrorMessageCenter("复制成功", mainActivity);
			break;
		// Finishes the whole host activity, not just this fragment.
		case R.id.topbar_back:
			mainActivity.finish();
			break;
		default:
			break;
		}
	}
}
