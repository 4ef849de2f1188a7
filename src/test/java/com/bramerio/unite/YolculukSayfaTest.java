package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;


import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import araba.Araba;
import sunucu.Sunucu;

/** Yolculuklar sayfası: araçtan sürülen yolculuk, defter, yolcu paylaşımı paneli; şarj başında bilinmeyen SOC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class YolculukSayfaTest {

    private Context c;
    private AnaEkran e;
    private YolculukSayfa s;

    @Before
    public void kur() {
        c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        Yerler.hazirla(c);
        Yolculuk.yukle(c);
        Arac.baglan(c);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);   // araç hizmeti bağlanır (Arac 2 sn sonra yeniden dener)
        Araba.temizle();
        Yolculuk.var = false;
        e = new AnaEkran(c, new AnaEkranTest.Eylemler());
        for (AnaEkran.Sayfa y : e.sayfalar) if (y instanceof YolculukSayfa) s = (YolculukSayfa) y;
    }

    /** Sayfayı çizer, yazılan metinleri döndürür. */
    private String ciz() {
        StringBuilder b = new StringBuilder();
        s.ciz(e, new Canvas(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { b.append(t).append('\n'); }
        }, SystemClock.elapsedRealtime());
        return b.toString();
    }

    /** Nabız turu gibi: araç değerleri okunur, Yolculuk.tur çağrılır (şarj okunalı 2 dk olmadı: araç aktif). */
    private static void tur(Float soc, Float v, Float a, Float hiz, Integer sarjDurum, Location fix) {
        Araba.koy(Arac.DEGERLER[0].id, soc);
        Araba.koy(Arac.DEGERLER[2].id, v);
        Araba.koy(Arac.DEGERLER[3].id, a);
        Araba.koy(Arac.DEGERLER[5].id, hiz);
        Araba.koy(Arac.DEGERLER[7].id, sarjDurum);
        Arac.oku();
        Yolculuk.tur(5000, true, fix);
    }

    @Test
    public void surulenYolculukKmVeTuketimleGorunur() throws Exception {
        Yerler.kayitliGeldi(new JSONArray("[{\"ad\":\"Ev\",\"lat\":41.0,\"lon\":29.0}]"));
        // 60 tur × 5 sn, 90 km/sa, 400 V × 50 A: 7.5 km, 1667 Wh → 22.2 kWh/100 km; şarj %80 → %78
        for (int i = 0; i < 60; i++) {
            Location l = new Location("gps");
            l.setLatitude(41.0 + i * 0.001); l.setLongitude(29.0); l.setTime(System.currentTimeMillis());
            tur(i < 30 ? 80f : 78f, 400f, 50f, 90f, 0, l);
        }
        String t = ciz();
        assertTrue(t, t.contains("SÜREN") && t.contains("7.5 km") && t.contains("22.2 kWh/100 km"));
        assertTrue(t, t.contains("Ev → 41.0590, 29.0000") && t.contains("%80 → %78"));

        // araç 5 dk susunca yolculuk deftere yazılır; sayfa yeniBitti ile tazelenir
        Yolculuk.sonAktifMs -= Yolculuk.ARA_MS + 1000;
        tur(null, null, null, null, null, null);
        t = ciz();
        assertFalse(t, t.contains("SÜREN"));
        assertTrue(t, t.contains("7.5 km") && t.contains("22.2 kWh/100 km"));
    }

    @Test
    public void sarjBasindaBilinmeyenSocKayitAcmaz() {
        int once = Yolculuk.sarjlar().size();
        // AC şarj başlar, şarj durumu henüz okunmamış; sonra %50 gelir ve değişmez
        tur(null, null, null, null, 1, null);
        tur(50f, null, null, null, 1, null);
        Yolculuk.sarjSonMs -= 121_000;
        tur(null, null, null, null, 0, null);
        assertFalse(Yolculuk.sarjVar);
        assertEquals(once, Yolculuk.sarjlar().size());
    }

    @Test
    public void kontakAcikSarjTahminiKayitAcmaz() {
        int once = Yolculuk.sarjlar().size();
        // araç %50'de durur, kontak açıkken AC şarj 5 dk'dan uzun sürer (yolculuk biter), %60'ta biter
        tur(50f, 400f, 5f, 0f, 0, null);
        tur(50f, 400f, -20f, 0f, 1, null);
        Yolculuk.sonAktifMs -= Yolculuk.ARA_MS + 1000;
        tur(60f, 400f, -20f, 0f, 1, null);
        // şarj bitince 2 dk dolmadan araç yürür; sonra şarj oturumu kapanır: defterde tek şarj
        tur(60f, 400f, 30f, 20f, 0, null);
        Yolculuk.sarjSonMs -= 121_000;
        tur(60f, 400f, 30f, 20f, 0, null);
        assertFalse(Yolculuk.sarjVar);
        assertEquals(once + 1, Yolculuk.sarjlar().size());
        assertFalse(Yolculuk.sarjlar().get(0).optBoolean("tahmin"));
    }

    /** Yolculuk'un saati ünitenin (Robolectric'in) saati: 1970'te açılır, test ileri alır. */
    @Test
    @Config(instrumentedPackages = "com.bramerio.unite.Yolculuk")
    public void surenYolculukYenidenAcilistaSurerSaatAtlayincaKayar() {
        // saat yanlışken sürülen yolculuk saklanır; yeniden açılışta saat hâlâ yanlış: hemen kapanır
        surus(7);
        yenidenAcilis();
        assertFalse(Yolculuk.var);
        assertFalse(BulutTest.kutukSatiri("ünite saati yanlış açıldı").isEmpty());
        // saat düzeldi: 30 sn'de bir saklanan yolculuk yeniden açılışta sürer
        ShadowSystemClock.advanceBy(Duration.ofMillis(Yolculuk.SAAT_ALT));
        surus(7);
        double km = Yolculuk.km;
        yenidenAcilis();
        assertTrue(Yolculuk.var);
        assertEquals(km, Yolculuk.km, 0.001);
        assertFalse(BulutTest.kutukSatiri("yolculuk geri yüklendi").isEmpty());
        // saat 10 dk ileri atlar: yolculuk kaydırılır, bitmez
        long bas = Yolculuk.basMs;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        surus(1);
        assertTrue(Yolculuk.var);
        assertEquals(bas + 600_000, Yolculuk.basMs);
        assertFalse(BulutTest.kutukSatiri("saat atladı: +600 sn · yolculuk kaydırıldı").isEmpty());
        // servis kapalıyken araç 5 dk'dan uzun sustu
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        yenidenAcilis();
        assertFalse(Yolculuk.var);
        assertFalse(BulutTest.kutukSatiri("YOLCULUK bitti (servis kapalıyken bitti)").isEmpty());
    }

    /** 5 sn arayla sürüş turları (90 km/sa, 400 V × 50 A). */
    private static void surus(int n) {
        for (int i = 0; i < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            tur(80f, 400f, 50f, 90f, 0, null);
        }
    }

    /** Süreç yeniden başlar: bellekteki yolculuk gider, Nabız açılışı saklananı yükler. */
    private void yenidenAcilis() {
        Yolculuk.var = false;
        Yolculuk.km = 0;
        Yolculuk.yukle(c);
    }

    @Test
    public void paylasimKoduVeIzleyenSayisiGorunur() throws Exception {
        BulutTest.odendi(esle(), System.currentTimeMillis() + 86_400_000L);
        dokun(YolculukSayfa.PAYLAS);
        bekle(() -> "acik".equals(Yolcu.durum));
        String kod = Yolcu.kod;
        assertTrue(ciz().contains(kod + "\n"));
        // paylaşım sayfasını biri açar; panel açıkken 30 sn'de bir tazelenir
        assertEquals(200, ((HttpURLConnection) new URL(Yolcu.SAYFA + kod).openConnection()).getResponseCode());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        bekle(() -> ciz().contains("şu an 1 kişi izliyor · toplam 1 kişi açtı"));
        dokun(YolculukSayfa.HEPSINI_KAPAT);
        bekle(() -> ciz().contains("Açık paylaşım yok"));
    }

    @Test
    public void paylasimReddiNedeniyleGorunur() throws Exception {
        BulutTest.odendi(esle(), 0);
        dokun(YolculukSayfa.PAYLAS);
        bekle(() -> ciz().contains("Pro süresi dolmuş görünüyor"));
    }

    /** Panel açılır (paneldeki paylaşım sorulur), sonra düğmeye dokunulur. */
    private void dokun(android.graphics.RectF d) throws Exception {
        ciz();
        bekle(() -> !"yolda".equals(Yolcu.durum));
        assertTrue(s.dokun(e, d.centerX(), d.centerY(), MotionEvent.ACTION_DOWN));
    }

    /** Ünite telefonla eşlenir (bulut.example yerine geçenle); cihaz kimliğini döndürür. */
    private String esle() throws Exception {
        Sunucu.baslat(new File("target/sunucu-veri"));
        Bulut.hazirla(c);
        return BulutTest.esle();
    }

    private static void bekle(BooleanSupplier kosul) throws Exception {
        for (int i = 0; i < 200 && !kosul.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(kosul.getAsBoolean());
    }
}
