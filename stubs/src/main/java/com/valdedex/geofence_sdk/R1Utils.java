package com.valdedex.geofence_sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's sibling geofence SDK: the current time, formatted.
 */
public class R1Utils {

    public static String getFormattedEngageTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
