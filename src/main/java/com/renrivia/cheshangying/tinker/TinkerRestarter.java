package com.renrivia.cheshangying.tinker;

import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

public class TinkerRestarter {
    interface RestartCallback {
        void onRestartRequest(int event);
    }

    private static RestartCallback callback = null;

    /**
     * Both requests do nothing while callback is null. A kill request passes event 7; a restart
     * request passes 9 or 8, depending on ShareTinkerInternals.isVmArt().
     */
    public static void requestKillProcess() {
        if (callback != null) {
            callback.onRestartRequest(7);
        }
    }

    public static void requestRestartWhenSafe() {
        if (callback != null) {
            if (ShareTinkerInternals.isVmArt()) {
                callback.onRestartRequest(9);
            } else {
                callback.onRestartRequest(8);
            }
        }
    }
}
