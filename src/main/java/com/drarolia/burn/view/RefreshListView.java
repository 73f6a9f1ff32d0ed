package com.drarolia.burn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a load-more footer. Scrolling to the last row calls
 * OnGetMoreListener.getMoreList() while isGetMoreable is set; the owner ends each load with
 * onGetMoreComplete().
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public boolean isGetMoreable; // load-more is offered only while this is set

    private final TextView footer;
    private final int footerHeight, pad;
    private OnGetMoreListener onGetMoreListener;
    private boolean isGettingMore;

    public interface OnGetMoreListener {
        void getMoreList();
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12dp above and below the footer text.
        pad = (int) (12 * getResources().getDisplayMetrics().density);
        footer = newStateView(context, "正在加载...");
        // Known before layout because newStateView measures the footer. It includes both paddings.
        footerHeight = footer.getMeasuredHeight();
        // footerHeight is the text height plus 2 × pad. Top padding of pad - footerHeight with
        // bottom pad nets to a height of 0.
        setOffset(footer, -footerHeight);
        // Not selectable, so taps on the footer do not reach onItemClick.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private TextView newStateView(Context context, String text) {
        TextView view = new TextView(context);
        view.setPadding(0, pad, 0, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF999999);
        view.setText(text);
        // A spec of 0 is UNSPECIFIED, so the view takes its natural size.
        view.measure(0, 0);
        return view;
    }

    /**
     * Shifts the footer up by -top pixels; at minus its own height it takes no space.
     */
    private void setOffset(TextView view, int top) {
        view.setPadding(0, top + pad, 0, pad);
    }

    public void setOnGetMoreListener(OnGetMoreListener onGetMoreListener) {
        this.onGetMoreListener = onGetMoreListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount() includes the footer, so this fires only once scrolling settles with the
        // footer reached. isGettingMore blocks repeat loads until onGetMoreComplete().
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && isGetMoreable && !isGettingMore && onGetMoreListener != null) {
            isGettingMore = true;
            setOffset(footer, 0);
            // Scrolls so the now-visible footer shows.
            setSelection(getCount() - 1);
            onGetMoreListener.getMoreList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onRefreshComplete() {
        // this list has no pull-down header, so a finished reload leaves nothing to reset
    }

    /**
     * The owner must call this after every load, failed ones too; otherwise isGettingMore stays
     * set and no further loads start.
     */
    public void onGetMoreComplete() {
        isGettingMore = false;
        setOffset(footer, -footerHeight);
    }
}
