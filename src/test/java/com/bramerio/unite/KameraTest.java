/*
 * Runs the 360 camera under Robolectric with native graphics. The car is parked and the startup
 * delay has passed, so tapping the vehicle page's DENEME area makes Kamera produce a frame, and
 * the test checks that frame's rectangle and pixels on the drawn page. Switching the gear property
 * to reverse must then release the camera. Vehicle state reaches the code only through overridden
 * system properties.
 */
package com.bramerio.unite;

import static com.bramerio.unite.AnaEkranTest.dokun;
import static com.bramerio.unite.AnaEkranTest.onceKurulu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import araba.Araba;

/** 360 kamera, stubs/kamera'daki yerel kitaplıkla (pom: tam koşuda kendi JVM'inde). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class KameraTest {

    // Polls the condition up to 100 times with 50 ms sleeps, about 5 seconds of real time, then
    // asserts it, so a timeout fails instead of passing silently.
    private static void bekle(BooleanSupplier k) throws InterruptedException {
        for (int i = 0; i < 100 && !k.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(k.getAsBoolean());
    }

    @Test
    public void denemeKamerasiBandaCizilirGeriVitesteBirakilir() throws Exception {
        Application a = onceKurulu();
        assertTrue(Kamera.yerelHata, Kamera.yerel);
        ShadowSystemProperties.override("arcsoft.avm.mCurCarGear", "1");   // P, duruyor
        ShadowSystemProperties.override("arcsoft.avm.mCurCarSpeed", "0");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));               // açılışın 10 sn bekleme payı
        Kamera.baslat(a);                                                   // Nabiz.onCreate'teki gibi
        AnaEkran e = AracSayfaTest.aracSayfasi(a);
        dokun(e, e, AracSayfa.DENEME.centerX(), AracSayfa.DENEME.centerY());
        bekle(() -> Kamera.goruntu != null);

        Bitmap b = AracSayfaTest.ciz(e);
        RectF y = new RectF(Kamera.yer);
        assertEquals(new RectF(440, 70, 1340, 670), y);      // bant 380-1400, 3:2 en çok 900×600
        // ÖN kameranın deseni (mavi zemin; 24 px'lik çubuk iki noktadan en çok birini örter)
        int x1 = (int) (y.left + 700), x2 = (int) (y.left + 800), yy = (int) (y.top + 400);
        assertTrue(b.getPixel(x1, yy) == 0xFF1565C0 || b.getPixel(x2, yy) == 0xFF1565C0);

        ShadowSystemProperties.override("arcsoft.avm.mCurCarGear", "2");   // geri vites: aracın kendi kamerası
        // The gear change is picked up by Kamera itself, not by any call from the test, so the
        // test polls until aktif drops below zero.
        bekle(() -> Kamera.aktif < 0);
        AracSayfaTest.ciz(e);
        assertTrue(Kamera.yer.isEmpty());
    }
}
