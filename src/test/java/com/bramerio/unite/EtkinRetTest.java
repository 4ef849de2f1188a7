/*
 * Starts the local Sunucu, prepares Etkin and submits a six-digit code, then polls up to 300×50 ms
 * while yolda is set. The server's refusal text must end up in Etkin.durum, and activation must
 * still be required. "etkin" in the "nabiz" preferences must read 0, not the default -1, so the
 * refused state was written.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;

/** Etkinleştirme: lisans sunucusu altı haneli kodu reddeder, ünite etkinleşmez. */
@RunWith(RobolectricTestRunner.class)
public class EtkinRetTest {
    @Test
    public void kodSunucununMetniyleReddedilir() throws Exception {
        Sunucu.baslat(new File("target/sunucu-veri"));
        Context c = RuntimeEnvironment.getApplication();
        Etkin.hazirla(c);
        assertTrue(Etkin.gerekli);

        Etkin.dogrula("123456");
        // The check goes to the server on another thread; yolda stays true until its answer has
        // been handled.
        for (int i = 0; i < 300 && Etkin.yolda; i++) Thread.sleep(50);

        assertEquals("Bu kod geçerli değil ya da başka bir ünitede kullanılmış", Etkin.durum);
        assertTrue(Etkin.gerekli);
        assertEquals(0, c.getSharedPreferences("nabiz", Context.MODE_PRIVATE).getInt("etkin", -1));
    }
}
