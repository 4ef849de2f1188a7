/*
 * Recolors and re-fonts the UI for the PRO3 look; while pro3 is off, renk and yazi return their
 * input unchanged. yukle loads four Saira faces once, and tanit then maps each screen's own
 * Typeface objects to them, so tanit maps nothing if it runs before yukle. renk sends ARGB colors
 * through donustur with a cache. Boya sends every setColor through renk. kesik and cetvel draw the
 * corner-cut shape and the tick ruler.
 */
package com.bramerio.unite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * PRO3 görünümü: renkler Stil.renk(int), yazı tipleri Stil.yazi(Typeface)
 * üzerinden dönüştürülür. pro3 kapalıyken her şey olduğu gibi döner.
 */
final class Stil {

    static final int AMBER = -20480;
    static final int CIZGI = -13946565;
    static final int GRAFIT = -16250612;
    static final int INCE = -14736340;
    static final int KART = -15855338;
    static final int LIMON = -6035915;
    static final int METIN = -789258;
    static final int SOLUK = -6182474;

    static volatile boolean pro3;
    private static Typeface sDar, sKalin, sOrta, sNormal; // Saira yazı tipleri
    /**
     * The flag is set before loading, so a failed load is not retried.
     */
    private static boolean yuklendi;

    static synchronized void yukle(Context c) {
        if (yuklendi) return;
        yuklendi = true;
        try {
            sDar = Typeface.createFromAsset(c.getAssets(), "yazi/SairaCondensed-Bold.ttf");
            sKalin = Typeface.createFromAsset(c.getAssets(), "yazi/SairaSemiCondensed-Bold.ttf");
            sOrta = Typeface.createFromAsset(c.getAssets(), "yazi/SairaSemiCondensed-Medium.ttf");
            sNormal = Typeface.createFromAsset(c.getAssets(), "yazi/SairaSemiCondensed-Regular.ttf");
            Kutuk.yaz("pro3: Saira yazı tipleri yüklendi", false);
        } catch (Throwable t) {
            sDar = sKalin = sOrta = sNormal = null; // yüklenemezse sistem yazısı kalır
            Kutuk.yaz("pro3: yazı tipi YÜKLENEMEDİ — sistem yazısı · " + t, true);
        }
    }

    // Ekranların kendi yazı tiplerini Saira karşılıklarıyla eşler.
    static synchronized void tanit(Typeface dar, Typeface kalin, Typeface orta, Typeface normal) {
        // A pair is added only when both faces exist; if loading failed, nothing is mapped and
        // yazi returns the original face.
        if (dar != null && sDar != null) esYazi.put(dar, sDar);
        if (kalin != null && sKalin != null) esYazi.put(kalin, sKalin);
        if (orta != null && sOrta != null) esYazi.put(orta, sOrta);
        if (normal != null && sNormal != null) esYazi.put(normal, sNormal);
    }
    /**
     * Lookups use object identity, so only the exact Typeface instances passed to tanit are
     * swapped.
     */
    private static final IdentityHashMap<Typeface, Typeface> esYazi =
            new IdentityHashMap<>();

    /** Metin kutu çizim ve üstü karakter içeriyorsa özgün yazı tipi kalır. */
    static Typeface yazi(Typeface font, String s) {
        // The scan stops at the first character at or above U+2500 and keeps the original face;
        // null text skips the scan.
        if (!pro3 || font == null) return font;
        if (s != null) for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x2500) return font;
        }
        return yazi(font);
    }

    static Typeface yazi(Typeface font) {
        if (!pro3 || font == null) return font;
        Typeface e = esYazi.get(font);
        return e != null ? e : font;
    }

    // Dönüştürülmüş renklerin önbelleği.
    private static final HashMap<Integer, Integer> onbellek =
            new HashMap<>();

    /** Rengi PRO3 paletine çeviren boya. */
    static final class Boya extends Paint {
        Boya(int renk) { super(renk); }
        /**
         * Every color set on this paint, including by code that only sees a Paint, is converted
         * using the pro3 state at the time of the call.
         */
        @Override
        public void setColor(int renk) { super.setColor(Stil.renk(renk)); }
    }

    static int renk(int r) {
        if (!pro3) return r;
        Integer c = onbellek.get(r);
        if (c != null) return c;
        int d = donustur(r);
        if (onbellek.size() > 4096) onbellek.clear(); // sınırsız büyümesin
        onbellek.put(r, d);
        return d;
    }

    /**
     * p is the HSV value and s the saturation. Pure blue 0xFF0000FF has p=1, s=1 and hue 240,
     * which lands in the blue branch and becomes amber hsv(41, 1, 1). Near-white 0xFFF0F0F0 has
     * s=0 and p≈0.94, so it becomes 0xF3F4F6 with the alpha kept. Hues below 90 or above 345 are
     * returned unchanged.
     */
    static int donustur(int r) {
        int aa = r >>> 24;
        int kk = (r >> 16) & 0xFF, yy = (r >> 8) & 0xFF, mm = r & 0xFF;
        float p = Math.max(kk, Math.max(yy, mm)) / 255f;
        float e = Math.min(kk, Math.min(yy, mm)) / 255f;
        float s = p <= 0 ? 0 : (p - e) / p; // doygunluk
        float h = ton(kk, yy, mm);   // ton (derece)

        // Az doygun renkler: çok açıksa açık griye, değilse soğuk griye.
        if (s < 0.15f) {
            if (p > 0.85f) return aa << 24 | 0x00F3F4F6;
            return hsv(aa, 220f, Math.min(s, 0.08f), p);
        }
        boolean mavi = h >= 165 && h <= 255;
        boolean mor = h > 255 && h <= 345;
        if (mavi || mor) {
            if (p < 0.60f) return hsv(aa, 220f, Math.min(s, 0.14f), p);
            if (s < 0.42f) return hsv(aa, 220f, 0.08f, p);  // gri
            return hsv(aa, 41f, Math.max(0.90f, s), Math.max(0.92f, p)); // amber
        }
        if (h >= 90 && h < 165) // yeşiller limon tonuna
            return hsv(aa, 82f, Math.min(1f, s * 1.05f), p);
        return r;
    }

    private static float ton(int r, int g, int b) {
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // Gray returns hue 0; callers avoid relying on it because low saturation is handled first.
        if (mx == mn) return 0;
        float d = mx - mn, h;
        // For pure blue (0,0,255) the max is b, so h = 0/255 + 4 = 4, which times 60 gives 240°.
        // Negative results from the red case wrap by +360.
        if (mx == r) h = ((g - b) / d) % 6;
        else if (mx == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
        h *= 60;
        return h < 0 ? h + 360 : h;
    }

    /** HSV'den 0xAARRGGBB. */
    private static int hsv(int aa, float h, float s, float v) {
        // Standard HSV to RGB conversion for h in [0, 360). hsv(255, 41, 1, 1) gives c=1 and
        // x≈0.683, which falls in the h<60 sector and yields RGB 255,174,0.
        float c = v * s, x = c * (1 - Math.abs((h / 60f) % 2 - 1)), m = v - c;
        float rr, gg, bb;
        if (h < 60) { rr = c; gg = x; bb = 0; }
        else if (h < 120) { rr = x; gg = c; bb = 0; }
        else if (h < 180) { rr = 0; gg = c; bb = x; }
        else if (h < 240) { rr = 0; gg = x; bb = c; }
        else if (h < 300) { rr = x; gg = 0; bb = c; }
        else { rr = c; gg = 0; bb = x; }
        return aa << 24 | (Math.round((rr + m) * 255) << 16)
                | (Math.round((gg + m) * 255) << 8) | Math.round((bb + m) * 255);
    }

    /** Sol üst ve sağ alt köşeleri kesik dikdörtgen yolu. */
    static void kesik(Path p, RectF b, float yaricap) {
        // The cut is 0.7 of the radius, at least 6, but never more than 18 or a third of the
        // shorter side. A radius of 20 on a 100×30 rect gives min(14, 10) = 10, and the side cap
        // can push it below 6.
        float k = Math.min(Math.max(6f, yaricap * 0.7f),
                Math.min(18f, Math.min(b.width(), b.height()) / 3f));
        p.reset();
        p.moveTo(b.left + k, b.top);
        p.lineTo(b.right, b.top);
        p.lineTo(b.right, b.bottom - k);
        p.lineTo(b.right - k, b.bottom);
        p.lineTo(b.left, b.bottom);
        p.lineTo(b.left, b.top + k);
        p.close();
    }

    /** x üzerinde, ust ile alt arasında 40 px aralıklı amber çentikler çizer. */
    static void cetvel(Canvas c, Paint p, float x, float ust, float alt) {
        // Style and color stay changed after the call; only the alpha is restored. setColor resets
        // the alpha, so the alpha is set to 200 after it.
        p.setStyle(Paint.Style.FILL);
        p.setColor(AMBER);
        int a = p.getAlpha();
        p.setAlpha(200);
        // Each tick is 8×2 px centered on x. With ust=0 and alt=100, ticks are drawn at y=20 and
        // y=60.
        for (float y = ust + 20f; y < alt; y += 40f)
            c.drawRect(x - 4f, y - 1f, x + 4f, y + 1f, p);
        p.setAlpha(a);
    }
}
