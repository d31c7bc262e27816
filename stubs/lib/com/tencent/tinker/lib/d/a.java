// Stand-in for Tinker's Tinker.with (hot-patch host library): there is no patch state on a JVM.
package com.tencent.tinker.lib.d;

import android.app.Application;

public class a {

    /**
     * Nothing to set up: no patch is ever loaded.
     */
    public static void a(Application application) {
    }
}
