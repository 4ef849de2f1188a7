/*
 * Tests Ekolayzir.TEK through configure, queueInput and getOutput on 48 kHz mono 16-bit PCM. When
 * the EQ is off, samples must pass through unchanged. With only band 3 at +12 dB, a 1 kHz tone
 * must come out 10–13 dB louder than a 150 Hz tone and still below its input level. The processor
 * is a shared instance and EqHesap holds its gains statically, so setup resets it and temizle
 * restores all-zero gains with the EQ off.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Ekolayzir, oynatıcının ses yolundaki gibi: configure → queueInput → getOutput. */
@RunWith(RobolectricTestRunner.class)
public class EkolayzirTest {

    private final AudioProcessor eq = Ekolayzir.TEK;

    @Before
    public void kur() throws Exception {
        eq.reset();
        eq.configure(new AudioProcessor.AudioFormat(48000, 1, C.ENCODING_PCM_16BIT));
    }

    @After
    public void temizle() {
        EqHesap.ayarla(new float[EqHesap.FREKANS.length], false);
        eq.reset();
    }

    @Test
    public void kapaliykenVeriOlduguGibiGecer() {
        EqHesap.ayarla(EqHesap.hazir("Rock"), false);
        short[] giris = sinus(1000, 4800);
        assertArrayEquals(giris, isle(giris));
    }

    @Test
    public void acikkenBantKazanciUygulanir() {
        // Yalnız 1 kHz bandı +12 dB: 1 kHz, 150 Hz'e göre ~12 dB yüksek çıkmalı.
        float[] k = new float[EqHesap.FREKANS.length];
        k[3] = 12f;
        EqHesap.ayarla(k, true);
        double bin = db(sinus(1000, 48000));
        // flush clears filter state left by the 1 kHz run, so it does not colour the 150 Hz
        // measurement.
        eq.flush();
        double yuzElli = db(sinus(150, 48000));
        assertTrue("1 kHz " + bin + " dB, 150 Hz " + yuzElli + " dB", bin - yuzElli > 10 && bin - yuzElli < 13);
        // A negative dB value means the output energy stayed below the input energy.
        assertTrue("tepe sınırı aşılmamalı: " + bin, bin < 0);
    }

    private short[] isle(short[] giris) {
        // A direct little-endian buffer matches 16-bit PCM byte layout. flip makes the written
        // samples readable by queueInput.
        ByteBuffer b = ByteBuffer.allocateDirect(giris.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : giris) b.putShort(s);
        b.flip();
        eq.queueInput(b);
        ByteBuffer c = eq.getOutput().order(ByteOrder.LITTLE_ENDIAN);
        // One getOutput call is read as the whole result; the byte count halves to a sample count.
        short[] cikis = new short[c.remaining() / 2];
        c.asShortBuffer().get(cikis);
        return cikis;
    }

    // Giriş ile çıkışın ikinci yarıdaki etkin değer oranı, dB.
    private double db(short[] giris) {
        short[] cikis = isle(giris);
        double g = 0, c = 0;
        // Only the second half is measured (samples 24000–47999 for 48000), which leaves out the
        // filter's settling at the start. The energy ratio c/g is turned into decibels.
        for (int i = giris.length / 2; i < giris.length; i++) {
            g += (double) giris[i] * giris[i];
            c += (double) cikis[i] * cikis[i];
        }
        return 10 * Math.log10(c / g);
    }

    private static short[] sinus(double hz, int n) {
        short[] s = new short[n];
        // An amplitude of 3000 out of 32767 leaves room for +12 dB, about ×3.98 or roughly 11,900,
        // without clipping.
        for (int i = 0; i < n; i++) s[i] = (short) (3000 * Math.sin(2 * Math.PI * hz * i / 48000));
        return s;
    }
}
