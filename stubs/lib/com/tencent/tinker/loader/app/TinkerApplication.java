// Stand-in for Tinker's TinkerApplication (hot-patch host library): runs the ApplicationLike named by the app.
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Creates the delegate class by name in attachBaseContext and forwards attachBaseContext and
 * onCreate to it. No patch is ever loaded, so the loader class name is not used.
 */
public abstract class TinkerApplication extends Application {

    private final int tinkerFlags;
    private final String delegateClassName;
    private final boolean tinkerLoadVerifyFlag;
    private DefaultApplicationLike applicationLike;

    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long elapsed = SystemClock.elapsedRealtime();
        long millis = System.currentTimeMillis();
        try {
            Class<?> delegateClass = Class.forName(delegateClassName, false, getClassLoader());
            // The delegate gets an empty Intent, where Tinker passes the loader's result intent
            // after trying to load a patch.
            applicationLike = (DefaultApplicationLike) delegateClass
                    .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
                    .newInstance(this, tinkerFlags, tinkerLoadVerifyFlag, elapsed, millis, new Intent());
        } catch (Exception e) {
            throw new IllegalStateException("cannot create application like " + delegateClassName, e);
        }
        applicationLike.onBaseContextAttached(base);
    }

    /**
     * Only onCreate reaches the delegate after attach; Tinker's TinkerApplication also forwards
     * callbacks such as onConfigurationChanged, onLowMemory and onTrimMemory.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        applicationLike.onCreate();
    }
}
