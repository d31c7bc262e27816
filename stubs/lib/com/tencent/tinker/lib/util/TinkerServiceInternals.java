// Stand-in for Tinker's TinkerServiceInternals (hot-patch host library): there is no patch process.
package com.tencent.tinker.lib.util;

import android.content.Context;

/**
 * killTinkerPatchServiceProcess does nothing here, while Tinker's own kills the running patch
 * service process.
 */
public class TinkerServiceInternals {

    /**
     * Would kill the patch service process; none runs here.
     */
    public static void killTinkerPatchServiceProcess(Context context) {
    }
}
