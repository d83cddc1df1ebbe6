/*
 * Wraps an org.json JSONObject with getters that swallow JSONException and return a fixed fallback
 * instead. Objects, arrays, strings and raw values fall back to null, long and double to -1,
 * booleans to false and ints to IntentKeys.statusCodeOne. A caller therefore cannot tell a missing
 * or mistyped key from a stored value equal to the fallback. getChild and getArray return
 * wrappers, so nested lookups keep the same behaviour.
 */
package com.norlemex.android.util;

import com.norlemex.android.config.IntentKeys;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper {

    private JSONObject object;

    public JsonObjectWrapper(JSONObject jsonObject) {
        object = jsonObject;
    }

    public static JsonObjectWrapper wrap(JSONObject jsonObject) {
        return new JsonObjectWrapper(jsonObject);
    }

    public JsonObjectWrapper getChild(String name) {
        JSONObject jsObj = getJsonObject(name);
        // A missing key or a non-object value gives null instead of a wrapper.
        return (jsObj != null) ? wrap(jsObj) : null;
    }

    public JSONObject getJsonObject(String key) {
        JSONObject jsObj = null;
        try {
            jsObj = object.getJSONObject(key);
        } catch (JSONException e) {
        }
        return jsObj;
    }

    public JsonArrayWrapper getArray(String key) {
        try {
            JSONArray jsArray = object.getJSONArray(key);
            return (jsArray != null) ? JsonArrayWrapper.wrap(jsArray) : null;
        } catch (JSONException e) {
        }
        return null;
    }

    public int getInt(String key) {
        // A missing or non-numeric key yields IntentKeys.statusCodeOne instead of an exception.
        int value = IntentKeys.statusCodeOne;
        try {
			value = object.getInt(key);
        } catch (JSONException e) {
		}
        return value;
    }

    public long getLong(String key) {
        long value = -1;
        try {
			value = object.getLong(key);
        } catch (JSONException e) {
		}
        return value;
    }

    public double getDouble(String key) {
        double value = -1;
        try {
			value = object.getDouble(key);
        } catch (JSONException e) {
		}
        return value;
    }

    public boolean getBoolean(String key) {
        boolean value = false;
        try {
			value = object.getBoolean(key);
        } catch (JSONException e) {
			// A value that getBoolean rejects is retried as an int: 1 gives true, 0 gives false,
			// and anything else leaves false.
			try {
				value = (object.getInt(key) != 0);
			} catch (JSONException e1) {
			}
		}
        return value;
    }

    public String getString(String key) {
        String data = null;
        try {
            data = object.getString(key);
        } catch (JSONException e) {
        }
        return data;
    }

    public Object getValue(String key) {
        Object value = null;
        try {
            value = object.get(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public JsonArrayWrapper getJsonArray(String key) {
        return getArray(key);
    }

    public Object get(String key) {
        return getValue(key);
    }

    public Iterator<?> keys() {
    	return object.keys();
    }

    @Override
    public String toString() {
        return object.toString();
    }

    public String toIndentedString(int indentSpaces) {
        String str = null;
        try {
            // Returns null if the object cannot be formatted.
            str = object.toString(indentSpaces);
        } catch (JSONException e) {
        }
        return str;
    }

}
