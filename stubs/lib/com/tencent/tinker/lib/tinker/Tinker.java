// Stand-in for Tinker's Tinker.with (hot-patch host library): there is no patch state on a JVM.
package com.tencent.tinker.lib.tinker;

import android.app.Application;

/**
 * Here with returns nothing and sets nothing up, unlike Tinker, where it returns the shared Tinker
 * instance.
 */
public class Tinker {

    /**
     * Nothing to set up: no patch is ever loaded.
     */
    public static void with(Application application) {
    }
}
