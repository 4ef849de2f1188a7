/*
 * Plain JUnit checks of EqHesap. tepkiDb gives +6 dB at 1 kHz for a single +6 dB band, near 0 dB
 * at 60 Hz, and 0 dB for the flat preset. ayarla clamps gains to ±12 dB and leaves the EQ off when
 * every gain is zero.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import org.junit.Test;

public class EqHesapTest {

    @Test
    public void tepkiEgrisiAyaraUyar() {
        float[] k = {0, 0, 0, 6, 0, 0, 0};   // yalnız 1 kHz bandı +6 dB
        assertEquals(6, EqHesap.tepkiDb(k, 1000f, 48000f), 0.2);
        assertEquals(0, EqHesap.tepkiDb(k, 60f, 48000f), 0.5);
        assertEquals(0, EqHesap.tepkiDb(EqHesap.hazir("Düz"), 400f, 48000f), 1e-6);
    }

    @Test
    public void ayarSinirlanirDuzKapalidir() {
        EqHesap.ayarla(new float[] {20, 0, 0, 0, 0, 0, -30}, true);
        assertTrue(EqHesap.acik);
        assertEquals(12f, EqHesap.kazanclar()[0], 0);
        assertEquals(-12f, EqHesap.kazanclar()[6], 0);
        EqHesap.ayarla(new float[7], true);
        assertFalse(EqHesap.acik);
    }
}
