/*
 * Keeps cookies in a map keyed by scheme, domain, path and name. It fills the map from
 * SharedPreferences when constructed. saveFromResponse updates both the map and the prefs for each
 * cookie. loadForRequest drops expired cookies from both and returns the live ones that match the
 * URL. Both callbacks are synchronized on the jar, so the map is never changed by two requests at
 * once.
 */
package com.elreto.klduanju.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp CookieJar that keeps cookies in memory and writes the persistent ones (those with an
 * expiry) to SharedPreferences, so they survive a restart. Expired cookies are dropped.
 */
public class PersistentCookieJar implements CookieJar {
    private static final String PREFS_NAME = "elreto_cookie_jar";

    private final SharedPreferences prefs;
    /**
     * Insertion-ordered map. Replacing a cookie under an existing key keeps its first position, so
     * loadForRequest returns cookies in the order their keys first appeared.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieJar(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // A stored value is an origin URL, a newline, then the cookie text. The split limit of
            // 2 keeps any later newlines inside the cookie part. A value without a newline, or
            // with an unparsable URL, is skipped.
            String[] parts = String.valueOf(entry.getValue()).split("\n", 2);
            HttpUrl url = parts.length == 2 ? HttpUrl.parse(parts[0]) : null;
            Cookie cookie = url == null ? null : Cookie.parse(url, parts[1]);
            if (cookie != null) {
                // Cookies that expired while the app was stopped are loaded here too. They are
                // removed on the first loadForRequest.
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            String key = (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
            cookies.put(key, cookie);
            // Session cookies and already-expired cookies stay in memory through the put above,
            // but their saved copy is removed.
            if (cookie.persistent() && cookie.expiresAt() > System.currentTimeMillis()) {
                HttpUrl origin = new HttpUrl.Builder().scheme(cookie.secure() ? "https" : "http").host(cookie.domain()).build();
                // Cookie.toString gives Set-Cookie text, and the constructor parses it back
                // against this origin.
                editor.putString(key, origin + "\n" + cookie);
            } else {
                editor.remove(key);
            }
        }
        // One asynchronous write per response, whatever the number of cookies.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = null;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            Cookie cookie = entry.getValue();
            // Expiry is checked before the URL match, so an expired cookie is purged even when it
            // does not match this request.
            if (cookie.expiresAt() <= now) {
                it.remove();
                // The editor is created lazily, so a load with nothing expired never writes prefs.
                editor = editor == null ? prefs.edit() : editor;
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        if (editor != null) {
            editor.apply();
        }
        return result;
    }
}
