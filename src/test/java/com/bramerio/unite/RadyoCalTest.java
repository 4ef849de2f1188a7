/*
 * Runs Radyo against the local Sunucu: a catalog and stream files are written under its radyo
 * folder, then the tests load the catalog, play a station and switch between a station's two
 * streams. Radyo reports back through static fields (yukleniyor, caliyor, hata, sarki, bayt). Each
 * wait therefore idles the main Looper between real sleeps until loading ends. The quality test
 * first pairs and pays a cloud account, and reads the player's current URI from Radyo's private
 * oyn field.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sunucu.Sunucu;

/** Radyo: katalog sunucudan yüklenir, istasyon çalar (READY), baytlar sayılır, şarkı adı gelir. */
@RunWith(RobolectricTestRunner.class)
public class RadyoCalTest {
    @Test
    public void katalogYuklenirIstasyonCalar() throws Exception {
        File r = new File(Sunucu.baslat(new File("target/sunucu-veri")), "radyo");
        new File(r, "yayin").mkdirs();
        // One region, one genre, one city and one station; the station URL path ends in
        // yayin/deneme.mp3, the file written below.
        Files.writeString(new File(r, "katalog.json").toPath(), "{\"bolgeler\":{\"34\":\"Marmara\"},"
                + "\"turler\":[[\"pop\",\"Pop\"]],\"iller\":[{\"lat\":41.0,\"lon\":29.0,\"b\":\"34\",\"ad\":\"İstanbul\"}],"
                + "\"ist\":[{\"id\":\"deneme\",\"ad\":\"Deneme FM\",\"b\":\"34\",\"t\":\"pop\",\"kb\":128,"
                + "\"u\":\"https://catalog.example/unite/radyo/yayin/deneme.mp3\"}]}");
        Files.write(new File(r, "yayin/deneme.mp3").toPath(), new byte[3000]);
        // The .sarki file beside the stream holds the title the test expects in Radyo.sarki.
        Files.writeString(new File(r, "yayin/deneme.mp3.sarki").toPath(), "Birinci Şarkı\n");

        Radyo.baslat(RuntimeEnvironment.getApplication());
        // tazele runs on its own thread and is joined, so the catalog is loaded before bul looks
        // the station up.
        Thread t = new Thread(() -> Radyo.tazele(true));
        t.start();
        t.join();
        assertEquals("Deneme FM", Radyo.bul("deneme").ad);

        Radyo.cal(Radyo.bul("deneme"));
        // At most 200 rounds of 50 ms, about 10 s; the loop exits once loading has ended and the
        // title has arrived.
        for (int i = 0; i < 200 && (Radyo.yukleniyor || !Radyo.sarki.equals("Birinci Şarkı")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(Radyo.caliyor);
        assertEquals("", Radyo.hata);
        assertEquals("Birinci Şarkı", Radyo.sarki);
        assertTrue(Radyo.bayt.get() > 8192);
        Radyo.durdur("test");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kaliteYuksekYayinaGecerAcilmazsaTasarrufluyaDuser() throws Exception {
        Sunucu.baslat(new File("target/sunucu-veri"));
        Kutuk.ac(RuntimeEnvironment.getApplication());
        Bulut.hazirla(RuntimeEnvironment.getApplication());
        BulutTest.odendi(BulutTest.esle(), System.currentTimeMillis() + 86_400_000L);
        BulutTest.tur(Bulut::esleTur, Bulut::proAcik);
        Radyo.baslat(RuntimeEnvironment.getApplication());
        // iki has both stream files and tek has only the saving stream. bozuk names a high stream
        // whose file is never written, because the name ends in yok.
        Radyo.Ist iki = ist("kalite", "kalite-yuksek"), tek = ist("kalite", null), bozuk = ist("kalite", "kalite-yok");
        cal(iki);
        assertEquals(iki.u, calinan());
        assertEquals("Yüksek kalite açık", Radyo.kaliteDegis());
        // Passing null only waits: kaliteDegis has restarted the current station, now playing uh.
        cal(null);
        assertEquals(iki.uh, calinan());
        assertEquals("Veri tasarrufu açık", Radyo.kaliteDegis());
        cal(null);
        assertEquals(iki.u, calinan());
        cal(tek);
        // Saving mode is on here, so kaliteDegis turns high quality back on and notes that tek has
        // no uh.
        assertEquals("Yüksek kalite açık · bu radyonun tek yayını var", Radyo.kaliteDegis());
        // yüksek yayın açılmaz: tasarruflu yayın çalar
        cal(bozuk);
        assertEquals(bozuk.u, calinan());
        assertTrue(Radyo.caliyor);
        assertEquals("", Radyo.hata);
        assertFalse(BulutTest.kutukSatiri("radyo: yüksek kalite açılmadı → tasarruflu yayın").isEmpty());
        // ikisi de açılmaz: tasarruflu yayına bir kez düşer, sonra durur ve hatayı söyler
        Radyo.Ist hic = ist("hic", "hic-yok");
        // ist always writes hic.mp3, so it is deleted here to leave neither of the station's files
        // on the server.
        new File(Sunucu.veri(), "radyo/yayin/hic.mp3").delete();
        cal(hic);
        assertFalse(Radyo.caliyor);
        assertEquals("Bu yayın şu an kapalı — başka bir radyo seç", Radyo.hata);
        Radyo.kaliteDegis();
        Radyo.durdur("test");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sunucudaki yayın dosyasıyla istasyon; yuksek verilmişse o adda (dosyası olmayabilir) yüksek yayını da var. */
    private static Radyo.Ist ist(String ad, String yuksek) throws Exception {
        File yayin = new File(Sunucu.veri(), "radyo/yayin/" + ad + ".mp3");
        yayin.getParentFile().mkdirs();
        Files.write(yayin.toPath(), new byte[32_000]);
        // A name ending in yok leaves the high stream file absent, while uh below still points at
        // it.
        if (yuksek != null && !yuksek.endsWith("yok"))
            Files.write(new File(yayin.getParentFile(), yuksek + ".mp3").toPath(), new byte[32_000]);
        Radyo.Ist s = new Radyo.Ist();
        // String concatenation turns a null yuksek into "null": ist("kalite", null) gets id
        // kalitenull, distinct from kalitekalite-yuksek and kalitekalite-yok.
        s.id = ad + yuksek; s.ad = "Kalite FM"; s.u = "https://catalog.example/unite/radyo/yayin/" + ad + ".mp3";
        if (yuksek != null) s.uh = "https://catalog.example/unite/radyo/yayin/" + yuksek + ".mp3";
        return s;
    }

    /** İstasyonu çalar (null: çalan yeniden başladı) ve yayın başlayana dek bekler. */
    private static void cal(Radyo.Ist s) throws Exception {
        if (s != null) Radyo.cal(s);
        // Idles once first so work posted by Radyo.cal runs. It then polls up to 200 × 50 ms while
        // loading and fails if loading has not ended by then.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && Radyo.yukleniyor; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(Radyo.yukleniyor);
    }

    /** Oynatıcıdaki yayının adresi. */
    private static String calinan() {
        // oyn is private and read by name, so renaming it in Radyo breaks calinan.
        ExoPlayer o = ReflectionHelpers.getStaticField(Radyo.class, "oyn");
        return o.getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
