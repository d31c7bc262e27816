// Stand-in for okhttputils' PersistentCookieStore: cookies kept in SharedPreferences across restarts.
package com.zhy.http.okhttp.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Each cookie is one preference: key "domain|path|name", value the cookie in Set-Cookie form.
 */
public class PersistentCookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String[] parts = e.getKey().split("\\|", 3);
            HttpUrl url = parts.length == 3 ? HttpUrl.parse("http://" + parts[0] + parts[1]) : null;
            Cookie cookie = url != null && e.getValue() instanceof String ? Cookie.parse(url, (String) e.getValue()) : null;
            if (cookie != null) {
                cookies.put(e.getKey(), cookie);
            }
        }
    }

    public synchronized void add(List<Cookie> received) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : received) {
            String key = cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                // Stored as Cookie.toString text; okhttputils' store writes each cookie as
                // hex-encoded Java serialization instead, which the constructor here cannot parse.
                editor.putString(key, cookie.toString());
            }
        }
        editor.apply();
    }

    /**
     * The unexpired cookies that match the URL; expired ones are dropped on the way.
     */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> e = it.next();
            if (e.getValue().expiresAt() < System.currentTimeMillis()) {
                it.remove();
                editor.remove(e.getKey());
            } else if (e.getValue().matches(url)) {
                result.add(e.getValue());
            }
        }
        editor.apply();
        return result;
    }
}
