/*
 * Stateless helpers over a Context and strings.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers of the SDK.
 */
public class Utils {

    public static boolean isEmpty(String s) {
        // A string made only of spaces does not count as empty here.
        return s == null || s.length() == 0;
    }

    /** The app's own files folder. */
    public static String getAppRootDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void showLongToast(Context context, String message) {
        // Toast needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
