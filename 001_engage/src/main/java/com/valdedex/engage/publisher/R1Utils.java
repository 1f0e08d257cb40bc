/*
 * Two stateless checks on the host environment, made before permission-bound or network work; the
 * private constructor keeps the class from being instantiated.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class R1Utils {

    private R1Utils() {
    }

    /** True when the app holds the permission. */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when a network is connected. */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both give false instead of
        // throwing.
        NetworkInfo netInfo = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
