package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;

/** Harita: sunucudaki parça indirilir, doğrulanıp kurulur, konuma yol verir. */
@RunWith(RobolectricTestRunner.class)
public class HaritaIndirTest {
    @Test
    public void parcaIndirilipKurulur() throws Exception {
        File veri = Sunucu.baslat(new File("target/sunucu-veri"));
        // Sürüm 2, tek karo (41.00–41.02 N, 29.00–29.02 E), ortasında kuzey–güney bir yol.
        ByteBuffer karo = ByteBuffer.allocate(2 + 5 + 5 * 4 + 2 + 4);
        karo.putShort((short) 1).put((byte) 3).put((byte) 0).put((byte) 2).putShort((short) 5);
        for (int i = -2; i <= 2; i++) karo.putShort((short) (i * 4000)).putShort((short) 0);
        karo.putShort((short) 0).putInt(0);
        ByteBuffer b = ByteBuffer.allocate(33 + 12 + karo.capacity());
        b.put("EVBH".getBytes()).put((byte) 2).putInt(41_000_000).putInt(29_000_000)
                .putInt(20_000).putInt(20_000).putShort((short) 1).putShort((short) 1)
                .putInt(20240601).putInt(1);
        b.putInt(0).putInt(0).putInt(karo.capacity()).put(karo.array());
        new File(veri, "harita4").mkdirs();
        Files.write(new File(veri, "harita4/deneme-41-29.bin").toPath(), b.array());

        HaritaIndir.hazirla(RuntimeEnvironment.getApplication());
        // Nabız her saniye çağırır: ilk çağrı USB'ye bakabilir, sonraki sunucuyu yoklar.
        for (int i = 0; i < 300 && !HaritaIndir.durum.equals("1 harita (20240601)"); i++) {
            HaritaIndir.belki(0);
            Thread.sleep(50);
        }

        assertEquals("1 harita (20240601)", HaritaIndir.durum);
        assertNotNull(HaritaIndir.harita.konum(41.005, 29.010, 0f, 50f, 0L));
    }
}
