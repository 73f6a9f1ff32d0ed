/*
 * Draws a round button entirely in onDraw. The layers are a filled inner circle, a translucent
 * track ring, a white progress arc and a centred label. setProgress stores the value and
 * invalidates the view, and each draw recomputes all geometry from the current size.
 */
package com.drarolia.burn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round "hold to end" button: a filled circle labelled 结束 inside a track ring, over which the
 * progress ring fills clockwise from 12 o'clock. setProgress takes 0..100.
 */
public class TasksCompletedView extends View {

    /**
     * The progress value that fills the whole ring.
     */
    private static final int TOTAL_PROGRESS = 100;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float strokeWidth;
    private int progress;

    public TasksCompletedView(Context context) {
        this(context, null);
    }

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6dp converted to pixels, shared by both ring paints and by the gap before the inner
        // circle.
        strokeWidth = 6 * getResources().getDisplayMetrics().density;
        circlePaint.setColor(0xFFFF6A2B);
        ringBgPaint.setColor(0x66FFFFFF);
        ringBgPaint.setStyle(Paint.Style.STROKE);
        ringBgPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Not clamped: 0 or less draws no arc, and values above 100 sweep a full circle.
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by half a stroke so the ring's outer edge touches the shorter side.
        // A 200px square at density 2 has a 12px stroke and radius 94.
        float ringRadius = Math.min(cx, cy) - strokeWidth / 2;
        // The inner circle's edge sits a full stroke inside the ring's centre line, which leaves a
        // half-stroke gap below the ring.
        canvas.drawCircle(cx, cy, ringRadius - strokeWidth, circlePaint);
        canvas.drawCircle(cx, cy, ringRadius, ringBgPaint);
        if (progress > 0) {
            oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            // -90 degrees starts the arc at 12 o'clock, and the sweep is 360 × progress / 100, so
            // 25 draws a 90-degree arc.
            canvas.drawArc(oval, -90, 360f * progress / TOTAL_PROGRESS, false, ringPaint);
        }
        textPaint.setTextSize(ringRadius / 2.5f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // cy.
        canvas.drawText("结束", cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
