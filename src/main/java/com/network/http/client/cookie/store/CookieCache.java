/*
 * Keeps all cookies in one list guarded by the instance lock, because OkHttp may call the jar from
 * several threads at once.
 */
package com.network.http.client.cookie.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * In-memory cookies; a cookie replaces an earlier one with the same name, domain and path.
 */
public class CookieCache {
    private final List<Cookie> cookies = new ArrayList<>();

    public synchronized void addAll(List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            Iterator<Cookie> it = cookies.iterator();
            while (it.hasNext()) {
                Cookie old = it.next();
                // Name, domain and path form the key; e.g. storing sid for a.com with path / twice
                // leaves one entry, the newer one, at the end of the list.
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    public synchronized List<Cookie> matching(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Iterator<Cookie> it = cookies.iterator();
        long now = System.currentTimeMillis();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            // Expired cookies are removed only when a lookup passes over them, so stale entries
            // can stay in the list until the next request.
            if (cookie.expiresAt() < now) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    public synchronized void clear() {
        cookies.clear();
    }
}
