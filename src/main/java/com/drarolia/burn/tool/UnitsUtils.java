package com.drarolia.burn.tool;

import android.content.Context;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 尺寸单位换算
 * </pre>
 */
public class UnitsUtils {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative input: 11dp at
        // density 1.5 is 16.5, giving 17 instead of 16.
        return (int) (dpValue * scale + 0.5f);
    }
}
