// Stand-in for okhttputils' OkHttpUtils: request builders over okhttp3, callbacks on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpClient client;
    private static Handler mainHandler;

    /**
     * Sets the client every later request goes through.
     */
    public static synchronized void initClient(OkHttpClient okHttpClient) {
        // Returns nothing here; okhttputils' initClient returns the OkHttpUtils instance.
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /**
     * A form POST; it becomes multipart once a file is added.
     */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /**
     * The client set by initClient, or a default one when it was never called.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Runs the task on the main thread; every callback is delivered through here.
     */
    public static void runOnMain(Runnable task) {
        synchronized (OkHttpUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(task);
    }
}
