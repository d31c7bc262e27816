// Stand-in for Tinker's TinkerLog (hot-patch host library): logs through android.util.Log.
package com.tencent.tinker.lib.e;

import android.util.Log;

public class a {

    public static void a(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void c(String tag, String format, Object... args) {
        Log.i(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }
}
