/*
 * Wraps an org.json JSONArray so reads by index return a fallback instead of throwing
 * JSONException: null for objects, arrays, strings and raw values, -1 for numbers and false for
 * booleans. Nested objects and arrays can be returned wrapped as JSONObjectExt or JSONArrayExt, so
 * chained reads need no try blocks. isNull, length and toString() pass straight through.
 */
package com.norlemex.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description： 对JSONArray的拓展和定制 面对json字段错误时候的兼容性
 */
public class JSONArrayExt {

	private JSONArray json;

    /**
     * Private; instances come from wrap, which does no null check.
     */
    private JSONArrayExt(JSONArray ext) {
        this.json = ext;
    }

    public static JSONArrayExt wrap(JSONArray json) {
        return new JSONArrayExt(json);
    }

    /**
     * An index out of range or holding a non-object gives null.
     */
    public JSONObjectExt getJSONObjectExt(int index) {
		try {
			JSONObject j = this.json.getJSONObject(index);
			if (j != null) {
				return JSONObjectExt.wrap(j);
			}
		} catch (JSONException e) {
		}

		return null;
	}

    public JSONObject getJSONObject(int index) {
		JSONObject object = null;

		try {
			object = this.json.getJSONObject(index);
		} catch (JSONException e) {
		}

		return object;
	}

    public JSONArrayExt getJSONArrayExt(int index) {
		try {
			JSONArray arr = this.json.getJSONArray(index);
			if (arr != null) {
				return wrap(arr);
			}
		} catch (JSONException e) {
		}

		return null;
	}

    public JSONArray getJSONArray(int index) {
		JSONArray array = null;

		try {
			array = this.json.getJSONArray(index);
		} catch (JSONException e) {
		}

		return array;
	}

    public int getInt(int index) {
		// A stored -1 and a missing value both read as -1; isNull or get tells them apart.
		int value = -1;

		try {
			value = this.json.getInt(index);
		} catch (JSONException e) {
		}

		return value;
	}

    public long getLong(int index) {
		long value = -1L;

		try {
			value = this.json.getLong(index);
		} catch (JSONException e) {
		}

		return value;
	}

    public double getDouble(int index) {
        double value = -1.0D;

        try {
            value = this.json.getDouble(index);
        } catch (JSONException e) {
        }

        return value;
    }

    public boolean getBoolean(int index) {
        // Missing or non-boolean entries read as false.
        boolean value = false;

        try {
            value = this.json.getBoolean(index);
        } catch (JSONException e) {
        }

        return value;
    }

    public String getString(int index) {
		Object value = null;

		try {
			value = this.json.getString(index);
		} catch (JSONException e) {
		}

		// The cast cannot fail since getString returns a String; a missing entry gives null.
		return (String) value;
	}

    public Object get(int index) {
		Object value = null;

		try {
			value = this.json.get(index);
		} catch (JSONException e) {
		}

		return value;
	}

    public boolean isNull(int index) {
		return this.json.isNull(index);
	}

    public int length() {
		return this.json.length();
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
