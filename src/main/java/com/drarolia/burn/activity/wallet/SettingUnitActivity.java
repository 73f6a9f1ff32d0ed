/*
 * Lets the user pick a currency unit from a fixed list and save it. The current unit from
 * SystemConfig is copied into the static newunit field. Tapping a row overwrites newunit and
 * refreshes the adapter. Only the save button writes newunit back to SystemConfig.currencyUnit,
 * persists it through NativeDataService, flags WalletActivity.backformUnit and closes the screen.
 * The back button closes without saving.
 */
package com.drarolia.burn.activity.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.adapter.SettingUnitAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class SettingUnitActivity extends BaseFragmentActivity {
    private SettingUnitActivity mainActivity;
    int currentlanguage;
    /**
     * Holds the pending choice; being static, it outlives this activity and keeps the last tapped
     * value until the next onCreate resets it.
     */
    public static String newunit;
    ArrayList<String> list;
    ListView list_rate;
    SettingUnitAdapter adapter;
    String title;
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_setting_language);
        mainActivity = this;

        currentlanguage = SystemConfig.appLanguage;
        newunit = SystemConfig.currencyUnit;
        title = getString(R.string.sys_unit);
        TextView text_title = (TextView) findViewById(R.id.topbar_title);
        TextView savebtn= (TextView) findViewById(R.id.topbar_save);
        text_title.setText(title);
        savebtn.setText(getString(R.string.wallet_save));
        savebtn.setVisibility(View.VISIBLE);
		LinearLayout backbtn = (LinearLayout) findViewById(R.id.topbar_back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
        savebtn.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
										  // SystemConfig is updated before the save call, which is
										  // given only the activity and not the new value.
										  SystemConfig.currencyUnit=newunit;
										  NativeDataService.getInstance().saveCurrencyUnit(mainActivity);
										  WalletActivity.backformUnit= true;
										  Waiter.alertErrorMessage(getString(R.string.change_success), mainActivity);
										  finish();
                                      }
                                  });
        // Only these two codes are offered, and a row's text becomes newunit verbatim; tapping the
        // second row sets newunit to "USD".
        list = new ArrayList<>();
        list.add("CNY");
        list.add("USD");
        list_rate=(ListView)findViewById(R.id.list_rate);
        list_rate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item= parent.getItemAtPosition(position).toString();
                newunit=item;
                adapter.notifyDataSetChanged();
            }
        });
        // The item listener above reads this field only when a row is tapped, so assigning it
        // after registering the listener still works.
        adapter=new SettingUnitAdapter(mainActivity,list);
        list_rate.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	}
}
