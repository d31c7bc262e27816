/*
 * Small helpers: isBackground asks the system for this process's current importance, and
 * ScreenOffWatcher registers a one-shot screen-off receiver when it is constructed.
 */
package com.renrivia.cheshangying.tinker;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TinkerUtils {

    /**
     * True when no screen of this process is in the foreground.
     */
    public static boolean isBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Any importance other than foreground, including visible but not focused, counts as
        // background.
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Calls back once, the next time the screen turns off.
     */
    public static class ScreenOffWatcher {

        public interface Callback {
            void onScreenOff();
        }

        /**
         * The receiver stays registered, and the given context stays held, until the screen next
         * turns off.
         */
        public ScreenOffWatcher(final Context context, final Callback callback) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Unregisters itself before calling back, so the callback fires only once. It
                    // uses the outer context it was registered with, not receiverContext.
                    context.unregisterReceiver(this);
                    if (callback != null) {
                        callback.onScreenOff();
                    }
                }
            }, filter);
        }
    }
}
