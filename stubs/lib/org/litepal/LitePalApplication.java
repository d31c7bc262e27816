// Stand-in for LitePal's LitePalApplication: keeps the context the database is opened with.
package org.litepal;

import android.content.Context;

/**
 * Not an Application subclass, unlike LitePal's, so it cannot be named in the manifest and
 * initialize must be called.
 */
public class LitePalApplication {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * The context given to initialize; IllegalStateException when it was not called.
     */
    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        return context;
    }
}
