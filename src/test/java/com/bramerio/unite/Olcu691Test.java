/*
 * Drives Olcu691 through a run against a device log that holds one tagged line, then checks what
 * it writes to the Kutuk log. The clock is moved with ShadowSystemClock while background work runs
 * in real time, so each wait polls Kutuk lines between short real sleeps.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import araba.Araba;

/** Ölçü 691: logcat'teki ADAS satırları kütüğe yazılır, etiketleri sayılır. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class Olcu691Test {

    /** Süreç başı gibi: ölçü bir kez başlar. */
    @Before public void sifirla() {
        // The fields are set by name through reflection, so renaming basladi, basEl or satir in
        // Olcu691 breaks this reset.
        ReflectionHelpers.setStaticField(Olcu691.class, "basladi", false);
        ReflectionHelpers.setStaticField(Olcu691.class, "basEl", 0L);
        ReflectionHelpers.setStaticField(Olcu691.class, "satir", 0);
    }

    @Test public void logcatEtiketiSayilir() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        // ünitenin logcat'i (stubs/bin/logcat) target/logcat'i döker
        Files.write(Paths.get("target/logcat"),
                "12-19 14:28:36.123 D/RadarHizmeti( 1234): fcw durum 1\n".getBytes(StandardCharsets.UTF_8));
        Arac.baglan(c);
        assertEquals("bağlı", Arac.baglanti);
        Olcu691.tur(c);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        Olcu691.tur(c);   // keşif, bağlanma, sonra logcat 20 sn'de bir
        // Waits up to 100 × 100 ms of real time for the ADAS lookup line, so the background run
        // has got that far before the clock jumps.
        for (int i = 0; i < 100 && BulutTest.kutukSatiri("ADAS adlı hizmet bulunamadı").isEmpty(); i++) Thread.sleep(100);
        Thread.sleep(500);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));   // ilk okumada 5 dk'lık sayım yazılır
        // Up to 300 × 100 ms, about 30 s, for the count line to appear after the five-minute jump.
        for (int i = 0; i < 300 && BulutTest.kutukSatiri("etiket sayımı").isEmpty(); i++) Thread.sleep(100);
        assertTrue(BulutTest.kutukSatiri("ölçü 691: logcat · 12-19").contains("RadarHizmeti"));
        // The count line must end with the priority letter and tag of the written line,
        // D/RadarHizmeti, times 1, because target/logcat holds exactly one line.
        assertTrue(BulutTest.kutukSatiri("etiket sayımı"), BulutTest.kutukSatiri("etiket sayımı").endsWith("D/RadarHizmeti×1"));
    }
}
