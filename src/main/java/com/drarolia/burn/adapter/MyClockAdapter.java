/*
 * Lists alarm clock entries and turns taps on a row into messages for MyClockListActivity. getView
 * builds each row from scratch, and the ItemClass constructor attaches listeners that capture the
 * row position. Each action writes that position into the activity's static position field and
 * then sends an empty message. The message code tells the activity what to do: 1 for edit or a row
 * tap, 2 for delete and 4 for a release on the switch. The activity's handler must already exist
 * when a row is tapped.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.my.MyClockListActivity;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class MyClockAdapter extends BaseAdapter {

    Context context;

    public ArrayList<Clock> list;
    private LayoutInflater inflater;
    private ItemClass itemClass;

    public MyClockAdapter(Context context, ArrayList<Clock> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
        // convertView is not reused: every call inflates a new row, so no state from another clock
        // can linger, at the cost of one inflation per call.
        View view = inflater.inflate(R.layout.item_myclock, null);
        // The holder is built and its listeners are wired before the views are filled in; the
        // listeners use the position passed here.
        itemClass = new ItemClass(view, position);


        itemClass.tv_time = (TextView) view.findViewById(R.id.tv_time);
        itemClass.tv_cycles = (TextView) view.findViewById(R.id.tv_cycles);
        itemClass.tv_skycon = (TextView) view.findViewById(R.id.tv_skycon);
        itemClass.tv_temperature = (TextView) view.findViewById(R.id.tv_temperature);
        itemClass.tv_pm = (TextView) view.findViewById(R.id.tv_pm);
        itemClass.switch_clock = (ToggleButton) view.findViewById(R.id.switch_clock);
        itemClass.lin_account = (LinearLayout) view.findViewById(R.id.lin_account);
        itemClass.img_pm = (ImageView) view.findViewById(R.id.img_pm);
        view.setTag(itemClass);

        Clock clock = list.get(position);
        itemClass.tv_time.setText(clock.getTime().toString());
        itemClass.tv_cycles.setText(Waiter.getcycles(clock.getCycles()));
        itemClass.tv_skycon.setText(clock.getSkycon());
        itemClass.tv_temperature.setText(clock.getTemperature());
        // The PM icon is hidden when there is no reading. Because the row is new on each call, the
        // icon never has to be made visible again.
        if (clock.getPm() == null || clock.getPm().length() == 0) {
            itemClass.img_pm.setVisibility(View.GONE);
        }
        itemClass.tv_pm.setText(clock.getPm());
        // Only the status "1" checks the switch, and getStatus must not return null here.
        if (clock.getStatus().equals("1")) {
            itemClass.switch_clock.setChecked(true);
        } else {
            itemClass.switch_clock.setChecked(false);
        }
        return view;

    }

    public void delete(int position) {
        // The position is stored before the message is sent, so the handler reads the right row.
        MyClockListActivity.position = position;
        MyClockListActivity.handler.sendEmptyMessage(2);
    }

    public void edit(int position) {
        MyClockListActivity.position = position;
        // Edit and click both send code 1, so they lead the activity to the same action.
        MyClockListActivity.handler.sendEmptyMessage(1);
    }

    public void click(int position) {
        MyClockListActivity.position = position;
        MyClockListActivity.handler.sendEmptyMessage(1);
    }

    /**
     * Code 4 tells the activity that the switch of the stored row was released.
     */
    public void touch(int position) {
        MyClockListActivity.position = position;
        MyClockListActivity.handler.sendEmptyMessage(4);
    }

    class ItemClass {
        TextView tv_time;
        TextView tv_cycles;
        TextView tv_skycon;
        TextView tv_temperature;
        TextView tv_pm;
        ImageView img_pm;
        ToggleButton switch_clock;
        LinearLayout lin_account;

        ItemClass(View view, final int position) {
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(position);
                }
            });
            view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(position);
                }
            });
            view.findViewById(R.id.lin_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(position);
                }
            });
            view.findViewById(R.id.switch_clock).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Reacts only when the finger lifts. Returning false leaves the event to the
                    // ToggleButton, so the button still flips its own checked state.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touch(position);
                    }
                    return false;
                }
            });
        }
    }
}
