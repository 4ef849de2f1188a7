/*
 * Checks that Olcu67.tur writes a log line when the foreground app changes, using usage events
 * added to Robolectric's ShadowUsageStatsManager. Each check moves the clock and calls tur
 * repeatedly until the expected text appears in the Kutuk log.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Olcu67Test {

    /** Saati 6 sn ileri alıp turu çağırır, kütükte metin çıkana dek (en çok ~10 sn) yineler. */
    private static boolean turdaYazar(Context c, String metin) throws Exception {
        for (int i = 0; i < 50; i++) {
            // The clock moves 6 s before each call, so successive tur calls are spread apart in
            // time; the 200 ms real sleep gives the log write time before kutukSatiri searches.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            Olcu67.tur(c);
            Thread.sleep(200);
            if (!BulutTest.kutukSatiri(metin).isEmpty()) return true;
        }
        return false;
    }

    /** Süreç başı gibi: önceki testlerin Nabız turları Olcu67'nin son bakış anını bırakmış olabilir. */
    @Before public void sifirla() {
        ReflectionHelpers.setStaticField(Olcu67.class, "sonBak", 0L);
        ReflectionHelpers.setStaticField(Olcu67.class, "olayMs", 0L);
        ReflectionHelpers.setStaticField(Olcu67.class, "satir", 0);
        ReflectionHelpers.setStaticField(Olcu67.class, "sonOn", "");
    }

    @Test public void onPlanDegisinceKutugeYazar() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Kutuk.ac(c);
        ShadowUsageStatsManager kullanim = shadowOf(c.getSystemService(UsageStatsManager.class));
        long simdi = System.currentTimeMillis();
        // The event is dated 2 s before now and the next one 1 s before, so the later event is the
        // most recent foreground change.
        kullanim.addEvent("com.ornek.harita", simdi - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(turdaYazar(c, "→ com.ornek.harita"));

        kullanim.addEvent("com.ornek.muzik", simdi - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The second line names both the previous and the new foreground package, so tur must keep
        // the last app between calls.
        assertTrue(turdaYazar(c, "ölçü 67: ön plan com.ornek.harita → com.ornek.muzik"));
    }
}
