/*
 * Stand-in for the Mob SDK's hidden-string table (com.mob.commons.i), which
 * com/mob/commons/b/{g,k,l} read by number. The SDK keeps those strings encoded; this stand-in
 * decodes nothing, so every look-up answers null. k and l then return null, while g's b(), e(),
 * f() and g() throw NullPointerException from Uri.parse(null) (g.java:72), before their try.
 * Nothing in the app calls them.
 */
package com.mob.commons;

public class i {

    public static String a(int index) {
        return null;
    }
}
