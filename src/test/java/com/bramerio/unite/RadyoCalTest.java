package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;

/** Radyo: katalog sunucudan yüklenir, istasyon çalar (READY), baytlar sayılır, şarkı adı gelir. */
@RunWith(RobolectricTestRunner.class)
public class RadyoCalTest {
    @Test
    public void katalogYuklenirIstasyonCalar() throws Exception {
        File r = new File(Sunucu.baslat(new File("target/sunucu-veri")), "radyo");
        new File(r, "yayin").mkdirs();
        Files.writeString(new File(r, "katalog.json").toPath(), "{\"bolgeler\":{\"34\":\"Marmara\"},"
                + "\"turler\":[[\"pop\",\"Pop\"]],\"iller\":[{\"lat\":41.0,\"lon\":29.0,\"b\":\"34\",\"ad\":\"İstanbul\"}],"
                + "\"ist\":[{\"id\":\"deneme\",\"ad\":\"Deneme FM\",\"b\":\"34\",\"t\":\"pop\",\"kb\":128,"
                + "\"u\":\"https://catalog.example/unite/radyo/yayin/deneme.mp3\"}]}");
        Files.write(new File(r, "yayin/deneme.mp3").toPath(), new byte[3000]);
        Files.writeString(new File(r, "yayin/deneme.mp3.sarki").toPath(), "Birinci Şarkı\n");

        Radyo.baslat(RuntimeEnvironment.getApplication());
        Thread t = new Thread(() -> Radyo.tazele(true));
        t.start();
        t.join();
        assertEquals("Deneme FM", Radyo.bul("deneme").ad);

        Radyo.cal(Radyo.bul("deneme"));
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
}
