package com.dordetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordetor.app.AppRec;
import com.dordetor.data.Data;

import org.junit.Test;

public class UpdateUtilTest {

    @Test
    public void ordersVersionsAndOffersOnlyNewerOnes() {
        assertTrue(UpdateUtil.getNumVer("1.10.0") > UpdateUtil.getNumVer("1.9.9"));
        assertTrue(UpdateUtil.getNumVer("2.0") > UpdateUtil.getNumVer("1.9.9"));
        assertEquals(UpdateUtil.getNumVer("1.2"), UpdateUtil.getNumVer("1.2.0"));
        assertEquals(0, UpdateUtil.getNumVer(""));
        assertEquals(0, UpdateUtil.getNumVer(null));
        assertEquals(0, UpdateUtil.getNumVer("1.x"));

        AppRec.me.version = "1.0.0";
        assertTrue(update("1.0.1").checkVersion());
        assertFalse(update("1.0.0").checkVersion());
        assertFalse(update("0.9").checkVersion());
        assertFalse(update("").checkVersion());
    }

    private static UpdateUtil update(String ver) {
        return new UpdateUtil(null, Data.create("version", UpdateUtil.getNumVer(ver)), null, null);
    }
}
