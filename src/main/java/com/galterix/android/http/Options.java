/*
 * Per-request bag of typed settings that silently drops empty keys and null values. Because it
 * extends WeakHashMap, every key added through put or putAll is also recorded in strongKeys so its
 * entry is not cleared. Typed getters return a fallback rather than throwing when a key is missing
 * or holds another type.
 */
package com.galterix.android.http;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * WeakHashMap: keys stored through put or putAll are also held strongly by this instance, so
 * their entries stay.
 */
public class Options extends WeakHashMap<String, Object>
{
	/**
	 * Maps each key to itself only to keep it strongly reachable; no code here reads it.
	 */
	private final HashMap<String, String> strongKeys = new HashMap<String, String>();
	public Options()
	{

	}

	@Override
	public Options put(String key, Object value)
	{
		// An empty or null key, or a null value, is skipped, yet the call still returns this for
		// chaining.
		if (!TextUtils.isEmpty(key) && value != null)
		{
			strongKeys.put(key, key);
			super.put(key, value);
		}
		return this;
	}

	public Options putAll(Options options)
	{
		if (options != null && options.isEmpty() == false)
		{
			for (String key : options.keySet())
			{
				Object value = options.get(key);
				if (!TextUtils.isEmpty(key) && value != null)
				{
					Log.i(this.getClass().getSimpleName(), "====putAll options==== " + key + ":" + value);
					strongKeys.put(key, key);
					super.put(key, value);
				}
			}
		}
		return this;
	}

	/**
	 * A missing or non-Boolean value yields false; a stored String "true" also gives false.
	 */
	public Boolean getBoolean(String key)
	{
		Object obj = this.get(key);
		if (obj != null && obj instanceof Boolean)
		{
			return (Boolean) obj;
		} else
		{
			return false;
		}
	}

	public Boolean getBoolean(String key, boolean def)
	{
		Object obj = this.get(key);
		if (obj != null && obj instanceof Boolean)
		{
			return (Boolean) obj;
		} else
		{
			return def;
		}
	}

	/**
	 * -1 is the fallback for a missing or non-Integer value, so a stored -1 cannot be told apart
	 * from absence.
	 */
	public Integer getInteger(String key)
	{
		Object obj = this.get(key);
		if (obj != null && obj instanceof Integer)
		{
			return (Integer) obj;
		} else
		{
			return -1;
		}
	}

	public Integer getInteger(String key, int def)
	{
		Object obj = this.get(key);
		if (obj != null && obj instanceof Integer)
		{
			return (Integer) obj;
		} else
		{
			return def;
		}
	}

	public String getString(String key)
	{
		Object obj = this.get(key);
		if (obj != null && obj instanceof String)
		{
			return (String) obj;
		} else
		{
			return "";
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		Object key = null;
		Iterator<String> it = this.keySet().iterator();
		while (it.hasNext())
		{
			key = it.next();
			// put and putAll never store null values, so entries added through them can be printed
			// without a null check.
			sb.append(key + ": " + this.get(key).toString() + "\n");
		}
		return sb.toString();
	}
}
