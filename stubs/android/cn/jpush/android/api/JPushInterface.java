/*
 * Stand-in for the JPush SDK's JPushInterface. JPush is an outside push service, so this only keeps
 * the tags the app sets (the server would push to them); getTags reads them back.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static Set<String> tags = new LinkedHashSet<>();

    // sequence numbers the request; the set replaces the tags kept before
    public static synchronized void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags = new LinkedHashSet<>(tags);
    }

    public static synchronized Set<String> getTags() {
        return new LinkedHashSet<>(tags);
    }
}
