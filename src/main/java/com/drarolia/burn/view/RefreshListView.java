package com.drarolia.burn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header and a load-more footer. Scrolling to the last row
 * calls OnGetMoreListener.getMoreList() while isGetMoreable is set; pulling the first row down
 * past the header height calls OnRefreshListener.onRefresh(). The owner ends each load with
 * onGetMoreComplete() / onRefreshComplete().
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public boolean isGetMoreable; // load-more is offered only while this is set

    private final TextView header, footer;
    private final int headerHeight, footerHeight, pad;
    private int pullTop; // header offset while pulled: -headerHeight (hidden) .. 0 (fully shown)
    private OnGetMoreListener onGetMoreListener;
    private OnRefreshListener onRefreshListener;
    private boolean isGettingMore, isRefreshing;
    private float downY = -1; // -1: no pull in progress

    public interface OnGetMoreListener {
        void getMoreList();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pad = (int) (12 * getResources().getDisplayMetrics().density);
        header = newStateView(context, "下拉刷新");
        footer = newStateView(context, "正在加载...");
        headerHeight = header.getMeasuredHeight();
        footerHeight = footer.getMeasuredHeight();
        pullTop = -headerHeight;
        setOffset(header, -headerHeight);
        setOffset(footer, -footerHeight);
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private TextView newStateView(Context context, String text) {
        TextView view = new TextView(context);
        view.setPadding(0, pad, 0, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF999999);
        view.setText(text);
        view.measure(0, 0);
        return view;
    }

    /**
     * Shifts a header/footer up by -top pixels; at minus its own height it takes no space.
     */
    private void setOffset(TextView view, int top) {
        view.setPadding(0, top + pad, 0, pad);
    }

    public void setOnGetMoreListener(OnGetMoreListener onGetMoreListener) {
        this.onGetMoreListener = onGetMoreListener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && isGetMoreable && !isGettingMore && onGetMoreListener != null) {
            isGettingMore = true;
            setOffset(footer, 0);
            setSelection(getCount() - 1);
            onGetMoreListener.getMoreList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onRefreshListener != null && !isRefreshing) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = atTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY < 0 && atTop()) {
                        downY = ev.getY();
                    }
                    if (downY >= 0) {
                        // The header follows half the finger's travel.
                        pullTop = Math.max(-headerHeight, Math.min(0, (int) ((ev.getY() - downY) / 2) - headerHeight));
                        setOffset(header, pullTop);
                        header.setText(pullTop == 0 ? "松开刷新" : "下拉刷新");
                        if (pullTop > -headerHeight) {
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (downY >= 0 && pullTop == 0) {
                        isRefreshing = true;
                        header.setText("正在刷新...");
                        downY = -1;
                        onRefreshListener.onRefresh();
                    } else {
                        pullTop = -headerHeight;
                        setOffset(header, pullTop);
                        downY = -1;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    public void onRefreshComplete() {
        isRefreshing = false;
        header.setText("下拉刷新");
        pullTop = -headerHeight;
        setOffset(header, -headerHeight);
    }

    public void onGetMoreComplete() {
        isGettingMore = false;
        setOffset(footer, -footerHeight);
    }
}
