/*
 * Drives TeshisSayfa with touch events at two fixed screen points: one starts a discovery report,
 * and the other sends the report once it exists. Progress is read from the static Kesif.durum,
 * polled by bekle. The sent file is then looked up under the server's kesif folder by the report's
 * own name.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;

/** Teşhis sayfası: keşif raporu kütük klasörüne yazılır, gönderilince telemetri sunucusuna ulaşır. */
@RunWith(RobolectricTestRunner.class)
public class TeshisSayfaTest {

    private static void bekle(String durum) throws InterruptedException {
        // Up to 600 × 50 ms, about 30 s, before asserting, so a stuck state fails showing the
        // expected and actual values.
        for (int i = 0; i < 600 && !durum.equals(Kesif.durum); i++) Thread.sleep(50);
        assertEquals(durum, Kesif.durum);
    }

    @Test
    public void kesifYazilirVeGonderilir() throws Exception {
        File veri = Sunucu.baslat(new File("target/sunucu-veri"));
        Context c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        AnaEkran e = new AnaEkran(c, new AnaEkranTest.Eylemler());
        TeshisSayfa s = null;
        // Keeps the last page of type TeshisSayfa; s stays null if AnaEkran lists none.
        for (AnaEkran.Sayfa y : e.sayfalar) if (y instanceof TeshisSayfa) s = (TeshisSayfa) y;

        assertFalse(s.dokun(e, 700, 130, MotionEvent.ACTION_UP));   // rapor yokken gönder düğmesi yok
        assertTrue(s.dokun(e, 200, 130, MotionEvent.ACTION_UP));
        bekle("hazır");
        File[] rapor = Kutuk.klasor().listFiles((d, ad) -> ad.startsWith("EVB-KESIF-"));
        assertEquals(1, rapor.length);

        assertTrue(s.dokun(e, 700, 130, MotionEvent.ACTION_UP));
        bekle("gitti");
        assertTrue(new File(veri, "kesif/" + rapor[0].getName()).isFile());
    }
}
