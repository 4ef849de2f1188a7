/*
 * Robolectric tests of the vehicle page, drawn with native graphics on a 1920×720 landscape
 * screen. They check that colour profile names resolve to a chosen colour, that tapping a swatch
 * repaints only pixels inside the body area, and how recording behaves. On the plain Robolectric
 * surface, recording fails at the first frame. With the Kodlayici shadow, it writes raw frames to
 * a file. aracSayfasi builds the screen and opens the page through the menu, and ciz renders the
 * whole view to a bitmap. Kayit and AracRenk keep static state across calls, so each test sets up
 * what it later reads.
 */
package com.bramerio.unite;

import static com.bramerio.unite.AnaEkranTest.dokun;
import static com.bramerio.unite.AnaEkranTest.onceKurulu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import araba.Araba;
import kodlayici.Kodlayici;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class AracSayfaTest {

    /** Tam ölçekli ekran, menüden açılmış araç sayfası. */
    static AnaEkran aracSayfasi(Application a) {
        // The view is laid out at full screen size before the page is opened, so touch points and
        // pixel coordinates use the same 1920×720 space as the bitmap that ciz draws.
        AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
        e.layout(0, 0, 1920, 720);
        AnaEkran.Sayfa s = null;
        // The last page that is an AracSayfa wins, and assertNotNull fails the test if there is
        // none.
        for (AnaEkran.Sayfa x : e.sayfalar) if (x instanceof AracSayfa) s = x;
        assertNotNull(s);
        AnaEkranTest.menuden(e, s.ad());
        return e;
    }

    static Bitmap ciz(AnaEkran e) {
        // ARGB_8888 keeps full 8-bit channels, so Color.red and Color.blue on getPixel give
        // comparable values.
        Bitmap b = Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888);
        e.draw(new Canvas(b));
        return b;
    }

    @Test
    public void buyukHarfliProfilRengiSecilir() {
        AracRenk.hazirla(onceKurulu());
        // An English profile name and a Turkish one must both resolve to the Turkish colour name
        // that ad() reports.
        AracRenk.profil("WHITE");
        assertEquals("Beyaz", AracRenk.ad());
        AracRenk.profil("SIYAH");
        assertEquals("Siyah", AracRenk.ad());
    }

    @Test
    public void renkSecmekGovdeyiBoyar() {
        Application a = onceKurulu();
        AracRenk.hazirla(a);
        AnaEkran e = aracSayfasi(a);
        // arac_00: gövde maskesinin içi (240,150) ve dışı ama fotoğrafta (240,80); RESIM'de 920/480 ölçek
        int gx = 520, gy = 388, dy = 253;
        Bitmap once = ciz(e);
        // Before any pick, the body pixel is red-dominant. After swatch 4 is tapped it must turn
        // blue-dominant, while the pixel at (gx, dy), outside the body mask, stays exactly equal.
        assertTrue(Color.red(once.getPixel(gx, gy)) > Color.blue(once.getPixel(gx, gy)));
        dokun(e, e, AracSayfa.ornek(4).centerX(), AracSayfa.ornek(4).centerY());   // Mavi
        Bitmap sonra = ciz(e);
        assertEquals("Mavi", AracRenk.ad());
        assertTrue(Color.blue(sonra.getPixel(gx, gy)) > Color.red(sonra.getPixel(gx, gy)));
        assertEquals(once.getPixel(gx, dy), sonra.getPixel(gx, dy));
    }

    @Test
    public void kayitEkranCizilirkenParcaAcar() {
        Application a = onceKurulu();
        AnaEkran e = aracSayfasi(a);
        File klasor = new File(a.getExternalFilesDir(null), "kayit");
        ShadowStatFs.registerStats(klasor, 1 << 20, 1 << 20, 1 << 20);     // 4 GB boş
        dokun(e, e, AracSayfa.KAYIT.centerX(), AracSayfa.KAYIT.centerY());
        // Tapping KAYIT opens the recording at once, with part counter 1 and a location text built
        // from the app's external files folder plus "kayit".
        assertTrue(Kayit.acik);
        assertEquals("ünite belleği · " + klasor.getPath(), Kayit.yer);
        assertEquals(1, Kayit.parca);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));     // son kare zamanı önceki testten kalır
        ciz(e);   // kayıt karesi: Robolectric'in kayıt yüzeyi tuval vermez; hata metni dur()'un özetiyle silinmez
        // The failed first frame closes the recording, and durum keeps the canvas error instead of
        // a stop summary.
        assertFalse(Kayit.acik);
        assertTrue(Kayit.durum, Kayit.durum.startsWith("kayıt tuvali alınamadı: "));
    }

    @Test
    @Config(shadows = Kodlayici.class)
    public void kayitCizilenKareleriParcayaYazar() throws Exception {
        Application a = onceKurulu();
        AnaEkran e = aracSayfasi(a);
        File klasor = new File(a.getExternalFilesDir(null), "kayit");
        ShadowStatFs.registerStats(klasor, 1 << 20, 1 << 20, 1 << 20);
        dokun(e, e, AracSayfa.KAYIT.centerX(), AracSayfa.KAYIT.centerY());
        Bitmap ekran = null;
        // Two draws one second apart give two frames, which matches the two-frame file length
        // asserted below.
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            ekran = ciz(e);
        }
        dokun(e, e, AracSayfa.KAYIT.centerX(), AracSayfa.KAYIT.centerY());     // durdur
        assertEquals("1 parça kaydedildi (ünite belleği)", Kayit.durum);
        // Only the first file in the folder is read, because this recording produced a single
        // part.
        byte[] d = Files.readAllBytes(klasor.listFiles()[0].toPath());
        // One frame is GEN×YUK pixels at 4 bytes each. Skipping kare lands on the second frame.
        // There, (220×GEN+340)×4 addresses x=340, y=220, which is the screen point (510,330)
        // scaled by 2/3. ByteBuffer.getInt reads big-endian, so the frame bytes must be in ARGB
        // order to equal getPixel.
        int kare = Kayit.GEN * Kayit.YUK * 4;
        assertEquals(2 * kare, d.length);
        // son kare ekranın 2/3 ölçeği: aracın fotoğrafındaki piksel
        assertEquals(ekran.getPixel(510, 330), ByteBuffer.wrap(d, kare + (220 * Kayit.GEN + 340) * 4, 4).getInt());
    }
}
