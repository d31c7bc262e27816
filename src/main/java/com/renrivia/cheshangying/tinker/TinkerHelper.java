/*
 * Holds process-wide Tinker setup state in static fields. install is guarded by two flags: it
 * returns at once unless setEnabled(true) ran earlier, and after the first real install the
 * installed flag turns every later call into a no-op. Tinker is therefore installed at most once
 * per process.
 */
package com.renrivia.cheshangying.tinker;

import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

/**
 * The Tinker setup BaseApplication runs from onBaseContextAttached: remember the application-like,
 * then install Tinker once with SampleResultService as the patch result service.
 */
public class TinkerHelper {

    private static DefaultApplicationLike applicationLike;
    private static boolean enabled = false;
    private static boolean installed = false;

    public static void setApplicationLike(DefaultApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * Called before install; sets nothing up.
     */
    public static void prepare() {
    }

    /**
     * install does nothing until this is set to true.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void install(DefaultApplicationLike appLike) {
        if (!enabled || installed) {
            return;
        }
        TinkerInstaller.install(appLike, SampleResultService.class);
        // Set only after TinkerInstaller.install returns, so if that call throws, the flag stays
        // false.
        installed = true;
    }
}
