/*
 * Wraps an org.json JSONArray so that lookups return null instead of throwing JSONException. Child
 * objects come back as JsonObjectWrapper, which keeps the same null-returning access for nested
 * lookups.
 */
package com.norlemex.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayWrapper {

    private JSONArray array;

    private JsonArrayWrapper(JSONArray array) {
        super();
        this.array = array;
    }

    public static JsonArrayWrapper wrap(JSONArray jsonArray) {
        return new JsonArrayWrapper(jsonArray);
    }

    public JsonObjectWrapper getChild(int index) {
        try {
            // getJSONObject throws for an index out of range or for an element that is not an
            // object; both cases end in the null return below.
            JSONObject jsObj = array.getJSONObject(index);
            return (jsObj != null) ? JsonObjectWrapper.wrap(jsObj) : null;
        } catch (JSONException e) {
        }
        return null;
    }

    public JsonObjectWrapper getJsonObject(int index) {
        return getChild(index);
    }

    public JsonObjectWrapper getObject(int index) {
        return getChild(index);
    }

    public String getString(int index) {
        String str = null;
        try {
            // A missing index leaves str null instead of throwing.
            str = array.getString(index);
        } catch (JSONException e) {
        }
        return str;
    }

    public int length() {
        return array.length();
    }

    @Override
    public String toString() {
        return array.toString();
    }

}
