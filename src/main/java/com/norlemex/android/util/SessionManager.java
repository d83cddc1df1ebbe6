package com.norlemex.android.util;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话管理: the registry of Session2 by id. A session lives for its time-to-live (the value Session2
 * keeps as lastActiveTime) from its creation or last renewal; after that it reads as null and is
 * removed. The login session's id is the signing token; short named sessions hand data between
 * screens.
 */
public class SessionManager {

    private static final Map<String, Session2> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Long> deadlines = new ConcurrentHashMap<>();
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A new session under id, replacing (and clearing) any earlier one.
     */
    public static Session2 createSession(String id, long ttlMs) {
        removeSession(id);
        Session2 session = new Session2(id, ttlMs);
        sessions.put(id, session);
        deadlines.put(id, SystemClock.elapsedRealtime() + ttlMs);
        return session;
    }

    public static Session2 create(String id, long ttlMs) {
        return createSession(id, ttlMs);
    }

    public static Session2 newSession(String id, long ttlMs) {
        return createSession(id, ttlMs);
    }

    /**
     * The live session under id, or a new one.
     */
    public static Session2 obtain(String id, long ttlMs) {
        Session2 session = getSession(id);
        return session != null ? session : createSession(id, ttlMs);
    }

    public static Session2 obtainSession(String id, long ttlMs) {
        return obtain(id, ttlMs);
    }

    public static Session2 getSession(String id) {
        return getSession(id, false);
    }

    /**
     * Null when there is none or it has expired; renew starts its time-to-live again.
     */
    public static Session2 getSession(String id, boolean renew) {
        if (id == null) {
            return null;
        }
        Session2 session = sessions.get(id);
        if (session == null) {
            return null;
        }
        Long deadline = deadlines.get(id);
        if (deadline != null && SystemClock.elapsedRealtime() > deadline) {
            removeSession(id);
            return null;
        }
        if (renew) {
            deadlines.put(id, SystemClock.elapsedRealtime() + session.getLastActiveTime());
        }
        return session;
    }

    public static Session2 get(String id) {
        return getSession(id);
    }

    public static Session2 get(String id, long ttlMs) {
        return obtain(id, ttlMs);
    }

    public static Session2 getSession(String id, long ttlMs) {
        return obtain(id, ttlMs);
    }

    public static void setActive(String id, boolean active) {
        if (active) {
            getSession(id, true);
        } else {
            removeSession(id);
        }
    }

    public static Session2 renewSession(String id, boolean renew) {
        return getSession(id, renew);
    }

    /**
     * Clears the session (running its "_runnable_when_clear") and forgets it.
     */
    public static void removeSession(String id) {
        if (id == null) {
            return;
        }
        Session2 session = sessions.remove(id);
        deadlines.remove(id);
        if (session != null) {
            session.clear();
        }
    }

    public static void invalidate(String id) {
        removeSession(id);
    }

    public static void clear(String id) {
        removeSession(id);
    }

    public static void delSession(String id) {
        removeSession(id);
    }
}
