/*
 * Lets the user pick the weekdays on which a clock repeats, and returns the choice to the caller.
 * The current choice arrives in the "cycles" extra as a string of day ids, each followed by a
 * comma. Tapping a row adds or removes that id and pushes the new string to ClockCyclesAdapter for
 * redrawing. The back and save buttons both return the string.
 */
package com.drarolia.burn.activity.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.adapter.ClockCyclesAdapter;
import com.drarolia.burn.entity.IdAndName;

import java.util.ArrayList;

public class MyClockCyclesActivity extends BaseFragmentActivity implements View.OnClickListener {
    LinearLayout topbar_back;
    TextView topbar_title, topbar_save;
    /**
     * Each chosen id is followed by a comma, for example "1,3,5,"; an empty string means no day is
     * chosen.
     */
    public String checkValues = "";
    ListView list_cycle;
    ClockCyclesAdapter adapter;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_cycles);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        topbar_save = (TextView) findViewById(R.id.topbar_save);
        topbar_title.setText("选择周期");
        topbar_back.setOnClickListener(this);
        topbar_save.setOnClickListener(this);
        list_cycle = (ListView) findViewById(R.id.list_cycle);
        Intent i = getIntent();
        if (i.getStringExtra("cycles") != null) {
            checkValues = i.getStringExtra("cycles");
        }
        // Ids run from 0 for Sunday to 6 for Saturday, each a single digit.
        ArrayList<IdAndName> temList = new ArrayList<IdAndName>();
        IdAndName idAndName = new IdAndName();
        idAndName.setId("0");
        idAndName.setName("周日");
        temList.add(idAndName);
         idAndName = new IdAndName();
        idAndName.setId("1");
        idAndName.setName("周一");
        temList.add(idAndName);
        idAndName = new IdAndName();
        idAndName.setId("2");
        idAndName.setName("周二");
        temList.add(idAndName);

        idAndName = new IdAndName();
        idAndName.setId("3");
        idAndName.setName("周三");
        temList.add(idAndName);

        idAndName = new IdAndName();
        idAndName.setId("4");
        idAndName.setName("周四");
        temList.add(idAndName);

        idAndName = new IdAndName();
        idAndName.setId("5");
        idAndName.setName("周五");
        temList.add(idAndName);

        idAndName = new IdAndName();
        idAndName.setId("6");
        idAndName.setName("周六");
        temList.add(idAndName);

        adapter = new ClockCyclesAdapter(getApplicationContext(), temList, checkValues);
        list_cycle.setAdapter(adapter);
        list_cycle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                IdAndName temp = (IdAndName) adapterView.getItemAtPosition(i);
                // Ids are single digits, so a substring test is enough. For example, tapping 3 on
                // "1,3," removes "3," and leaves "1,", while tapping 5 appends and gives "1,3,5,".
                // The string follows tap order, not weekday order.
                if (checkValues.contains(temp.getId())) {

                    checkValues = checkValues.replace(temp.getId()+",", "");
                } else {
                    checkValues = checkValues + temp.getId()+",";
                }
                // Strings are immutable, so the adapter's copy is replaced after every tap before
                // the list redraws.
                adapter.checkValue = checkValues;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Going back does not discard changes; it returns the same string as save, with
            // RESULT_FIRST_USER rather than RESULT_OK.
            case R.id.topbar_back:
                Intent intent = new Intent();
                intent.putExtra("cycles",checkValues);
                setResult(RESULT_FIRST_USER,intent);
                finish();
                break;
            case R.id.topbar_save:
                Intent intent1 = new Intent();
                intent1.putExtra("cycles",checkValues);
                setResult(RESULT_FIRST_USER,intent1);
                finish();
                break;
        }
    }
}
