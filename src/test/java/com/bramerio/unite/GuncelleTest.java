/*
 * Robolectric tests of Guncelle against the "guncelleme" folder of the local Sunucu. Setup writes
 * an APK and a properties file publishing version code 125 on the "genel" channel. tur() starts a
 * check and polls up to 30 s until durum begins with "hazır" or "✗". The tests cover a signed
 * package becoming ready, rejection of a tampered version file or a changed package with no APK
 * kept, the install-screen fallback served by GuncelleSaglayici, and the update prompt appearing
 * only while the vehicle is stopped. Guncelle.hazir is static and is cleared after each test.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import araba.Araba;
import sunucu.GuncelleSunucu;
import sunucu.Sunucu;

/** Güncelleme: "genel" kanalında vc 125 yayınlanmış; Guncelle.tur yerine geçen sunucuya bakar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class GuncelleTest {

    private Context c;
    private File apk;

    @Before public void hazirla() throws Exception {
        c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        // Sunucu.baslat returns its data folder, which becomes the parent of the update folder.
        File dir = new File(Sunucu.baslat(new File("target/sunucu-veri")), "guncelleme");
        dir.mkdirs();
        new File(dir, "surum-genel.json").delete();             // yeniden imzalansın
        apk = new File(dir, "unite-6.97.apk");
        Files.write(apk.toPath(), "paket içeriği 6.97".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "surum-genel.properties").toPath(),
                "vc=125\nsurum=6.97\napk=unite-6.97.apk\nnotlar=Yeni ekranlar\n".getBytes(StandardCharsets.UTF_8));
        Guncelle.hazir = false;
        Guncelle.yenidenBak();
    }

    @After public void bitir() { Guncelle.hazir = false; }   // sonraki testlerin ekranında güncelleme sorusu olmasın

    /** Turu başlatır, bakış bitene dek bekler. */
    private String tur() throws Exception {
        Guncelle.durum = "";
        Guncelle.tur(c);
        // 300 polls × 100 ms gives the check about 30 s to finish.
        for (int i = 0; i < 300 && !Guncelle.durum.startsWith("hazır") && !Guncelle.durum.startsWith("✗"); i++)
            Thread.sleep(100);
        return Guncelle.durum;
    }

    @Test public void imzaliPaketIndirilipHazirOlur() throws Exception {
        assertEquals("hazır 6.97", tur());
        assertTrue(Guncelle.hazir);
        // The recorded hash must equal the SHA-256 of the served APK, and the local copy must be
        // byte-identical.
        assertEquals(Guncelle.sha256(apk), Guncelle.apkSha);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(Guncelle.apkDosyasi().toPath()));
    }

    @Test public void kurcalanmisSurumDosyasiReddedilir() throws Exception {
        // yayinla writes the signed version file. Changing "notlar" afterwards breaks the
        // signature, so the check must fail and keep no APK under filesDir/guncelleme.
        File json = GuncelleSunucu.yayinla("genel");
        String j = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .put("notlar", "başka notlar").toString();
        Files.write(json.toPath(), j.getBytes(StandardCharsets.UTF_8));
        assertTrue(tur().contains("imzası tutmuyor"));
        assertFalse(Guncelle.hazir);
        assertFalse(new File(c.getFilesDir(), "guncelleme/unite-6.97.apk").exists());
    }

    @Test public void paketiDegisenIndirmeReddedilir() throws Exception {
        GuncelleSunucu.yayinla("genel");
        // The version file is published for the 6.97 contents, then the APK bytes change, so the
        // download no longer matches what was published.
        Files.write(apk.toPath(), "paket içeriği 6.98".getBytes(StandardCharsets.UTF_8));
        assertTrue(tur().contains("paket doğrulanamadı"));
        assertFalse(Guncelle.hazir);
        assertFalse(new File(c.getFilesDir(), "guncelleme/unite-6.97.apk").exists());
    }

    @Test public void sessizKurulumReddindeYukleEkraniDogrulanmisPaketiAlir() throws Exception {
        assertEquals("hazır 6.97", tur());
        Guncelle.kur(c);
        // The install runs on the guncelle-kur thread; waiting up to 20 s ensures its session
        // exists before it is marked failed.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("guncelle-kur")) t.join(20_000);
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        // The first installer session is marked as failed, and idling the main looper delivers
        // that failure before the started activity is read.
        shadowOf(pi).setSessionFails(pi.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        // GuncelleAlici Android'in Yükle ekranını sağlayıcının adresiyle açar
        Intent yukle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, yukle.getAction());
        // The content URI in the intent must stream exactly the verified APK bytes.
        try (InputStream in = c.getContentResolver().openInputStream(yukle.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        // başka adla istenen (doğrulanmamış) paket verilmez
        Files.write(new File(c.getFilesDir(), "guncelleme/baska.apk").toPath(), new byte[10]);
        try {
            c.getContentResolver().openInputStream(GuncelleSaglayici.adres(c, "baska.apk"));
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("paket değişmiş", e.getMessage());
        }
    }

    /** Hazır paket araç dururken sorulur, yürürken sorulmaz; "Sonra" bu duruşta gizler, araç yürüyüp durunca yine sorar. */
    @Test public void soruAracDururkenSorulur() throws Exception {
        assertEquals("hazır 6.97", tur());
        AnaEkran e = new AnaEkran(AnaEkranTest.onceKurulu(), new AnaEkranTest.Eylemler());
        e.layout(0, 0, 1920, 720);
        Arac.baglan(c);
        assertTrue(AnaEkran.guncelleSorusu());         // hız yok
        // The tap lands on the "Sonra" button, which hides the prompt for the current stop.
        AnaEkranTest.dokun(e, e, 1045, 390);           // Sonra
        assertFalse(AnaEkran.guncelleSorusu());
        // A speed of 30 hides the prompt while moving. Returning to 0 brings it back even though
        // "Sonra" was pressed before.
        hiz(30);
        assertFalse(AnaEkran.guncelleSorusu());
        hiz(0);
        assertTrue(AnaEkran.guncelleSorusu());
    }

    // The speed is written into Araba under the id of DEGERLER[5], and Arac.oku pulls it into
    // Arac.
    private static void hiz(float v) { Araba.koy(Arac.DEGERLER[5].id, v); Arac.oku(); }
}
