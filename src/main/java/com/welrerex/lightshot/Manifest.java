/*
 * Groups one permission name as a compile-time string constant.
 */
package com.welrerex.lightshot;

public final class Manifest {
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.prntscr.app.permission.C2D_MESSAGE";
    }
}
