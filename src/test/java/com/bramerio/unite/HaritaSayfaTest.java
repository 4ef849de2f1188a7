package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HaritaSayfaTest {

    /** Çizilen yazıları da tutan tuval. */
    static final class Tuval extends Canvas {
        final Bitmap b;
        final List<String> yazilar = new ArrayList<>();
        Tuval(Bitmap b) { super(b); this.b = b; }
        @Override public void drawText(String s, float x, float y, Paint p) { yazilar.add(s); super.drawText(s, x, y, p); }
    }

    @After public void birak() { Rota.aktif = null; Nabiz.sonKonum = null; }

    private static Tuval ciz() {
        AnaEkran e = new AnaEkran(RuntimeEnvironment.getApplication(), new AnaEkranTest.Eylemler());
        HaritaSayfa s = null;
        for (AnaEkran.Sayfa y : e.sayfalar) if (y instanceof HaritaSayfa) s = (HaritaSayfa) y;
        Tuval t = new Tuval(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888));
        s.ciz(e, t, SystemClock.elapsedRealtime());
        return t;
    }

    private static Location fix(double la, double lo, float baslik) {
        Location l = new Location("gps");
        l.setLatitude(la); l.setLongitude(lo); l.setBearing(baslik); l.setSpeed(10f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Harita iş parçacıkları (harita-yukle/-usb/-indir) bitene dek bekler. */
    private static void bekle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("harita-")) t.join(20000);
    }

    private static boolean calisan(String ad) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(ad) && t.isAlive()) return true;
        return false;
    }

    @Test
    public void rotaKartiMetinVeOkuCizer() {
        // Bulut'un telefondan gelen rotadan kurduğu gibi: kuzeye 440 m, sonra sola, varış.
        Rota r = new Rota(7, "Ankara", new int[] {4100800, 4101200, 4101200}, new int[] {2901000, 2901000, 2900500},
                new int[] {0, 1, 2}, new String[] {"depart", "turn", "arrive"}, new String[] {"", "left", ""},
                new String[] {"", "", ""}, new int[] {0, 0, 0});
        Rota.varisSoc = 42;
        assertTrue(r.konum(41.008, 29.010, SystemClock.elapsedRealtime()));
        Rota.aktif = r;
        Tuval t = ciz();
        assertTrue(t.yazilar.toString(), t.yazilar.contains("Ankara"));
        assertTrue(t.yazilar.toString(), t.yazilar.contains("Sola dönün"));
        assertTrue(t.yazilar.toString(), t.yazilar.contains("440 m"));
        // Ok sola: ucu kutunun solunda, sağında bir şey yok.
        int amber = Stil.renk(Stil.AMBER);
        assertEquals(amber, t.b.getPixel((int) HaritaSayfa.OK_X - 45, (int) HaritaSayfa.OK_Y));
        assertNotEquals(amber, t.b.getPixel((int) HaritaSayfa.OK_X + 45, (int) HaritaSayfa.OK_Y));
    }

    @Test
    public void yuklemeTekIsKilidiniTutar() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HaritaIndir.hazirla(c);
        bekle();
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        HaritaIndir.belki(1);   // USB taraması; sunucu yoklamasının vakti gelmiş kalır
        bekle();
        // Kütüğü tutunca yükleme iş parçacığı bitemez; o sürerken belki() yeni iş başlatmamalı.
        synchronized (Kutuk.class) {
            HaritaIndir.hazirla(c);
            HaritaIndir.belki(0);
            assertFalse(calisan("harita-indir"));
        }
        bekle();
    }
}
