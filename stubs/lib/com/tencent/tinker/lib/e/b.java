// Stand-in for Tinker's TinkerServiceInternals (hot-patch host library): there is no patch process.
package com.tencent.tinker.lib.e;

import android.content.Context;

public class b {

    /**
     * Would kill the patch service process; none runs here.
     */
    public static void a(Context context) {
    }
}
