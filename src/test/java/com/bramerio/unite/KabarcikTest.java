/*
 * Checks that OlcumActivity's floating overlay window exists only while the activity is in the
 * background, by counting overlay-type views in Robolectric's shadow window manager after setup,
 * pause and resume.
 */
package com.bramerio.unite;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class KabarcikTest {

    /** Pencere yöneticisinde duran başka-uygulamaların-üstü penceresi sayısı. */
    private static int kabarcik() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int n = 0;
        // The shadow window manager keeps every view added through the window manager, so
        // filtering on the layout params type counts only TYPE_APPLICATION_OVERLAY windows and
        // ignores all others.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) n++;
        return n;
    }

    @Test public void ekranArkayaGidinceGorunurOneGelinceGizlenir() {
        // The draw-over-other-apps permission is granted through the shadow settings before the
        // activity is built and driven through its lifecycle.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<OlcumActivity> ekran = Robolectric.buildActivity(OlcumActivity.class).setup();
        assertEquals(0, kabarcik());
        ekran.pause();
        assertEquals(1, kabarcik());
        ekran.resume();
        assertEquals(0, kabarcik());
    }
}
