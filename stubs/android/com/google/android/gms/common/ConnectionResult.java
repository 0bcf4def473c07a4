/*
 * Plain stand-in for Google Play services' ConnectionResult (the real library talks only to the
 * Google Play services app, absent here). Only the result code the app compares with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Unlike the real class, which has public constructors, no instance can be made here.
     */
    private ConnectionResult() {
    }
}
