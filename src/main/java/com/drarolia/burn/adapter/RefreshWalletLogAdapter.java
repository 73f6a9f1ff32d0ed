/*
 * Binds a wallet transfer log to a RecyclerView and shows, for each send, whether the transfer is
 * waiting, failed or done. onBindViewHolder marks each entry as received or sent by comparing
 * ownerAddress with its recipient. For a send, it reads the error flag to choose the icon, the
 * colors and whether the progress row appears. A failed send may offer a resend label, depending
 * on the time since the entry and on resendHash. addItem and addMoreItem append to the held list,
 * which must not be null.
 */
package com.drarolia.burn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.tool.Waiter;

import java.util.ArrayList;

public class RefreshWalletLogAdapter extends RecyclerView.Adapter<RefreshWalletLogAdapter.ViewHolder> {

    Context context;

    public ArrayList<MetroCoinLog> list;
    private LayoutInflater mInflater;
    public String ownerAddress;

    /**
     * Holds the hashes already resent as a single string. A failed entry counts as resent when its
     * hash is a substring of it, so this must not be null.
     */
    public String resendHash;

    public RefreshWalletLogAdapter(Context context, ArrayList<MetroCoinLog> list, String ownerAddress, String resendHash) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        this.ownerAddress = ownerAddress;
        this.resendHash = resendHash;
    }


    /**
     * Caches the child views of one log row, so binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView tv_log_title;
        public TextView tv_log_from_title;
        public TextView tv_log_blance;
        public TextView tv_log_address;
        public TextView tv_log_time;
        public TextView tv_log_state;
        public TextView tv_log_again;
        public ProgressBar progressBar;
        public TableRow tr_progress;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_log_title = (ImageView) itemView.findViewById(R.id.tv_log_title);
            tv_log_from_title = (TextView) itemView.findViewById(R.id.tv_log_from_title);
            tv_log_blance = (TextView) itemView.findViewById(R.id.tv_log_blance);
            tv_log_address = (TextView) itemView.findViewById(R.id.tv_log_address);
            tv_log_time = (TextView) itemView.findViewById(R.id.tv_log_time);
            tv_log_state = (TextView) itemView.findViewById(R.id.tv_log_state);
            tv_log_again = (TextView) itemView.findViewById(R.id.tv_log_again);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            tr_progress = (TableRow) itemView.findViewById(R.id.tr_progress);
        }
    }


    //自定义的ItemClickListener接口
    public interface OnItemClickListener {
        void onClick(int position);
    }

    private OnItemClickListener mOnItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, because RecyclerView attaches rows itself.
        View v = mInflater.inflate(R.layout.item_metrowalletlog, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MetroCoinLog metroCoinLog = list.get(position);
        // The resend label is hidden on every bind because holders are reused; only a failed,
        // recent entry that has not yet been resent turns it back on.
        holder.tv_log_again.setVisibility(View.GONE);
        if (ownerAddress.equals(metroCoinLog.getTo())) {//收款
            holder.tv_log_title.setImageResource(R.drawable.icon_shou);
            holder.tv_log_from_title.setText(context.getString(R.string.w_receive_space));
            holder.tv_log_address.setText(metroCoinLog.getFrom());
            // mutate gives this row its own drawable state, so changing the color does not recolor
            // other rows that share the same background.
            GradientDrawable background = (GradientDrawable) holder.tv_log_title.getBackground().mutate();
            background.setColor(Color.parseColor("#4a41d9"));
            holder.tr_progress.setVisibility(View.GONE);
        } else {
            holder.tv_log_address.setText(metroCoinLog.getTo());
            holder.tv_log_from_title.setText(context.getString(R.string.w_send_space));

            GradientDrawable background = (GradientDrawable) holder.tv_log_title.getBackground().mutate();
            // No error flag yet (null or empty) means the send is still waiting for confirmation:
            // spinner and waiting text are shown.
            if (metroCoinLog.getIsError() == null || metroCoinLog.getIsError().equals("")) {//等待确认
                holder.tv_log_title.setImageResource(R.drawable.icon_zhuan);
                background.setColor(Color.parseColor("#fd4b47"));

                holder.tr_progress.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.tv_log_state.setText(context.getString(R.string.transfer_waiting));
                holder.tv_log_state.setTextColor(Color.parseColor("#4a41d9"));


            } else if (metroCoinLog.getIsError().equals("1")) {
                holder.tv_log_title.setImageResource(R.drawable.icon_shibai);
                background.setColor(Color.parseColor("#21c3aa"));

                holder.tr_progress.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.tv_log_state.setText(context.getString(R.string.transfer_error));
                holder.tv_log_state.setTextColor(Color.parseColor("#21c3aa"));

                //未超过重发时限且未重发过时显示重发
                int dateMinute = Waiter.getMinutesSince(metroCoinLog.getAge());
                // Example: if 3 minutes have passed since the entry, the limit is above 3 and
                // resendHash does not contain this hash, the resend label is shown. Once the limit
                // is reached it stays hidden.
                if (dateMinute < SystemConfig.transferAgainDate && !resendHash.contains(metroCoinLog.getTxHash())) {
                    holder.tv_log_again.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tv_log_title.setImageResource(R.drawable.icon_zhuan);
                background.setColor(Color.parseColor("#fd4b47"));
                holder.tr_progress.setVisibility(View.GONE);
            }


        }
        holder.tv_log_blance.setText(metroCoinLog.getValue());
        // The literal "+0800" text is removed from the time before display; getAge must not return
        // null.
        holder.tv_log_time.setText(metroCoinLog.getAge().replace("+0800", ""));
        // The listener is read at bind time, so a listener set later applies only to rows bound
        // after that. The position used is the one current at bind time.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    /**
     * Both add methods append and then refresh the whole list; neither removes existing entries.
     */
    public void addItem(ArrayList<MetroCoinLog> newDatas) {
        list.addAll(newDatas);
        notifyDataSetChanged();
    }

    public void addMoreItem(ArrayList<MetroCoinLog> newDatas) {
        list.addAll(newDatas);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
