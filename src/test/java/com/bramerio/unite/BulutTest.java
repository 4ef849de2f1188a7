/*
 * Robolectric tests of Bulut against a local Sunucu whose state lives under target/sunucu-veri.
 * They cover pairing by code, Pro depending on a paid-until field, a route and TV link pushed from
 * the phone, journey-log merging, log upload, and network diagnosis after repeated failures.
 * telefon() plays the phone by POSTing JSON to the server. tur() drives the unit by advancing the
 * main looper 31 minutes, running one Bulut step and sleeping, until a condition holds or 300
 * rounds pass. kur() clears static state and joins leftover worker threads before each test.
 * esle() and tur() are also used from HaritaSayfaTest.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ag.UniteAgi;
import sunucu.BulutSunucu;
import sunucu.Sunucu;

/** Bulut, bulut.example'ın yerine geçen sunucuyla: eşleme, Pro, canlı gönderim, defter, kütük. */
@RunWith(RobolectricTestRunner.class)
public class BulutTest {

    private Context c;

    @Before
    public void kur() {
        Sunucu.baslat(new File("target/sunucu-veri"));
        c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        Rota.aktif = null;
        Bulut.esleEkrani = false;
        // Threads are joined before hazirla, so a request still running from the previous test
        // cannot write into the state prepared here.
        islerBitsin();
        Bulut.hazirla(c);
    }

    @Test
    public void eslemeJetonVeHesapDurumuylaBiter() throws Exception {
        esle();
        // The token is kept in the "nabiz" preferences; the empty default means a missing token
        // fails the check.
        assertFalse(c.getSharedPreferences("nabiz", 0).getString("bulutJeton", "").isEmpty());
        assertEquals("", Bulut.esleKod);
        // telefonun bağlarken verdiği profil üniteye geldi
        assertEquals(AracSurum.COMFORT, AracSurum.surum);
    }

    @Test
    public void proYalnizcaOdenmisBirimdeAcik() throws Exception {
        String cihaz = esle();
        assertFalse(Bulut.proAcik());
        // A freshly paired unit is not Pro. A proBitisMs one day ahead (86,400,000 ms) is written
        // into the server's account, and esleTur rounds run until proAcik reports it.
        odendi(cihaz, System.currentTimeMillis() + 86_400_000L);
        tur(Bulut::esleTur, Bulut::proAcik);
        assertTrue(Bulut.proAcik());
    }

    @Test
    public void canliGonderimRotaVeTvKaynaginiGetirir() throws Exception {
        String cihaz = esle();
        // The route's third point has longitude 29.00123°, and the unit stores it as 2900123×10 =
        // 29,001,230, one millionth of a degree per unit. The first manoeuvre, a right turn at
        // point 1, is what metin(0) renders as "Sağa dönün".
        telefon("rota", new JSONObject().put("cihaz", cihaz).put("hedef", "Ev")
                .put("noktalar", new JSONArray("[[41.0,29.0],[41.001,29.0],[41.002,29.00123]]"))
                .put("manevra", new JSONArray("[{\"i\":1,\"tip\":\"turn\",\"yon\":\"right\"},{\"i\":2,\"tip\":\"arrive\",\"yon\":\"\"}]"))
                .put("varisSoc", 40));
        telefon("tv", new JSONObject().put("cihaz", cihaz).put("link", "http://tv.example/liste.m3u").put("ad", "Liste"));
        // belki runs with no location until both the route and the TV link from the two phone
        // requests have arrived.
        tur(() -> Bulut.belki(null), () -> Rota.aktif != null && "http://tv.example/liste.m3u".equals(Tv.uzakLink));
        Rota r = Rota.aktif;
        assertEquals("Ev", r.hedef);
        assertEquals(2900123 * 10, r.lo[2]);
        assertEquals("Sağa dönün", r.metin(0));
        assertEquals(Integer.valueOf(40), Rota.varisSoc);
        assertEquals("Liste", Tv.uzakAd);
    }

    @Test
    public void defterGiderVeBirlesmisGeriGelir() throws Exception {
        esle();
        File f = new File(Kutuk.klasor(), Yolculuk.YOL_DOSYA);
        f.getParentFile().mkdirs();
        // Two journeys, as JSON lines, are synced up first; the summary then reports the journey
        // log as done.
        Files.write(f.toPath(), "{\"t\":1000,\"km\":1}\n{\"t\":2000,\"km\":2}\n".getBytes(StandardCharsets.UTF_8));
        tur(Bulut::defter, () -> Bulut.ozet().contains("✓ defter"));
        // ünitede yalnız yeni bir yolculuk kaldı: eskiler buluttan döner
        Files.write(f.toPath(), "{\"t\":3000,\"km\":3}\n".getBytes(StandardCharsets.UTF_8));
        // After the next sync, the local file holds three lines: the single local one plus the two
        // that came back from the cloud.
        tur(Bulut::defter, () -> Yolculuk.satirlar(Yolculuk.YOL_DOSYA).size() == 3);
        // yenisi de bulutta
        f.delete();
        // With the local file deleted, a sync restores all three, and the t=3000 journey comes
        // back as the third line.
        tur(Bulut::defter, () -> Yolculuk.satirlar(Yolculuk.YOL_DOSYA).size() == 3);
        assertEquals("{\"t\":3000,\"km\":3}", Yolculuk.satirlar(Yolculuk.YOL_DOSYA).get(2));
    }

    @Test
    public void kutukSatirlariBulutaCikar() throws Exception {
        Kutuk.yaz("bulut deneme satırı", false);
        // kutukSimdi asks for an immediate upload; the test later expects Bulut to clear it once
        // the upload is done.
        Bulut.kutukSimdi = true;
        // The server files uploaded logs under a folder named after the first 16 characters of the
        // device id.
        File kl = new File(Sunucu.veri(), "bulut-kutuk/" + Etkin.cihaz(c).substring(0, 16));
        tur(Bulut::kutuk, () -> {
            File[] l = kl.listFiles();
            try {
                // Any read error counts as "not yet", so tur keeps retrying instead of failing
                // early.
                return l != null && l.length > 0
                        && new String(Files.readAllBytes(l[0].toPath()), StandardCharsets.UTF_8).contains("bulut deneme satırı");
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(Bulut.kutukSimdi);
    }

    /** Aracın ağındaki (tbox0) deneme satırı. */
    private static final String AG_DENEMESI = "ağ teşhis tbox0 deneme:";

    @Test
    public void bozukSunucuOzetteCarpiBirakirUcDususteAgTeshisEder() throws Exception {
        UniteAgi.arabaAgi(c);
        tur(Bulut::esleTur, () -> Bulut.ozet().contains("✓"));
        File durum = new File(Sunucu.veri(), "bulut.json");
        byte[] saglam;
        // The write happens under the server's lock so the server never reads a half-written file.
        // The original bytes are kept for restoring.
        synchronized (BulutSunucu.KILIT) {
            saglam = Files.readAllBytes(durum.toPath());
            Files.write(durum.toPath(), "{bozuk".getBytes(StandardCharsets.UTF_8));
        }
        try {
            // Rounds run until the summary shows a failure mark. Then they continue until the
            // failures have produced a diagnosis line in the log.
            tur(Bulut::esleTur, () -> Bulut.ozet().contains("✗"));
            // üç düşüşte ağ teşhisi: aracın ağındaki denemeler ağın sonucunu verir (ana makinenin hatasını değil)
            tur(Bulut::esleTur, () -> !kutukSatiri(AG_DENEMESI).isEmpty());
        } finally {
            // The finally block restores the valid state even if a round fails, so later tests
            // start from a readable server file.
            synchronized (BulutSunucu.KILIT) { Files.write(durum.toPath(), saglam); }
        }
        String d = kutukSatiri(AG_DENEMESI);
        assertTrue(d, d.contains("ad-bulut=[127.0.0.1]") && d.contains("ad-google=✗UnknownHostException")
                && d.contains("https-bulut=HTTP ") && d.contains("g204=HTTP 204") && !d.contains("Error"));
    }

    /** Kütükte parçayı içeren ilk satır; yoksa (ya da okunamadıysa) boş. */
    static String kutukSatiri(String parca) {
        // Only files with Kutuk's prefix are searched. listFiles returns null when the folder is
        // missing, which falls through to "".
        File[] dosyalar = Kutuk.klasor().listFiles((k, ad) -> ad.startsWith(Kutuk.ON_EK));
        try {
            if (dosyalar != null) for (File f : dosyalar)
                for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                    if (s.contains(parca)) return s;
        } catch (java.io.IOException e) { /* okunamadıysa yok sayılır */ }
        return "";
    }

    // ---- yardımcılar ----

    /** Ekran açıkken eşler: kod gelir, telefon bağlar ve profili verir, jeton gelir. */
    /** Önceki testten kalan bulut ve yolcu istekleri biter; sonuçları sonraki testin durumuna yazılmaz. */
    static void islerBitsin() {
        // Every live thread named bulut-… or yolcu-… is joined for up to 20 s. An interrupt
        // restores the flag instead of propagating.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("bulut-") || t.getName().startsWith("yolcu-"))
                try { t.join(20_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Yalnız test: ünitenin bulut hesabı bitisMs'ye dek ödenmiş. */
    static void odendi(String cihaz, long bitisMs) throws Exception { hesabaYaz(cihaz, "proBitisMs", bitisMs); }

    /** Yalnız test: bulut yerine geçeninin durum dosyasında ünitenin hesabına bir alan yazar. */
    static void hesabaYaz(String cihaz, String alan, Object deger) throws Exception {
        // The read-modify-write runs under KILIT so it cannot interleave with the server.
        // getJSONObject throws if the unit has no account under "birim".
        synchronized (BulutSunucu.KILIT) {
            File f = new File(Sunucu.veri(), "bulut.json");
            JSONObject d = new JSONObject(Files.readString(f.toPath()));
            d.getJSONObject("birim").getJSONObject(cihaz).put(alan, deger);
            Files.writeString(f.toPath(), d.toString());
        }
    }

    static String esle() throws Exception {
        // esleEkrani makes esleTur request a pairing code. The phone then sends that code to get
        // the device id, and sends the mg4-comfort profile. Rounds continue until the code is
        // cleared and the profile is applied.
        Bulut.esleEkrani = true;
        tur(Bulut::esleTur, () -> !Bulut.esleKod.isEmpty());
        String cihaz = telefon("esle", new JSONObject().put("kod", Bulut.esleKod)).getString("cihaz");
        telefon("profil", new JSONObject().put("cihaz", cihaz).put("arac", "mg4-comfort").put("renk", "Beyaz"));
        tur(Bulut::esleTur, () -> Bulut.esleKod.isEmpty() && AracSurum.COMFORT.equals(AracSurum.surum));
        Bulut.esleEkrani = false;
        return cihaz;
    }

    /** İşi, saati ilerleterek, koşul tutana dek yeniden çağırır. */
    static void tur(Runnable is, BooleanSupplier kosul) throws Exception {
        // Up to 300 rounds. Each round moves Robolectric's main looper clock 31 minutes forward,
        // runs the step, then sleeps 30 ms so background request threads can progress.
        for (int i = 0; i < 300 && !kosul.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
            is.run();
            Thread.sleep(30);
        }
        // A last idle runs any main-thread work posted by the final step before the condition is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kosul.getAsBoolean());
    }

    private static void bekle(BooleanSupplier kosul) throws Exception {
        for (int i = 0; i < 300 && !kosul.getAsBoolean(); i++) Thread.sleep(30);
        assertTrue(kosul.getAsBoolean());
    }

    /** Telefon uygulamasının isteği. */
    static JSONObject telefon(String is, JSONObject g) throws Exception {
        // The operation name goes in the "is" query parameter and the JSON goes in the POST body.
        // Any status other than 200 fails, and the response body is parsed as JSON.
        HttpURLConnection h = (HttpURLConnection) new URL("https://bulut.example/telefon?is=" + is).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) {
            o.write(g.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, h.getResponseCode());
        return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
