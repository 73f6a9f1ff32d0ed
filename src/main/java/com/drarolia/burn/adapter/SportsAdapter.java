/*
 * Shows sports records grouped by month in a RecyclerView, and each group row holds a nested list.
 * onBindViewHolder fills in the group's header, count and distance. It then gives the group's Plan
 * list to a new SportPlanAdapter that carries the group position. The first group's header shows
 * the update time of its first record instead of the month.
 */
package com.drarolia.burn.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.entity.Plan;
import com.drarolia.burn.entity.Sports;
import com.drarolia.burn.tool.Waiter;
import com.drarolia.burn.view.ChildListView;

import java.util.ArrayList;

public class SportsAdapter extends RecyclerView.Adapter<SportsAdapter.ViewHolder> {

    Context context;

    public ArrayList<Sports> list;
    private LayoutInflater inflater;

    public SportsAdapter(Context context, ArrayList<Sports> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    //自定义的ItemClickListener接口
    public interface OnItemClickListener {
        void onClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lin_shopcart_sku;
        TextView tv_month;
        TextView tv_count;
        TextView tv_distance;
        ChildListView childSportListView;

        public ViewHolder(View itemView) {
            super(itemView);
            lin_shopcart_sku = (LinearLayout) itemView.findViewById(R.id.lin_shopcart_sku);
            tv_month = (TextView) itemView.findViewById(R.id.tv_month);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            tv_distance = (TextView) itemView.findViewById(R.id.tv_distance);
            childSportListView = (ChildListView) itemView.findViewById(R.id.childSportListView);
        }
    }

    private OnItemClickListener mOnItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_sport, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holds only the nested adapter created by the latest bind; each bind replaces it.
     */
    public SportPlanAdapter planAdapter;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Sports sports = list.get(position);
        // The header joins the year and the month with fixed labels, and the count and distance
        // get fixed labels as well.
        holder.tv_month.setText(sports.getYear() + "年" + sports.getMonth() + "月");
        holder.tv_count.setText("共" + sports.getSportCount() + "次");
        holder.tv_distance.setText(sports.getSportDistance() + "公里");


        ArrayList<Plan> planList = sports.getSportData();
        //第一组显示最近一条记录的更新时间
        if (position == 0) {
            if (planList != null && planList.size() > 0) {
                Plan plan = planList.get(0);
                holder.tv_month.setText("更新于" + Waiter.timestamp2StringForDate(plan.getCreateTime(), "yyyy-MM-dd HH:mm"));
            }

        }


        // A new nested adapter is made on every bind, so a recycled holder never shows a previous
        // group's plans.
        planAdapter = new SportPlanAdapter(context, position);
        planAdapter.addAll(planList);
        holder.childSportListView.setAdapter(planAdapter);
    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Both add methods append and then refresh all rows; the list must not be null.
     */
    public void addItem(ArrayList<Sports> newDatas) {
        list.addAll(newDatas);
        notifyDataSetChanged();
    }

    public void addMoreItem(ArrayList<Sports> newDatas) {
        list.addAll(newDatas);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public Dialog dialog;

}
