/*
 * Wraps an org.json JSONObject so reads by name return a fallback instead of throwing
 * JSONException: null for objects, arrays, strings and raw values, -1 for long and double, and
 * false for booleans. getInt falls back to Http.UNREAD_COUNT_NOT_EXIST_IN_HTTP_HEAD instead of -1,
 * and getBoolean also accepts numbers. Nested values can be returned wrapped as JSONObjectExt or
 * JSONArrayExt, so chained reads need no try blocks.
 */
package com.norlemex.android.utils;

import com.norlemex.android.http.Http;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对JSONObject的拓展和定制 面对json字段错误时候的兼容性
 */
public class JSONObjectExt {

	private JSONObject json;

    /**
     * Public here, unlike JSONArrayExt, so callers may construct directly as well as through wrap.
     */
    public JSONObjectExt(JSONObject ext) {
        this.json = ext;
    }

    public static JSONObjectExt wrap(JSONObject json) {
        return new JSONObjectExt(json);
    }

    public JSONObjectExt getJSONObjectExt(String name) {
		// Built on getJSONObject, so a missing or non-object field gives null rather than a
		// wrapper around null.
		JSONObject j = this.getJSONObject(name);
		return j != null ? wrap(j) : null;
	}

    public JSONObject getJSONObject(String name) {
		JSONObject object = null;

		try {
			object = this.json.getJSONObject(name);
		} catch (JSONException e) {
		}

		return object;
	}

    public JSONArray getJSONArray(String name) {
        JSONArray array = null;

        try {
            array = this.json.getJSONArray(name);
        } catch (JSONException e) {
        }

        return array;
    }

    public JSONArrayExt getJSONArrayExt(String name) {
		try {
			JSONArray arr = this.json.getJSONArray(name);
			if (arr != null) {
				return JSONArrayExt.wrap(arr);
			}
		} catch (JSONException e) {
		}
		return null;
	}

    public int getInt(String name) {
        int value;

        try {
            value = this.json.getInt(name);
        } catch (JSONException e) {
        	// The int fallback is this Http constant, not -1, so callers test for a missing field
        	// by comparing with it.
        	value = Http.UNREAD_COUNT_NOT_EXIST_IN_HTTP_HEAD;
        }

        return value;
		}

    public long getLong(String name) {
        // A stored -1 and a missing field both read as -1.
        long value = -1L;

        try {
            value = this.json.getLong(name);
        } catch (JSONException e) {
        }

        return value;
    }

    public double getDouble(String name) {
        double value = -1.0D;

        try {
            value = this.json.getDouble(name);
        } catch (JSONException e) {
        }

        return value;
    }

    public boolean getBoolean(String name) {
        boolean result = false;
        try {
            result = this.json.getBoolean(name);
        } catch (JSONException e) {
            // A non-boolean value is retried as a number: 1 gives true, 0 gives false, and a
            // non-numeric string gives false.
            try {
                // bool值也可能以数字给出 非0为true
                int value= this.json.getInt(name);
                if ( 0 != value) {
                    result=true;
                }
            } catch (JSONException e1) {
            }
        }
        return result;
    }

    public String getString(String name) {
        Object value = null;

        try {
            value = this.json.getString(name);
        } catch (JSONException e) {
        }

        // The cast cannot fail since getString returns a String; a missing field gives null.
        return (String) value;
    }

    public Object get(String name) {
        Object value = null;

        try {
            value = this.json.get(name);
        } catch (JSONException e) {
        }

        return value;
    }

    public Iterator<?> keys() {
		// Iterates the wrapped object's names directly.
		return this.json.keys();
	}

    public String toString() {
		return this.json.toString();
	}

    public String toString(int indentSpaces) {
    	// Null when the conversion throws.
    	String value = null;
    	try {
			value = this.json.toString(indentSpaces);
		} catch (JSONException e) {
		}
    	return value;
    }

}
