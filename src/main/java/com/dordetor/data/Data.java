/*
 * Stores JSON-style objects as an insertion-ordered map with chainable setters and typed getters
 * that fall back to defaults instead of throwing. Nested values held as JSON text or plain maps
 * are converted to Data or DataList on first read and written back under the same key, so later
 * reads return the converted instance.
 */
package com.dordetor.data;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data extends LinkedHashMap<String,Object>
{
	public static Data create()
	{
		return new Data();
	}

	/**
	 * Returns null for null or empty text, and also when fastjson rejects the text, because the
	 * parse exception is swallowed.
	 */
	public static Data create(String value)
	{
		if (value == null || "".equals(value)) return null;
		Data data = null;
		try
		{
			data = JSON.parseObject(value, Data.class);
		}
		catch (Exception e)
		{
		}
		return data;
	}

	public static Data create(String key, Object value)
	{
		Data data = create();
		data.put(key, value);
		return data;
	}

	/**
	 * Returns this instead of the previous value so calls can be chained, as in create().put("a",
	 * 1).put("b", 2).
	 */
	public Data put(String key, Object value)
	{
		super.put(key, value);
		return this;
	}

	/**
	 * A call with exactly one value binds to create(String, Object) instead, so that key is never
	 * split on commas.
	 */
	public static Data create(String keys, Object... values)
	{
		Data data = create();
		data.set(keys, values);
		return data;
	}

	/**
	 * Only Data, JSON text and Map values convert; any other type, or text that fails to parse,
	 * yields null and leaves the stored value as it is.
	 */
	public Data getData(String key)
	{
		if (!containsKey(key)) return null;
		Data info = null;
		Object data = get(key);
		if (data instanceof Data)
		{
			info = (Data)data;
		}
		else if (data instanceof String)
		{
			info = Data.create((String)data);
			if (info != null) put(key, info);
		}
		else if (data instanceof Map)
		{
			info = Data.create();
			info.putAll((Map)data);
			put(key, info);
		}
		return info;
	}

	public Data getDataNonNull(String key)
	{
		Data data = getData(key);
		return data != null ? data : Data.create();
	}

	public Data set(String key, Object value)
	{
		return put(key, value);
	}

	/**
	 * Any List is copied into a new DataList that replaces the stored value; a non-list value
	 * yields null.
	 */
	public DataList getList(String key)
	{
		if (!containsKey(key)) return null;
		DataList dataList = null;
		Object data = get(key);
		if (data instanceof List)
		{
			dataList = DataList.create();
			dataList.addAll((List<Object>) data);
			put(key, dataList);
		}
		return dataList;
	}

	public DataList getListNonNull(String key)
	{
		DataList dataList = getList(key);
		return dataList != null ? dataList : DataList.create();
	}

	public long getLong(String key)
	{
		return getLong(key, 0);
	}

	/**
	 * The value is concatenated into a string, so a missing key becomes "null" and a decimal such
	 * as 1.5 fails to parse; both return def.
	 */
	public long getLong(String key, long def)
	{
		try
		{
			return Long.parseLong(get(key) + "");
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public Data set(String key, long value)
	{
		return put(key, value);
	}

	public int getInt(String key)
	{
		return getInt(key, 0);
	}

	public int getInt(String key, int def)
	{
		try
		{
			return Integer.parseInt(get(key) + "");
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public Data set(String key, int value)
	{
		return put(key, value);
	}

	public String getStr(String key)
	{
		return getStr(key, "");
	}

	/**
	 * Only String, Integer, Long, BigDecimal and Double values become text; any other type, a
	 * missing key or an empty string gives def.
	 */
	public String getStr(String key, String def)
	{
		String v = null;
		try
		{
			Object value = get(key);
			if (value instanceof String)
			{
				v = (String)value;
			}
			else if (value instanceof Integer)
			{
				v = String.valueOf(value);
			}
			else if (value instanceof Long)
			{
				v = String.valueOf(value);
			}
			else if (value instanceof BigDecimal)
			{
				v = value.toString();
			}
			else if (value instanceof Double)
			{
				v = String.valueOf(value);
			}
			else
			{
				v = def;
			}
		}
		catch (Exception e)
		{
			v = def;
		}
		if (v == null || "".equals(v)) v = def;
		return v;
	}

	public Data set(String key, String value)
	{
		return put(key, value);
	}

	public double getDouble(String key)
	{
		return getDouble(key, 0);
	}

	public double getDouble(String key, double def)
	{
		try
		{
			return Double.parseDouble(get(key) + "");
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public Data set(String key, double value)
	{
		return put(key, value);
	}

	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def)
	{
		try
		{
			// A present key holding "yes" or 1 returns false, not def, since only "true" in any
			// case parses as true.
			return containsKey(key) ? Boolean.parseBoolean(get(key) + "") : def;
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public Data set(String keys, Object... values)
	{
		// Keys are split on commas without trimming and paired with values by position: "a,b" with
		// (1, 2) puts a=1 and b=2; more keys than values throws ArrayIndexOutOfBoundsException.
		String[] keyArray = keys.split(",");
		for (int i = 0; i < keyArray.length; i++)
		{
			put(keyArray[i], values[i]);
		}
		return this;
	}

	public String toJson()
	{
		return JSON.toJSONString(this);
	}
}
