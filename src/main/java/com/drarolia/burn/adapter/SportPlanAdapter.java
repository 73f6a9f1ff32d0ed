/*
 * Lists the sport records (Plan objects) of one group inside the outer sports list. Row actions
 * are passed to HomeFragment through its static fields and its handler. The group index given to
 * the constructor travels with every delete, so the fragment knows which group and which child row
 * to act on. Rows are built from scratch on each getView, with a typeface loaded from assets for
 * the numbers. Message 0 asks the fragment to open a record and message 1 asks it to delete one.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.entity.Plan;
import com.drarolia.burn.fragment.HomeFragment;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class SportPlanAdapter extends BaseAdapter {

    Context context;

    public ArrayList<Plan> list;
    private LayoutInflater inflater;
    boolean ispost = false;

    /**
     * Index of this adapter's group in the outer list; it is sent to HomeFragment on delete.
     */
    private int groupPostion;

    public SportPlanAdapter(Context context, int groupPostion) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.groupPostion = groupPostion;
    }

    /**
     * Replaces the list reference instead of copying it, then redraws; a null list shows no rows.
     */
    public void addAll(ArrayList<Plan> list) {
        this.list = list;
        notifyDataSetChanged();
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
        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout defaults.
        View view = inflater.inflate(R.layout.item_sport_plan, null);

        Item item = new Item(view, position);
        item.tv_sport_datetime = (TextView) view.findViewById(R.id.tv_sport_datetime);
        item.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
        item.tv_distance_unit = (TextView) view.findViewById(R.id.tv_distance_unit);
        item.tv_sport_time = (TextView) view.findViewById(R.id.tv_sport_time);
        item.tv_sport_avg_pace = (TextView) view.findViewById(R.id.tv_sport_avg_pace);
        item.tv_sport_calories = (TextView) view.findViewById(R.id.tv_sport_calories);

        item.img_static_map = (ImageView) view.findViewById(R.id.img_static_map);
        item.img_logo = (ImageView) view.findViewById(R.id.img_logo);
        item.img_sport_type = (ImageView) view.findViewById(R.id.img_sport_type);
        item.img_del = (ImageView) view.findViewById(R.id.img_del);

        // The typeface is created from the asset file on every call, so each row shown costs one
        // load.
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "font/DIN Condensed Bold.ttf");
        item.tv_distance.setTypeface(fontFace);
        item.tv_sport_time.setTypeface(fontFace);
        item.tv_sport_avg_pace.setTypeface(fontFace);
        item.tv_sport_calories.setTypeface(fontFace);

        view.setTag(item);

        Plan plan = list.get(position);
        item.tv_sport_datetime.setText(Waiter.timestamp2StringForWeekTime(plan.getCreateTime(), plan.getEventWeekday()));
        item.tv_distance.setText(plan.getActivityDistance());
        item.tv_distance_unit.setText("公里");
        item.tv_sport_time.setText(Waiter.second2StringForHour(plan.getMovingTime()));
        item.tv_sport_avg_pace.setText(plan.getAvgPace());
        item.tv_sport_calories.setText(plan.getCalories());
        String staticMap = plan.getStaticMap();

        // With no static map URL the indoor image is shown; otherwise Glide loads the URL into the
        // image view.
        if (staticMap != null && staticMap.length() > 0) {
            Glide.with(context).load(staticMap).into(item.img_static_map);
        } else {
            item.img_static_map.setImageResource(R.drawable.sport_indoor_n);
        }


        // Only the four listed run types set an icon, and any other value keeps the layout's
        // default. getRunType must not return null.
        if (plan.getRunType().equals("bike")) {
            item.img_sport_type.setImageResource(R.drawable.sport_bike_l);
        } else if (plan.getRunType().equals("run")) {
            item.img_sport_type.setImageResource(R.drawable.sport_run_l);
        } else if (plan.getRunType().equals("walk")) {
            item.img_sport_type.setImageResource(R.drawable.sport_walk_l);
        } else if (plan.getRunType().equals("swim")) {
            item.img_sport_type.setImageResource(R.drawable.sport_swim_l);
        }
        // The logo is set only for the source "burn"; any other source keeps the layout's default.
        // getSource must not return null.
        if (plan.getSource().equals("burn")) {
            item.img_logo.setImageResource(R.drawable.logo);
        }
        return view;
    }

    class Item {
        TextView tv_sport_datetime;
        TextView tv_distance;
        TextView tv_distance_unit;
        TextView tv_sport_time;
        TextView tv_sport_avg_pace;
        TextView tv_sport_calories;
        ImageView img_static_map;
        ImageView img_logo;
        ImageView img_sport_type;
        ImageView img_del;

        /**
         * The listeners read the list when clicked, not when the row is built, so they act on
         * whatever plan sits at that position at click time.
         */
        Item(View view, final int position) {
            view.findViewById(R.id.img_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Plan plan = list.get(position);
                    delete(position, plan.getId());
                }
            });
            view.findViewById(R.id.lin_plan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Plan plan = list.get(position);
                    click(plan.getId());
                }
            });
        }
    }

    public void delete(int childPostion, String planID) {
        // All three static fields are written before the message is sent, so the handler reads a
        // matching set.
        HomeFragment.planID = planID;
        HomeFragment.groupPostion = groupPostion;
        HomeFragment.childPostion = childPostion;
        HomeFragment.handler.sendEmptyMessage(1);
    }

    public void click(String planID) {
        // Only planID is written here; the group and child fields keep their earlier values.
        HomeFragment.planID = planID;
        HomeFragment.handler.sendEmptyMessage(0);
    }

}
