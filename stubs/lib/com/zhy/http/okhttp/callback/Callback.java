// Stand-in for okhttputils' Callback: the request callback, all methods called on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * No validateReponse hook exists here, so any non-2xx status is an error; onResponse also takes
 * Object, not T as in okhttputils.
 */
public abstract class Callback<T> {

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    /**
     * Download progress, 0..1 of total bytes.
     */
    public void inProgress(float progress, long total, int id) {
    }

    /**
     * Turns the response into the value handed to onResponse; runs on the network thread.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    /**
     * Receives the value parseNetworkResponse returned (a String for StringCallback, a File for
     * FileCallBack).
     */
    public abstract void onResponse(Object response, int id);
}
