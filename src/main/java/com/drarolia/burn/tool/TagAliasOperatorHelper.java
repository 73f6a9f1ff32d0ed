/*
 * Applies JPush tag requests described by TagAliasBean; only replacing the tag set is carried out,
 * and every other action is logged and skipped. A static counter numbers the requests so that a
 * JPush callback can be matched to its call.
 */
package com.drarolia.burn.tool;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 极光推送标签操作（沿用官方示例的结构）
 * </pre>
 */
public class TagAliasOperatorHelper {

    private static final String TAG = "TagAliasOperatorHelper";

    /** 每次操作的序号，回调里据此对应请求 */
    public static int sequence = 1;

    /** 设置标签（覆盖原有标签） */
    public static final int ACTION_SET = 2;

    private static TagAliasOperatorHelper mInstance;

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TagAliasOperatorHelper();
        }
        return mInstance;
    }

    /**
     * 执行一次标签操作，序号随后加一
     */
    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        // Only a tag request, not an alias one, with ACTION_SET reaches JPush, and its tags
        // replace the set stored for this device.
        if (!tagAliasBean.isAliasAction && tagAliasBean.action == ACTION_SET) {
            JPushInterface.setTags(context, sequence, tagAliasBean.tags);
        } else {
            Log.w(TAG, "unsupported action " + tagAliasBean.action + ", alias action " + tagAliasBean.isAliasAction);
        }
        // The counter rises even for skipped actions. JPush receives the sequence argument, not
        // this field.
        TagAliasOperatorHelper.sequence++;
    }

    public static class TagAliasBean {
        public int action;
        public Set<String> tags;
        public String alias;
        public boolean isAliasAction;
    }
}
