// Stand-in for Tinker's TinkerLog (hot-patch host library): logs through android.util.Log.
package com.tencent.tinker.lib.util;

import android.util.Log;

public class TinkerLog {

    /**
     * Takes no format arguments, unlike Tinker's TinkerLog.e, which formats the message with
     * varargs as i does.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }
}
