/*
 * Tests Harita against one tile built in memory by HaritaParca.yap. A position on the road returns
 * a look-ahead path and sets the status text. A position south of the tile returns null with
 * "harita dışı". A byte array that is not a valid tile is rejected with an
 * IllegalArgumentException.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import org.junit.Test;

public class HaritaTest {

    /** 41,0°K 29,0°D köşeli 20000 µ° karo; merkezden kuzeye giden ~1,1 km'lik devlet yolu. */
    private static Harita harita() throws Exception {
        Harita h = new Harita();
        h.ekle("test", HaritaParca.yap(41_000_000, 29_000_000, 20_000, 20261201,
                new int[] {1, -5000, 0, 0, 0, 5000, 0}));
        return h;
    }

    @Test
    public void yolaKuzeyeBakanKonumIleriyiVerir() throws Exception {
        Harita h = harita();
        // After one ekle, the status reports the tile count and repeats the fourth argument that
        // was passed to yap.
        assertEquals("1 harita (20261201)", h.durum);
        Harita.Ileri ileri = h.konum(41.008, 29.010, 0f, 10f, 5L);
        assertNotNull(h.durum, ileri);
        assertEquals(1, ileri.sinif);
        assertTrue(ileri.s[ileri.n - 1] > 400);   // 420 m ileri bakış
        assertTrue(h.durum, h.durum.contains("devlet yolu"));
    }

    @Test
    public void haritaDisiVeBozukParca() throws Exception {
        Harita h = harita();
        assertNull(h.konum(40.5, 29.010, 0f, 10f, 5L));
        assertEquals("harita dışı", h.durum);
        try {
            new Harita().ekle("bozuk", new byte[40]);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("EVBH değil"));
        }
    }
}
