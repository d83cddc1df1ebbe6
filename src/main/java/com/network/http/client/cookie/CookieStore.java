/*
 * Connects OkHttp's cookie hooks to a CookieCache: every cookie a response sets is stored whatever
 * its URL, and each request gets the stored cookies that match it.
 */
package com.network.http.client.cookie;

import com.network.http.client.cookie.store.CookieCache;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The client's CookieJar over a CookieCache.
 */
public class CookieStore implements CookieJar {
    private final CookieCache cache;

    public CookieStore(CookieCache cache) {
        this.cache = cache;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cache.matching(url);
    }

    public void clear() {
        cache.clear();
    }
}
