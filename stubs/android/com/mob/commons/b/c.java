/*
 * Stand-in for the Mob SDK's error log (com.mob.commons.b.c): one shared instance that g, k, l and f
 * hand the errors they swallow to. Here it writes them to the Android log.
 */
package com.mob.commons.b;

import android.util.Log;

public class c {

    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public void a(Throwable t) {
        Log.w(c.class.getName(), t);
    }
}
