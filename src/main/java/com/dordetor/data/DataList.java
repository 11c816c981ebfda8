/*
 * Holds a list of Data objects and converts raw list elements into Data as they are added.
 */
package com.dordetor.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataList extends ArrayList<Data>
{
	public static DataList create()
	{
		return new DataList();
	}

	/**
	 * An element that is not Data, a Map or parseable JSON text is added as null, so the size
	 * always grows by values.size().
	 */
	public void addAll(List<Object> values)
	{
		for (int i = 0; i < values.size(); i++)
		{
			Object value = values.get(i);
			Data data = null;
			if (value instanceof Data)
			{
				data = (Data) value;
			}
			else if (value instanceof String)
			{
				data = Data.create((String)value);
			}
			else if (value instanceof Map)
			{
				data = Data.create();
				data.putAll((Map)value);
			}
			add(data);
		}
	}
}
