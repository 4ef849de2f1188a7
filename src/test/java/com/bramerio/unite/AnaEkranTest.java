/*
 * Robolectric tests for the main screen at a 1920×720 landscape size with shadowed car connection
 * and properties. Each test starts from onceKurulu, which writes an already-activated unit state,
 * resets shared static state and prepares the cloud client. The tests then drive the view with
 * taps in design coordinates, menu selection and polling. Several start a local server over a data
 * folder and seed files there before the activity starts. They check drawn pixels and texts, the
 * order of button actions, pages opening and closing, TV pairing, the radio catalogue, lookup of
 * external app screens and the capped no-internet warnings.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import ag.UniteAgi;
import araba.Araba;
import sunucu.BulutSunucu;
import sunucu.Sunucu;

/**
 * NATIVE graphics mode makes Bitmap pixels really rendered, so getPixel checks work. The mdpi
 * qualifier makes 1920×720 dp equal 1920×720 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class AnaEkranTest {

    /** Daha önce etkinleştirilmiş, sürümü seçilmiş bir ünitenin ayarları (uygulamanın kendi yazdığı gibi). */
    static Application onceKurulu() {
        Application a = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values exist before any service or activity in the
        // test reads them.
        a.getSharedPreferences("nabiz", 0).edit().putInt("etkin", 1).putString("arac_surum", "luxury").commit();
        // Nabız'ın açılışı gibi durum ayarlardan yeniden okunur (aynı kum havuzunda önceki testlerden kalmasın).
        AracSurum.soru = false;
        // Background cloud jobs from earlier tests finish and the shadow car is cleared before
        // Bulut.hazirla runs, so state does not leak between tests.
        BulutTest.islerBitsin();
        Araba.temizle();
        Bulut.hazirla(a);
        return a;
    }

    static AnaEkran ekran(OlcumActivity akt) {
        // Expects AnaEkran to be the first child of the activity's root view; any other layout
        // makes the cast fail.
        ViewGroup kok = (ViewGroup) ((ViewGroup) akt.findViewById(android.R.id.content)).getChildAt(0);
        return (AnaEkran) kok.getChildAt(0);
    }

    /** Tasarım koordinatında dokunuş. */
    static void dokun(android.view.View v, AnaEkran e, float x, float y) {
        // Converts design coordinates to view pixels. Only the first pair of the result is used
        // here.
        float[] k = e.pikselden(x, y, x, y);
        long t = SystemClock.uptimeMillis();
        // The event goes to v, which may be another view such as the radio screen, while
        // coordinates are always converted through e.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k[0], k[1], 0));
        // UP 50 ms after DOWN at the same point forms a tap with no MOVE, so scrolling pages see
        // no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, k[0], k[1], 0));
    }

    /** Dokunulan eylemleri sırayla yazar. */
    static class Eylemler extends ArrayList<String> implements AnaEkran.Eylem {
        /**
         * Each action is appended in call order, so one list comparison checks both which actions
         * ran and their order.
         */
        public void isaret() { add("isaret"); }
        public void gizle() { add("gizle"); }
        public void klima() { add("klima"); }
        public void aa() { add("aa"); }
        public void usb() { add("usb"); }
        /**
         * App keys are recorded as given, for example "ana" or "telefon".
         */
        public void uygulama(String k) { add(k); }
        public void kisayol(int no) { add("kisayol" + no); }
    }

    @Test
    public void servisleBaslarVeAracDegerleriniCizer() {
        Application a = onceKurulu();
        OlcumActivity akt = Robolectric.buildActivity(OlcumActivity.class).setup().get();
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(Nabiz.class.getName(), i.getComponent().getClassName());
        // Starts the service the activity asked for and runs its start command before the car
        // values are set.
        Robolectric.buildService(Nabiz.class, i).create().startCommand(0, 1);
        Araba.koy(0x2160F404, 72f);    // şarj %
        Araba.koy(0x2160F406, 400f);   // batarya V
        Araba.koy(0x2160F407, -30f);   // batarya A
        // Advancing the main looper three seconds lets the service poll the shadow values and mark
        // the car connected.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        AnaEkran e = ekran(akt);
        assertEquals("bağlı", Arac.baglanti);
        Bitmap b = Bitmap.createBitmap(e.getWidth(), e.getHeight(), Bitmap.Config.ARGB_8888);
        e.draw(new Canvas(b));
        // At 72% charge the bar is filled at design x 1000 and empty at 1200.
        float[] dolu = e.pikselden(1000, 400, 0, 0), bos = e.pikselden(1200, 400, 0, 0);  // şarj çubuğu %72
        assertEquals(Stil.LIMON, b.getPixel((int) dolu[0], (int) dolu[1]));
        assertEquals(Stil.INCE, b.getPixel((int) bos[0], (int) bos[1]));
        // İşaret düğmesinin sol üst köşesi: yuvarlak kartın çizgisi; PRO3'te kesik, arka plan
        float[] kose = e.pikselden(1423.5f, 73.5f, 0, 0);
        assertNotEquals(Stil.GRAFIT, b.getPixel((int) kose[0], (int) kose[1]));
        // pro3 is reset before the assertion, so a failing check does not leave the static flag
        // set for later tests.
        Stil.pro3 = true;
        e.draw(new Canvas(b));
        int arka = Stil.renk(Stil.GRAFIT);
        Stil.pro3 = false;
        assertEquals(arka, b.getPixel((int) kose[0], (int) kose[1]));
    }

    @Test
    public void genelOzelliklerAlanSifirlaOkunur() {
        // Arac is connected without an activity, and Arac.oku reads the values once,
        // synchronously.
        Arac.baglan(onceKurulu());
        Araba.koy(Arac.DEGERLER[5].id, 80f);      // hız
        Araba.koy(Arac.DEGERLER[6].id, 12345);    // toplam km
        Arac.oku();
        // An empty error string means the value was read without failure.
        assertEquals("", Arac.DEGERLER[5].hata);
        assertEquals(80f, Arac.sayi(5), 0f);
        assertEquals(12345f, Arac.sayi(6), 0f);
    }

    @Test
    public void herDugmeKendiEyleminiCagirir() {
        Eylemler olan = new Eylemler();
        AnaEkran e = new AnaEkran(onceKurulu(), olan);
        // Laid out at full design size, so design coordinates and pixels coincide.
        e.layout(0, 0, 1920, 720);
        for (AnaEkran.Dugme d : e.dugmeler)
            if (!d.ad.equals("Menü")) dokun(e, e, d.yer.centerX(), d.yer.centerY());
        assertEquals(Arrays.asList("isaret", "gizle", "klima", "aa", "usb", "ana", "ayar", "telefon", "sarj",
                "arac", "kisayol0", "kisayol1", "kisayol2"), olan);
    }

    @Test
    public void menuSayfayiAcarGeriKapatir() {
        AnaEkran e = new AnaEkran(onceKurulu(), new Eylemler());
        // At half scale, the page must still receive design coordinates (200,100), which proves
        // that taps are converted back.
        e.layout(0, 0, 960, 360);   // yarı ölçek
        // All real pages are replaced by a recorder, so it becomes the third menu entry.
        e.sayfalar.clear();
        List<String> olan = new ArrayList<>();
        e.sayfalar.add(new AnaEkran.Sayfa() {
            public String ad() { return "Deneme"; }
            public void ciz(AnaEkran x, Canvas c, long el) { olan.add("ciz"); }
            public boolean dokun(AnaEkran x, float px, float py, int olay) { olan.add(olay + "@" + px + "," + py); return true; }
            public void kapandi(AnaEkran x) { olan.add("kapandi"); }
        });
        assertFalse(e.tvOrtusu());
        dokun(e, e, 1785, 279);            // Menü
        assertTrue(e.tvOrtusu());
        dokun(e, e, 600, 250);             // menünün 3. öğesi: Radyo, Eşle, Deneme
        e.draw(new Canvas(Bitmap.createBitmap(960, 360, Bitmap.Config.ARGB_8888)));
        dokun(e, e, 200, 100);
        assertTrue(e.tvOrtusu());
        // The first geri closes the page, which records kapandi. The second finds nothing open and
        // returns false.
        assertTrue(e.geri());
        assertFalse(e.tvOrtusu());
        assertFalse(e.geri());
        // 0 and 1 are the values of ACTION_DOWN and ACTION_UP, so the page saw both halves of the
        // tap.
        assertEquals(Arrays.asList("ciz", "0@200.0,100.0", "1@200.0,100.0", "kapandi"), olan);
    }

    /** Menüyü açıp yazısı verilen öğeye dokunur. */
    static void menuden(AnaEkran e, String ad) {
        dokun(e, e, 1785, 279);
        // Items match by prefix and only the first match is tapped; if none matches, the test
        // fails with the name.
        for (AnaEkran.Dugme d : e.menu()) if (d.ad.startsWith(ad)) { dokun(e, e, d.yer.centerX(), d.yer.centerY()); return; }
        throw new AssertionError("menüde yok: " + ad);
    }

    /** Saat saniye saniye ilerler (arka plan işleri de yetişir) koşul tutana dek. */
    static void bekle(BooleanSupplier kosul) throws Exception {
        // Up to 200 rounds, each advancing virtual time by one second and sleeping 50 ms of real
        // time so worker threads can progress. That caps the wait at about 10 s real and 200 s
        // virtual.
        for (int i = 0; i < 200 && !kosul.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertTrue(kosul.getAsBoolean());
    }

    @Test
    public void tvMenudenAcilirKapanir() throws Exception {
        File veri = Sunucu.baslat(new File("target/sunucu-veri")), bulut = new File(veri, "bulut.json");
        Application a = onceKurulu();
        // bulutta bu ünitenin hesabı deneme kanalında, ödenmemiş
        Etkin.hazirla(a);
        String cihaz = Etkin.cihaz();
        // Holds the server's lock so this read-modify-write of bulut.json does not interleave with
        // the server's own access.
        synchronized (BulutSunucu.KILIT) {
            JSONObject d = bulut.isFile() ? new JSONObject(Files.readString(bulut.toPath())) : new JSONObject().put("birim", new JSONObject());
            JSONObject b = d.getJSONObject("birim").optJSONObject(cihaz);
            // An existing unit entry is kept with only kanal and proBitisMs overridden. A missing
            // one is created with just the cihaz field.
            d.getJSONObject("birim").put(cihaz, (b == null ? new JSONObject().put("cihaz", cihaz) : b)
                    .put("kanal", "deneme").put("proBitisMs", 0));
            Files.writeString(bulut.toPath(), d.toString());
        }
        OlcumActivity akt = Robolectric.buildActivity(OlcumActivity.class).setup().get();
        Robolectric.buildService(Nabiz.class, shadowOf(a).getNextStartedService()).create();
        AnaEkran e = ekran(akt);
        // TV deneme kanalında Pro ünitede: ekrandaki kodla telefon eşler, hesap bulutta ödenir
        menuden(e, "Eşle");
        bekle(() -> !Bulut.esleKod.isEmpty());
        // Plays the phone by posting the code shown on screen to the pairing endpoint; status 200
        // means it was accepted.
        HttpURLConnection h = (HttpURLConnection) new URL("https://bulut.example/telefon?is=esle").openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) {
            o.write(new JSONObject().put("kod", Bulut.esleKod).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, h.getResponseCode());
        // Pairing alone does not allow TV. Only after odendi records payment for one day ahead
        // does polling see Tv.izinli turn true.
        assertFalse(Tv.izinli());
        BulutTest.odendi(cihaz, System.currentTimeMillis() + 86_400_000L);
        bekle(Tv::izinli);
        // This canvas records drawn strings, so the test can look for the paired label.
        HaritaSayfaTest.Tuval t = new HaritaSayfaTest.Tuval(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888));
        e.draw(t);
        assertTrue(t.yazilar.contains("telefonla eşli ✓"));
        assertTrue(e.geri());
        assertFalse(Bulut.esleEkrani);

        // The same menu item toggles TV on and then off.
        menuden(e, "TV");
        assertTrue(Tv.acik);
        menuden(e, "TV");
        assertFalse(Tv.acik);
    }

    @Test
    public void radyoEkraniKataloguListelerCalarYildizlar() throws Exception {
        // The catalogue has one region, one genre, one province and two stations. Only kiyi gets a
        // stream file (3000 zero bytes) and a logo.
        File r = new File(Sunucu.baslat(new File("target/sunucu-veri")), "radyo");
        new File(r, "yayin").mkdirs();
        Files.writeString(new File(r, "katalog.json").toPath(), "{\"bolgeler\":{\"07\":\"Akdeniz\"},"
                + "\"turler\":[[\"pop\",\"Pop\"]],\"iller\":[{\"lat\":36.9,\"lon\":30.7,\"b\":\"07\",\"ad\":\"Antalya\"}],"
                + "\"ist\":[{\"id\":\"kiyi\",\"ad\":\"Kıyı FM\",\"b\":\"07\",\"t\":\"pop\",\"kb\":64,\"lg\":1,"
                + "\"u\":\"https://catalog.example/unite/radyo/yayin/kiyi.mp3\"},"
                + "{\"id\":\"dag\",\"ad\":\"Dağ FM\",\"u\":\"https://catalog.example/unite/radyo/yayin/dag.mp3\"}]}");
        Files.write(new File(r, "yayin/kiyi.mp3").toPath(), new byte[3000]);
        Bitmap logo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A pure green logo lets the test find it by exact pixel colour.
        logo.eraseColor(0xFF00FF00);
        new File(r, "logo").mkdirs();
        try (OutputStream o = new FileOutputStream(new File(r, "logo/kiyi.webp"))) {
            assertTrue(logo.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, o));
        }
        onceKurulu();
        OlcumActivity akt = Robolectric.buildActivity(OlcumActivity.class).setup().get();
        AnaEkran e = ekran(akt);
        RadyoEkran re = RadyoEkran.al();
        menuden(e, "Radyo");
        assertTrue(RadyoEkran.acik && e.tvOrtusu());

        dokun(re, e, 1810, 49);                       // Yenile: katalog zorla, arka planda
        // Two listed stations show that the forced catalogue refresh finished.
        bekle(() -> Radyo.liste.size() == 2);
        dokun(re, e, 400, 225);                       // ilk satır
        bekle(() -> Radyo.caliyor && !Radyo.yukleniyor);
        assertEquals("Kıyı FM", Radyo.calan.ad);
        // logo listede ve çalanın yanında çizilir (ilk çizim indirmeyi başlatır)
        Bitmap b = Bitmap.createBitmap(re.getWidth(), re.getHeight(), Bitmap.Config.ARGB_8888);
        float[] satir = e.pikselden(60, 225, 60, 225), yan = e.pikselden(1330, 210, 1330, 210);
        // Each poll redraws, because the first draw only starts the logo download. It succeeds
        // once both the list row and the now-playing spot are green.
        bekle(() -> { re.draw(new Canvas(b)); return b.getPixel((int) satir[0], (int) satir[1]) == 0xFF00FF00
                && b.getPixel((int) yan[0], (int) yan[1]) == 0xFF00FF00; });
        // The check is made against the state before the tap, so it holds whether or not the
        // station was already a favourite.
        boolean favoriydi = Radyo.favMi(Radyo.calan);
        dokun(re, e, 1150, 225);                      // yıldız
        assertEquals(!favoriydi, Radyo.favMi(Radyo.calan));
        // Stops playback and closes the screen so radio state does not carry into other tests.
        Radyo.durdur("test");
        re.kapat("test");
    }

    @Test
    public void bilinenEkranYoksaUnitedeAranirSecilenSaklanir() {
        Application a = onceKurulu();
        OlcumActivity akt = Robolectric.buildActivity(OlcumActivity.class).setup().get();
        // ünitede bilinen telefon ekranı yok; telefonun kelimelerine uyan iki ekran var
        String[] adaylar = {"com.saicmotor.hmi.phone/com.saicmotor.hmi.phone.PhoneActivity",
                "com.ornek.dialer/com.ornek.dialer.DialerActivity"};
        for (String s : adaylar)
            shadowOf(a.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(s)).exported = true;
        akt.uygulama("telefon");
        // With two matching screens a choice dialog appears, and item 1 picks the second one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(adaylar[1], shadowOf(a).getNextStartedActivity().getComponent().flattenToString());
        // sonraki basışta seçilen ekran sorulmadan açılır
        ShadowAlertDialog.reset();
        akt.uygulama("telefon");
        assertEquals(adaylar[1], shadowOf(a).getNextStartedActivity().getComponent().flattenToString());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // ana ekrana uyan yok
        akt.uygulama("ana");
        // With no matching screen, the key's display name is put into the on-screen message.
        assertEquals("Ana Ekran ekranı bu ünitede bulunamadı", ekran(akt).mesajYazi);
    }

    @Test
    public void internetYokkenEnCokUcKezOnDakikaAraylaUyarir() throws Exception {
        Sunucu.baslat(new File("target/sunucu-veri"));
        Application a = onceKurulu();
        // Pairs the unit and pays for one day so the cloud OBD flags apply.
        String cihaz = BulutTest.esle();
        BulutTest.odendi(cihaz, System.currentTimeMillis() + 86_400_000L);
        OlcumActivity akt = Robolectric.buildActivity(OlcumActivity.class).setup().get();
        Robolectric.buildService(Nabiz.class, shadowOf(a).getNextStartedService()).create();
        Araba.koy(Arac.DEGERLER[0].id, 72f);   // araç açık
        // Switches the simulated network to the car network; the finally block restores full
        // internet.
        UniteAgi.arabaAgi(a);
        try {
            // OBD telefondayken uyarı yok; OBD alışkanlığında yalnız ekranda
            obd(a, cihaz, true, false);
            ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
            assertEquals("", Nabiz.uyari);
            obd(a, cihaz, false, true);
            ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
            assertFalse(Nabiz.uyari.isEmpty());
            assertEquals("", BulutTest.kutukSatiri("UYARI 1"));
            // ekranda, kütükte, bildirimde ve bip (ünitede Türkçe ses yok)
            obd(a, cihaz, false, false);
            // The full case waits for the first log line, then checks the screen text with ⚠,
            // notification 2 and exactly one tone.
            bekle(() -> !BulutTest.kutukSatiri("UYARI 1: Ağa bağlıyım ama internet yok").isEmpty());
            HaritaSayfaTest.Tuval t = new HaritaSayfaTest.Tuval(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888));
            ekran(akt).draw(t);
            assertTrue(t.yazilar.toString(), t.yazilar.contains("⚠ " + Nabiz.uyari));
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(Nabiz.uyari, shadowOf(shadowOf(nm).getNotification(2)).getContentText());
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
            // en çok 3 uyarı, aralarında 10 dk
            ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
            assertEquals("", BulutTest.kutukSatiri("UYARI 2"));
            ShadowLooper.idleMainLooper(22, TimeUnit.MINUTES);
            assertFalse(BulutTest.kutukSatiri("UYARI 3").isEmpty());
            assertEquals("", BulutTest.kutukSatiri("UYARI 4"));
        } finally { UniteAgi.ag(a, "tamam"); }
    }

    /** İnternet varken telefon OBD durumunu bildirir, ünite bulutun cevabından alır; sonra internet gider. */
    private static void obd(Application a, String cihaz, boolean aktif, boolean aliskanlik) throws Exception {
        // Internet is restored so the phone's report reaches the cloud and the unit. Polling waits
        // until Pro and both OBD flags match before internet is cut again.
        UniteAgi.ag(a, "tamam");
        BulutTest.telefon("obd", new JSONObject().put("cihaz", cihaz).put("aktif", aktif).put("aliskanlik", aliskanlik));
        bekle(() -> Bulut.proAcik() && Bulut.obdAktif() == aktif && Bulut.obdAliskanlik() == aliskanlik);
        UniteAgi.ag(a, "internetsiz");
    }
}
