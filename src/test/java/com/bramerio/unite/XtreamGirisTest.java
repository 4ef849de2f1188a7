package com.bramerio.unite;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;
import sunucu.XtreamSunucu;

/** TV: Xtream hesabına girilir, canlı kategoriler sunucudan gelir. */
@RunWith(RobolectricTestRunner.class)
public class XtreamGirisTest {
    @Test
    public void girisKategorileriDoldurur() throws Exception {
        File tv = new File(Sunucu.baslat(new File("target/sunucu-veri")), "tv");
        tv.mkdirs();
        Files.writeString(new File(tv, "hesaplar.txt").toPath(), "ali\t1234\t0\t2\tts\n");
        Files.writeString(new File(tv, "kanallar.txt").toPath(),
                "live\tHaber\tKanal A\ta.ts\nmovie\tFilm\tF\tf.mp4\nlive\tSpor\tKanal B\tb.ts\n");

        TvKaynak k = new TvKaynak(RuntimeEnvironment.getApplication());
        String yorum = k.girisYap(XtreamSunucu.adres().substring(7), "ali", "1234");

        assertEquals("hesap açık · bitiş süresiz · aynı anda en çok 2 bağlantı · yayın ts", yorum);
        List<String[]> kat = k.kategoriler(TvKaynak.CANLI);
        assertEquals(2, kat.size());
        assertEquals("Haber", kat.get(0)[1]);
        assertEquals("Spor", kat.get(1)[1]);
    }
}
