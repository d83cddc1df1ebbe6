/*
 * Holds one session: a fixed id, a last-active timestamp, and a thread-safe map of named
 * attributes with typed readers that convert values or fall back to defaults. clear can run a
 * cleanup Runnable stored under "_runnable_when_clear" before emptying the map, and invalidate
 * hands the id to SessionManager.removeSession.
 */
package com.norlemex.android.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  会话
 */
public class Session2 {
    private final String sessionId; // 此会话对应的sessionId
    private long lastActiveTime;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    Session2(String sessionId, long lastActiveTime) {
        if(sessionId == null) {
            throw new RuntimeException("session id created for this session is null");
        }
        this.sessionId = sessionId;
        this.lastActiveTime = lastActiveTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setAttribute(String attributeName, Object value) {
        // ConcurrentHashMap rejects null values, so a null is skipped and any earlier value under
        // that name stays in place; a null name still throws.
        if(value != null) {
            attributes.put(attributeName, value);
        }
    }

    public Object getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public void put(String attributeName, Object value) {
        setAttribute(attributeName, value);
    }

    public Object get(String attributeName) {
        return getAttribute(attributeName);
    }

    /**
     * 清空session
     */
    public void clear() {
    	// 执行runnable
    	if(attributes.containsKey("_runnable_when_clear")) {
    		// The runnable is itself wiped by the clear below, so it runs once and must be stored
    		// again to run on a later clear.
    		Object attr = attributes.get("_runnable_when_clear");
    		if(attr != null && attr instanceof Runnable) {
    			((Runnable)attr).run();
    		}
    	}
        attributes.clear();
    }

    /**
     * 清除session
     */
    public void invalidate() {
        SessionManager.removeSession(sessionId);
    }
    
    public String getString(String key){
		String v = null;
		try {
			if(getAttribute(key)!=null){
				v = String.valueOf(getAttribute(key));
			}
		} catch (Exception e) {
		}
		return v;
    }
    
    public int getInt(String key,int defaultValue){
		try {
			Object o = getAttribute(key);
			if(o instanceof Number){
				// Numbers are truncated by intValue, so 3.9 gives 3; a missing key or a
				// non-numeric string throws inside the try and the default is returned.
				defaultValue = ((Number)o).intValue();
			}else{
				defaultValue = Integer.parseInt((String)o);
			}
		} catch (Exception e) {
		}
		return defaultValue;
    }
    
    public long getLong(String key,int defaultValue){
		long value;
		try {
			Object o = getAttribute(key);
			if(o instanceof Number){
				value = ((Number)o).longValue();
			}else{
				value = Long.parseLong((String)o);
			}
		} catch (Exception e) {
			value = defaultValue;
		}
		return value;
    }
    
    public boolean getBoolean(String key) {
    	Object v = getAttribute(key);
    	// Only a Boolean is accepted; a stored string such as "true" throws ClassCastException,
    	// which is not caught here.
    	return v == null ? false : (Boolean) v; 
    }
    
    public boolean getBoolean(String key, boolean defValue) {
    	Object v = getAttribute(key);
    	return v == null ? defValue : (Boolean) v; 
    }
}
