package com.norlemex.android.utils;

/**
 * The old generation's session registry: the sessions of util.SessionManager under the old
 * package (newSession, getSession(id, renew), delSession, ...).
 */
public class SessionManager extends com.norlemex.android.util.SessionManager {
}
