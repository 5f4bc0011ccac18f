/*
 * Holds the app's custom JPush message permission name as a compile-time constant.
 */
package com.yk.ysqxxw;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.yk.ysqxxw.permission.JPUSH_MESSAGE";
    }
}
