/*
 * A vertical picker view that draws text rows around a pixel scroll offset and reports the row it
 * comes to rest on. Drags move offsetY through scrollToOffset, which clamps the offset and rounds
 * it to the nearest row in selectItem, so selectItem tracks the centre row even mid-gesture. On
 * release, a fast gesture becomes a Scroller fling and a slow one a snap; computeScroll feeds each
 * scroller frame back through scrollToOffset. When the scroller stops, settle() snaps after a
 * fling and calls the listener after a snap. The setters only store values, so build() must follow
 * them to apply the sizes and the starting row.
 */
package com.drarolia.burn.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. Configure it with the chained setters, then build():
 * wheel.lists(items).fontSize(35).showCount(5).selectTip("低温").select(20).listener(l).build();
 * Dragging or flinging scrolls the rows; when the wheel comes to rest on a row the listener gets
 * its index, which getSelectItem() also returns.
 */
public class WheelView extends View {

    public interface OnWheelViewItemSelectListener {
        void onItemSelect(int position);
    }

    private List<String> lists = new ArrayList<String>();
    /**
     * Used directly as the text size in pixels; the row height and the tip size are derived from
     * it in build().
     */
    private int fontSize = 35; // px
    /**
     * Sets the measured height as itemHeight * showCount; onDraw also uses half of it to pick and
     * fade the rows around the centre.
     */
    private int showCount = 5;  // rows visible at once
    private String selectTip = "";
    /**
     * Index of the row nearest the current offset, rewritten on every scroll step and not only
     * when the wheel rests.
     */
    private int selectItem;
    /**
     * Called only from settle(), once a snap has finished.
     */
    private OnWheelViewItemSelectListener listener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Whole pixels per row, (int) (fontSize * 1.8); for 35 px text that is 63.
     */
    private int itemHeight;
    private float offsetY;  // scroll position in pixels: selected index * itemHeight
    /**
     * Touch y of the previous event, so each ACTION_MOVE scrolls by the distance since the last
     * one.
     */
    private float lastY;
    /**
     * Lets settle() tell a finished snap, which it reports, from a finished fling, which still
     * needs snapping.
     */
    private boolean snapping; // the scroller is settling on a row

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setColor(0xFFFF6A2B);
        linePaint.setColor(0xFFE5E5E5);
        linePaint.setStrokeWidth(2);
        // Runs build() with the default values so itemHeight is set before the first measure or
        // draw, both of which use it.
        build();
    }

    public WheelView lists(List<String> lists) {
        this.lists = lists;
        return this;
    }

    public WheelView fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public WheelView showCount(int showCount) {
        this.showCount = showCount;
        return this;
    }

    public WheelView selectTip(String selectTip) {
        this.selectTip = selectTip;
        return this;
    }

    /**
     * Stores the index only; offsetY, which decides what is centred, follows it when build() runs.
     */
    public WheelView select(int index) {
        this.selectItem = index;
        return this;
    }

    public WheelView listener(OnWheelViewItemSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applies the settings: text sizes, row height and the initial row.
     */
    public WheelView build() {
        textPaint.setTextSize(fontSize);
        // The tip text is drawn at 60 % of the row text size.
        tipPaint.setTextSize(fontSize * 0.6f);
        itemHeight = (int) (fontSize * 1.8f);
        // Stops a running fling or snap so its next frame cannot overwrite the offset set below.
        scroller.forceFinished(true);
        // For select(20) with 35 px text: 20 * 63 = 1260 px, which puts row 20 at the centre.
        offsetY = selectItem * itemHeight;
        // The measured height depends on itemHeight, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
        return this;
    }

    public int getSelectItem() {
        return selectItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is showCount rows plus padding, e.g. 5 * 63 = 315 px, and resolveSize
        // fits it to the parent's limit.
        int height = resolveSize(itemHeight * showCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Offset from a row's centre line to its text baseline; ascent is negative, so this
        // centres the glyphs vertically.
        float baseline = -(fm.ascent + fm.descent) / 2;
        // Draws from half the visible count above the centre row, plus one spare row so partly
        // visible edge rows appear; at offset 1260 with 5 rows: 20 - 2 - 1 = 17.
        int first = (int) (offsetY / itemHeight) - showCount / 2 - 1;
        // Same on the other side: 20 + 2 + 1 = 23, and the loop also stops at the list's end.
        int last = (int) (offsetY / itemHeight) + showCount / 2 + 1;
        for (int i = Math.max(0, first); i <= last && i < lists.size(); i++) {
            // Row i's centre in view coordinates: row 20 at offset 1260 lands exactly on centreY.
            float y = centerY + i * itemHeight - offsetY;
            // Rows fade and shrink with their distance from the centre row.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (showCount / 2f + 0.5f)));
            textPaint.setColor(distance < 0.2f ? 0xFF333333 : 0xFF999999);
            // At distance 0.33: 255 * (1 - 0.233) gives alpha 195; the centre row stays fully
            // opaque.
            textPaint.setAlpha((int) (255 * (1 - distance * 0.7f)));
            // At distance 0.33 a 35 px font shrinks by 10 % to 31.5 px.
            textPaint.setTextSize(fontSize * (1 - distance * 0.3f));
            // The baseline offset shrinks with the text so smaller rows stay centred on their
            // line.
            canvas.drawText(lists.get(i), centerX, y + baseline * (1 - distance * 0.3f), textPaint);
        }
        // Restores the full size, because the loop left the last row's reduced size and
        // measureText below must use the centre row's.
        textPaint.setTextSize(fontSize);
        // The two divider lines lie half a row above and below the centre, framing the selected
        // row.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        // Uses selectItem, so while dragging the tip follows whichever row is nearest the centre.
        if (selectTip != null && selectTip.length() > 0 && selectItem < lists.size()) {
            // The tip sits right of the selected row's text.
            float x = centerX + textPaint.measureText(lists.get(selectItem)) / 2 + fontSize * 0.4f;
            canvas.drawText(selectTip, x, centerY + baseline, tipPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no rows, the gesture is not consumed, so the view gets no further events of it.
        if (lists.isEmpty()) {
            return false;
        }
        // One tracker per gesture: obtained on the first event and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any fling or snap under the finger.
                scroller.forceFinished(true);
                // Cleared so that a fling started by this gesture goes through a snap when it
                // ends.
                snapping = false;
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up lowers event y, which raises the offset and brings later
                // rows to the centre.
                scrollToOffset(offsetY + lastY - event.getY());
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Below 300 px/s the release counts as a drag and goes straight to the nearest
                // row.
                if (Math.abs(velocity) > 300) {
                    // The velocity is negated because an upward swipe (negative y velocity) must
                    // raise the offset; the fling is limited to 0..maxOffset() but may stop
                    // between rows.
                    scroller.fling(0, (int) offsetY, 0, -velocity, 0, 0, 0, maxOffset());
                    invalidate();
                } else {
                    snap();
                }
                break;
        }
        // Claiming the gesture is what delivers the MOVE and UP events that follow DOWN.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the scroller is running, including the frame on which it finishes.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrY());
            // On the last frame the offset is already at the end point, so settle() decides
            // between snapping and reporting.
            if (scroller.isFinished()) {
                settle();
            } else {
                // Asks for another frame, which calls computeScroll again.
                invalidate();
            }
        }
    }

    private void scrollToOffset(float y) {
        // Clamped to 0..maxOffset(), so dragging past either end stops at the first or last row.
        offsetY = Math.max(0, Math.min(y, maxOffset()));
        // Nearest row: with 63 px rows, 1290 / 63 ≈ 20.5 rounds to 20, and 1300 / 63 ≈ 20.6 rounds
        // to 21.
        selectItem = Math.round(offsetY / itemHeight);
        invalidate();
    }

    private int maxOffset() {
        // The offset that centres the last row; an empty list gives 0.
        return Math.max(0, lists.size() - 1) * itemHeight;
    }

    /**
     * Scrolls to the nearest row; settle() reports it when the scroller stops.
     */
    private void snap() {
        // selectItem is already the rounded nearest row, so this is the closest aligned offset.
        int target = selectItem * itemHeight;
        snapping = true;
        // A 200 ms scroll to the row; if the offset is already aligned the distance is 0 and
        // settle() still reports after the 200 ms.
        scroller.startScroll(0, (int) offsetY, 0, target - (int) offsetY, 200);
        invalidate();
    }

    /**
     * Called when the scroller stops: after a fling it snaps to a row, after a snap it reports.
     */
    private void settle() {
        if (snapping) {
            snapping = false;
            // Sets the exact row offset, dropping any fraction left by the int casts in the
            // scroller.
            offsetY = selectItem * itemHeight;
            invalidate();
            if (listener != null) {
                listener.onItemSelect(selectItem);
            }
        } else {
            // A fling has ended between rows; snapping once more leads here again, this time with
            // snapping set.
            snap();
        }
    }
}
