package com.drarolia.burn.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped left to reveal hidden action buttons (edit/delete).
 * A swipeable row is a horizontal LinearLayout whose first child fills the list width and whose
 * further children lie beyond the right edge; swiping scrolls the row to show them. Rows without
 * such a hidden part do not swipe. Taps still reach onItemClick and the row's own views.
 */
public class SwipeListView extends ListView {

    private final int touchSlop;
    private float downX, downY;
    private View touchRow;   // row under the finger
    private View openRow;    // row left open after the last swipe
    private int startScroll; // touchRow's scroll when the finger went down
    private boolean swiping;
    private boolean closing; // this gesture only closed the open row

    /**
     * Rows are recycled, so a data change closes every row rather than leave an offset on a view
     * now showing another item.
     */
    private final DataSetObserver closeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeAll();
        }

        @Override
        public void onInvalidated() {
            closeAll();
        }
    };
    private ListAdapter observedAdapter;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the observer to the new adapter, so the old one no longer calls back into this
        // list.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(closeObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(closeObserver);
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // getChildAt takes an index among visible children, not an adapter position.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            // A touch anywhere but on the open row only closes it.
            closing = openRow != null && row != openRow;
            if (closing) {
                closeAll();
                // Intercepting sends the rest of this gesture to onTouchEvent, where closing
                // consumes it.
                return true;
            }
            downX = ev.getX();
            downY = ev.getY();
            // Only a row with a hidden part is tracked; any other touch is left to the list.
            touchRow = hiddenWidth(row) > 0 ? row : null;
            // Starting from the current scroll lets a drag continue from an already open row.
            startScroll = touchRow == null ? 0 : touchRow.getScrollX();
            swiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // Once a swipe starts, the list takes the events away from the row's children.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closing) {
            // The gesture that closed a row is used up.
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swiping || startSwipe(ev)) {
                    // Moving the finger left increases the scroll, clamped to 0..hidden width.
                    // From 0, 80 px left with 120 hidden scrolls to 80.
                    int x = startScroll + (int) (downX - ev.getX());
                    touchRow.scrollTo(Math.max(0, Math.min(x, hiddenWidth(touchRow))), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // Snap open when more than half of the hidden part shows.
                    int width = hiddenWidth(touchRow);
                    // With 120 px hidden, 61 opens and 60 closes.
                    boolean open = touchRow.getScrollX() > width / 2;
                    touchRow.scrollTo(open ? width : 0, 0);
                    openRow = open ? touchRow : null;
                    swiping = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A sideways move past the touch slop on a swipeable row starts a swipe; the list's own
     * press and scroll handling is cancelled.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (swiping || touchRow == null) {
            return swiping;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            swiping = true;
            // Stops an outer scrolling parent from taking over the swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // A cancel sent to the list's own handling clears the pressed row and any pending long
            // press or scroll.
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return swiping;
    }

    /**
     * Width of the part of a row that lies beyond its right edge, 0 if none.
     */
    private int hiddenWidth(View row) {
        // A row needs at least two children to have a hidden part.
        if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2) {
            return 0;
        }
        ViewGroup group = (ViewGroup) row;
        View last = group.getChildAt(group.getChildCount() - 1);
        // A row 1080 px wide whose last child ends at 1320 has 240 hidden.
        return Math.max(0, last.getRight() - group.getWidth());
    }

    private void closeAll() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every visible row is reset, not only openRow.
            getChildAt(i).scrollTo(0, 0);
        }
        openRow = null;
    }
}
