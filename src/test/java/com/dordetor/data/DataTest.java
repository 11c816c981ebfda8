package com.dordetor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * Checks how Data and DataList convert stored JSON values when read. A read that converts a value
 * stores the result back, so later reads return the same object, and values that cannot be
 * converted read as null or the given default.
 */
public class DataTest {

    @Test
    public void parsesJsonAndConvertsOnRead() {
        Data data = Data.create("{\"n\":\"12\",\"f\":3.0,\"b\":\"TRUE\",\"o\":{\"x\":1},\"s\":\"{\\\"y\\\":2}\",\"l\":[{\"z\":3},\"{\\\"z\\\":4}\",5]}");
        assertEquals(12, data.getInt("n"));
        assertEquals(12L, data.getLong("n"));
        // A double stored value does not read as a long, so the default 7 comes back, while the
        // same value reads as a double or as the text 3.0.
        assertEquals(7L, data.getLong("f", 7));
        assertEquals(3.0, data.getDouble("f"), 0);
        assertEquals("3.0", data.getStr("f"));
        assertEquals("none", data.getStr("missing", "none"));
        // The text TRUE reads as true, so the case of the text does not matter.
        assertTrue(data.getBoolean("b"));
        assertTrue(data.getBoolean("missing", true));

        Data object = data.getData("o");
        assertEquals(1, object.getInt("x"));
        // The nested object is converted once and the Data is stored back, so get returns the same
        // instance.
        assertSame(object, data.get("o"));
        assertEquals(2, data.getData("s").getInt("y"));
        // A JSON object held as text is parsed on first read and the parsed Data replaces the
        // text.
        assertSame(data.getData("s"), data.get("s"));
        DataList list = data.getList("l");
        assertEquals(3, list.size());
        assertEquals(3, list.get(0).getInt("z"));
        assertEquals(4, list.get(1).getInt("z"));
        // Each list element converts on its own: an object and an object in text both give Data,
        // while the number 5 gives null.
        assertNull(list.get(2));
        assertSame(list, data.get("l"));
        // getDataNonNull gives an empty Data for a missing key instead of null.
        assertTrue(data.getDataNonNull("missing").isEmpty());

        assertNull(Data.create((String) null));
        // Null or unparsable input yields null rather than throwing.
        assertNull(Data.create("not json"));
    }

    @Test
    public void pairsCommaSeparatedKeysWithValues() {
        // Keys split on the comma alone, without trimming, so the second key keeps its leading
        // space and pairs with the second value.
        Data data = Data.create("a, b", 1, "two");
        assertEquals(1, data.get("a"));
        assertEquals("two", data.get(" b"));
        assertFalse(data.containsKey("b"));
        assertEquals("{\"a\":1,\" b\":\"two\"}", data.toJson());
        // The space survives a round trip through toJson and create.
        assertEquals("two", Data.create(data.toJson()).getStr(" b"));
    }

    @Test
    public void addAllConvertsEachElement() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", "v");
        Data data = Data.create("k", "d");
        DataList list = DataList.create();
        // One element of each kind: an existing Data, JSON text, a Map, a number and text that is
        // not JSON.
        list.addAll(Arrays.<Object>asList(data, "{\"k\":\"s\"}", map, 7, "bad"));
        assertEquals(5, list.size());
        // An element that is already Data is kept as the same instance.
        assertSame(data, list.get(0));
        assertEquals("s", list.get(1).getStr("k"));
        assertEquals("v", list.get(2).getStr("k"));
        assertNull(list.get(3));
        // Neither the number nor the bad text converts, so both read as null while still counting
        // toward the size of 5.
        assertNull(list.get(4));
    }
}
