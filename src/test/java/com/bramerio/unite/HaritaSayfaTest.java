/*
 * Robolectric tests, with native graphics, of the map page. A map part built by HaritaParca is
 * placed in the local Sunucu's harita4 folder and loaded through HaritaIndir. HaritaSayfa is then
 * drawn into a Tuval that records drawn strings alongside pixels. The tests check road colour and
 * class label ahead of a GPS fix, buildings, shore, land cover and slope text, a cloud route card
 * with its arrow, places ahead listed with their distance, re-download after a corrupt leftover
 * part, and that loading holds a single job. ileri() keeps the clock moving forward across tests,
 * and birak clears the route and last fix.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import sunucu.Sunucu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HaritaSayfaTest {

    /** Çizilen yazıları da tutan tuval. */
    static final class Tuval extends Canvas {
        final Bitmap b;
        final List<String> yazilar = new ArrayList<>();
        /**
         * Only this drawText overload is recorded, so strings drawn through other text calls do
         * not appear in yazilar.
         */
        Tuval(Bitmap b) { super(b); this.b = b; }
        @Override public void drawText(String s, float x, float y, Paint p) { yazilar.add(s); super.drawText(s, x, y, p); }
    }

    @After public void birak() { Rota.aktif = null; Nabiz.sonKonum = null; }

    private static Tuval ciz() {
        // Each call builds a fresh screen and draws the map page directly at the current elapsed
        // time, without layout or menu navigation.
        AnaEkran e = new AnaEkran(RuntimeEnvironment.getApplication(), new AnaEkranTest.Eylemler());
        HaritaSayfa s = null;
        for (AnaEkran.Sayfa y : e.sayfalar) if (y instanceof HaritaSayfa) s = (HaritaSayfa) y;
        Tuval t = new Tuval(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888));
        s.ciz(e, t, SystemClock.elapsedRealtime());
        return t;
    }

    private static Location fix(double la, double lo, float baslik) {
        Location l = new Location("gps");
        // Speed 10 m/s, and an elapsed-realtime stamp taken from the same SystemClock the page
        // draws with, so the fix reads as current.
        l.setLatitude(la); l.setLongitude(lo); l.setBearing(baslik); l.setSpeed(10f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Harita iş parçacıkları (harita-yukle/-usb/-indir) bitene dek bekler. */
    private static void bekle() throws InterruptedException {
        // Each thread named harita-… is joined for up to 20 s, so loading or downloading has
        // finished before the next step.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("harita-")) t.join(20000);
    }

    private static boolean calisan(String ad) {
        // Only a live thread with exactly this name counts.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(ad) && t.isAlive()) return true;
        return false;
    }

    /** Parçayı harita sunucusunun klasörüne koyar (sunucu defteri ondan çıkarır). */
    private static File sunucuya(String ad, byte[] bin) throws Exception {
        // baslat returns the server's data folder; parts go in its harita4 subfolder as
        // <name>.bin.
        File d = new File(Sunucu.baslat(new File("target/sunucu-veri")), "harita4");
        d.mkdirs();
        File f = new File(d, ad + ".bin");
        Files.write(f.toPath(), bin);
        return f;
    }

    /** Saat her testte baştan başlar, HaritaIndir'in son yoklama zamanları kalır: bu sınıfta saat hep ileri. */
    private static long saat;

    private static void ileri() {
        // saat grows by 7 hours on each call. The clock is advanced by the difference between saat
        // and the current elapsed time, so it lands exactly on saat.
        saat += Duration.ofHours(7).toMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(saat - SystemClock.elapsedRealtime()));
    }

    /** Nabız'ın her saniye yaptığı gibi: önce USB taraması, sonraki çağrıda sunucu yoklaması. */
    private static void yokla() throws Exception {
        ileri();
        HaritaIndir.belki(0);
        // Each bekle lets the thread started by belki finish before the next call decides what to
        // start.
        bekle();
        HaritaIndir.belki(0);
        bekle();
    }

    private static boolean yazdi(Tuval t, String s) {
        for (String y : t.yazilar) if (y.contains(s)) return true;
        return false;
    }

    @Test
    public void yoldakiFixYoluSinifininRengiyleCizer() throws Exception {
        // The tile's corner is 40.0° N 30.0° E and its size is 20,000 µ°, so its centre is 40.010,
        // 30.010. The class-2 road runs from dLat −5000 to +5000 at the centre longitude, that is
        // from 40.005 to 40.015. A fix at 40.008 heading north therefore has the road straight
        // ahead.
        File f = sunucuya("sayfa-yol", HaritaParca.yap(40_000_000, 30_000_000, 20_000, 20261101,
                new int[] {2, -5000, 0, 0, 0, 5000, 0}));   // kuzeye giden bir ana yol
        try {
            HaritaIndir.hazirla(RuntimeEnvironment.getApplication());
            bekle();
            yokla();
        } finally { f.delete(); }
        Nabiz.sonKonum = fix(40.008, 30.010, 0f);
        Tuval t = ciz();
        int renk = Stil.renk(HaritaSayfa.SINIF_RENK[2]);
        // With heading 0, rows above AY lie ahead; OLC converts metres to pixels.
        int y = (int) (HaritaSayfa.AY - 200 * HaritaSayfa.OLC);   // 200 m ileride
        assertEquals(renk, t.b.getPixel((int) HaritaSayfa.AX, y));
        // 150 px to the right of the road centre must not be road colour, so the road is drawn at
        // a limited width.
        assertNotEquals(renk, t.b.getPixel((int) HaritaSayfa.AX + 150, y));
        assertTrue(t.yazilar.toString(), yazdi(t, Harita.SINIF_AD[2]));
    }

    /** Kuzeye giden, 17 m'de bir noktalı yol (dLon µ°'de). */
    private static int[] kuzey(int sinif, int dLon) {
        // 67 points from dLat −5000 to −5000+150×66 = 4900 µ°. 150 µ° of latitude is about 16.6 m.
        int[] y = new int[1 + 2 * 67];
        y[0] = sinif;
        for (int i = 0; i < 67; i++) { y[1 + 2 * i] = -5000 + 150 * i; y[2 + 2 * i] = dLon; }
        return y;
    }

    /** Kuzeye giden ana yol; solunda 100 m ötede kıyı, sağında 34 m ötede 5 katlı bina; sol orman, sağ tarla, %4 yokuş. */
    private static byte[] kiyiParca() throws Exception {
        // The high nibble of ort is forest (left) and the low nibble is field (right), and egim 4
        // gives a 4% rise northward. The building sits at dLat 0, dLon 400 with radius 8 and 5
        // floors. From the fix at 42.008, dLat 0 is 2000 µ° ahead, about 221 m. The shore is at
        // dLon −1200, roughly 100 m to the left.
        return HaritaParca.yap(4, Harita.O_ORMAN << 4 | Harita.O_TARLA, 4, new int[][] {{0, 400, 8, 5}},
                42_000_000, 30_000_000, 20_000, 20261103, kuzey(2, 0), kuzey(Harita.KIYI, -1200));
    }

    @Test
    public void binaKiyiOrtuVeEgimYolunYanindaCizilir() throws Exception {
        File f = sunucuya("sayfa-kiyi", kiyiParca());
        try {
            HaritaIndir.hazirla(RuntimeEnvironment.getApplication());
            bekle();
            yokla();
        } finally { f.delete(); }
        Nabiz.sonKonum = fix(42.008, 30.010, 0f);
        Tuval t = ciz();
        // Bina 221 m ileride sağda; 100 m ileride aynı yanda yalnız tarla bandı, solda 100 m ötede deniz.
        int x = (int) (HaritaSayfa.AX + 34 * HaritaSayfa.OLC);
        int tarla = Stil.renk(HaritaSayfa.ORTU_RENK[Harita.O_TARLA]);
        assertEquals(tarla, t.b.getPixel(x, (int) (HaritaSayfa.AY - 100 * HaritaSayfa.OLC)));
        // At 225 m ahead the pixel must be neither field nor card background, so the building
        // covers it.
        int bina = t.b.getPixel(x, (int) (HaritaSayfa.AY - 225 * HaritaSayfa.OLC));
        assertNotEquals(tarla, bina);
        assertNotEquals(Stil.renk(Stil.KART), bina);
        // 100 m left and 100 m ahead lies beyond the shore line, which must be drawn as sea.
        assertEquals(Stil.renk(HaritaSayfa.DENIZ), t.b.getPixel((int) (HaritaSayfa.AX - 100 * HaritaSayfa.OLC),
                (int) (HaritaSayfa.AY - 100 * HaritaSayfa.OLC)));
        // A 4% slope is labelled as "↗ %4".
        assertTrue(t.yazilar.toString(), t.yazilar.contains("↗ %4"));
    }

    @Test
    public void buluttanGelenRotaKartiMetinVeOkuCizer() throws Exception {
        Sunucu.baslat(new File("target/sunucu-veri"));
        // An already activated unit is needed so Bulut can pair and receive the phone's route.
        Context c = AnaEkranTest.onceKurulu();   // daha önce etkinleşmiş ünite
        Kutuk.ac(c);
        Bulut.hazirla(c);
        String cihaz = BulutTest.esle();
        // Telefon: kuzeye 440 m, sonra sola, varış.
        BulutTest.telefon("rota", new JSONObject().put("cihaz", cihaz).put("hedef", "Ankara")
                .put("noktalar", new JSONArray("[[41.008,29.01],[41.012,29.01],[41.012,29.005]]"))
                .put("manevra", new JSONArray("[{\"i\":1,\"tip\":\"turn\",\"yon\":\"left\"},{\"i\":2,\"tip\":\"arrive\",\"yon\":\"\"}]")));
        Location l = fix(41.008, 29.010, 0f);
        // Rounds run until the route exists and konumM is no longer negative, which means the fix
        // has been placed on the route.
        BulutTest.tur(() -> Bulut.belki(l), () -> Rota.aktif != null && Rota.aktif.konumM >= 0);
        Tuval t = ciz();
        assertTrue(t.yazilar.toString(), t.yazilar.contains("Ankara"));
        assertTrue(t.yazilar.toString(), t.yazilar.contains("Sola dönün"));
        // 41.008 to 41.012 is 0.004° of latitude, about 445 m to the turn; the card shows it as
        // "440 m".
        assertTrue(t.yazilar.toString(), t.yazilar.contains("440 m"));
        // Ok sola: ucu kutunun solunda, sağında bir şey yok.
        int amber = Stil.renk(Stil.AMBER);
        // The amber arrow must reach 45 px left of its anchor and leave 45 px right of it clear,
        // which marks a left turn.
        assertEquals(amber, t.b.getPixel((int) HaritaSayfa.OK_X - 45, (int) HaritaSayfa.OK_Y));
        assertNotEquals(amber, t.b.getPixel((int) HaritaSayfa.OK_X + 45, (int) HaritaSayfa.OK_Y));
    }

    @Test
    public void rotaninIlerisindekiYerMesafesiyleListelenir() throws Exception {
        // karonun merkezi 41,01°K 29,01°D; rota bu boylamda kuzeye. "Köy"ün dış ve iç noktası aracın
        // 220 ve 330 m ilerisinde, "Geri"ninkiler arkasında.
        File f = sunucuya("sayfa-yer", HaritaParca.yap(3, 0, 0, new int[0][], new int[][] {
                {Harita.T_YER_DIS, 2000, 0, 0}, {Harita.T_YER_IC, 3000, 0, 0},
                {Harita.T_YER_DIS, -1500, 0, 1}, {Harita.T_YER_IC, -1000, 0, 1}}, new String[] {"Köy", "Geri"},
                41_000_000, 29_000_000, 20_000, 20261103));
        try {
            HaritaIndir.hazirla(RuntimeEnvironment.getApplication());
            bekle();
            yokla();
        } finally { f.delete(); }
        AnaEkranTest.onceKurulu();   // Bulut da hazırlanır
        String cihaz = BulutTest.esle();
        BulutTest.telefon("rota", new JSONObject().put("cihaz", cihaz).put("hedef", "Ankara")
                .put("noktalar", new JSONArray("[[41.008,29.01],[41.014,29.01],[41.019,29.01]]")));
        // The fix is also stored as the last location, so the page is drawn around the same
        // position the route was matched with.
        Location l = Nabiz.sonKonum = fix(41.010, 29.010, 0f);
        BulutTest.tur(() -> Bulut.belki(l), () -> Rota.aktif != null && Rota.aktif.konumM >= 0);
        Tuval t = ciz();
        // The name is searched from the end, and the string drawn right after it must be the
        // distance "330 m", which is the inner point about 3000 µ° (≈332 m) ahead.
        int i = t.yazilar.lastIndexOf("Köy");   // çevre özetinde de yazar; İleride kartında ardından mesafesi
        assertTrue(t.yazilar.toString(), i >= 0 && t.yazilar.get(i + 1).equals("330 m"));
        // A place behind the vehicle is not drawn anywhere.
        assertFalse(t.yazilar.contains("Geri"));
    }

    @Test
    public void acilamayanTamBoyParcaYenidenIndirilir() throws Exception {
        byte[] bin = HaritaParca.yap(39_000_000, 30_000_000, 20_000, 20261102, new int[] {3, -5000, 0, 0, 0, 5000, 0});
        File f = sunucuya("sayfa-bozuk", bin);
        try {
            Context c = RuntimeEnvironment.getApplication();
            HaritaIndir.hazirla(c);
            bekle();
            // Önceki indirmeden tam boyda kalmış ama gzip olmayan parça.
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // The leftover file has the same length as the gzipped part but is all zero bytes, so
            // it looks complete by size yet cannot be decompressed.
            try (GZIPOutputStream g = new GZIPOutputStream(gz)) { g.write(bin); }
            File d = c.getExternalFilesDir("harita4");
            // It is written where the downloader keeps parts: the external harita4 folder, or
            // filesDir/harita4 when there is no external storage.
            Files.write(new File(d != null ? d : new File(c.getFilesDir(), "harita4"), "sayfa-bozuk.bin.gz.parca").toPath(),
                    new byte[gz.size()]);
            yokla();
            // The first poll fails on the corrupt leftover; the second poll downloads the part
            // afresh.
            assertTrue(HaritaIndir.durum, HaritaIndir.durum.startsWith("harita indirilemedi"));
            yokla();   // hata sonrası yeniden: bu kez indirilir
            // A lookup at 39.008, 30.010 heading north must find road ahead, sourced from the
            // re-downloaded part.
            Harita.Ileri il = HaritaIndir.harita.konum(39.008, 30.010, 0f, 10f, 0L);
            assertNotNull(HaritaIndir.durum, il);
            assertEquals("sayfa-bozuk", il.kaynak);
        } finally { f.delete(); }
    }

    @Test
    public void yuklemeTekIsKilidiniTutar() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HaritaIndir.hazirla(c);
        bekle();
        ileri();
        // An argument of 1 only scans USB, which leaves the server poll still due for the next
        // call.
        HaritaIndir.belki(1);   // USB taraması; sunucu yoklamasının vakti gelmiş kalır
        bekle();
        // Kütüğü tutunca yükleme iş parçacığı bitemez; o sürerken belki() yeni iş başlatmamalı.
        synchronized (Kutuk.class) {
            HaritaIndir.hazirla(c);
            HaritaIndir.belki(0);
            // Holding Kutuk's monitor keeps the loading thread from finishing. While it is still
            // running, belki(0) must not start a download thread.
            assertFalse(calisan("harita-indir"));
        }
        // The lock is released before waiting, so the blocked loading thread can finish.
        bekle();
    }
}
