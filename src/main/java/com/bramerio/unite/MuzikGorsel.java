/*
 * Draws music-reactive graphics on an Android Canvas: a pill-shaped track band with the current
 * title, a pill equalizer, and one of seven full scenes picked by index. The shared timing helpers
 * (tempo, faz, darbe, vurusSayi, enerji) build a beat phase and a pulse from the Ritim fields when
 * olcuyor is set, and from a fixed tempo otherwise. seviye turns the bands into 24 smoothed levels
 * with falling peaks that every drawer reads. darbe and seviye cache their result per frame time
 * and carry smoothing state between frames, so each frame should use one el value that grows from
 * frame to frame. The Paint objects p and tp, the RectF r and the two Paths are reused by every
 * drawer, so each drawer sets its own style, shader and colour before it draws.
 */
package com.bramerio.unite;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Arrays;

/**
 * Müzik sekmesi için ses-tepkili görseller: parça bandı, ekolayzır ve yedi sahne.
 * Ritim ölçülebiliyorsa {@link Ritim} bantlarını, ölçülemiyorsa sabit tempolu
 * yapay seviyeleri kullanır.
 */
final class MuzikGorsel {
    /**
     * Base colours as opaque ARGB ints. The scenes pass them through ton so that their hue follows
     * tonKaydi.
     */
    private static final int BEYAZ = 0xfff2f6fb;
    private static final int CAM = 0xff22d3ee;
    private static final int MOR = 0xffa855f7;
    private static final int PEMBE = 0xffec4899;
    private static final int SOLUK = 0xff9aa8c0;

    /**
     * Scene names. Their count is the modulus sahne0 uses, and their order matches switch cases 0
     * to 6; a name added here with no matching case goes to the default branch, dagDalga.
     */
    static final String[] STIL = {
            "Halka", "Neon", "Dansçılar", "Kıvılcım", "Kule 3B", "Tünel", "Dağ Dalgası"
    };

    /**
     * SUTUN is the number of columns in each history row and in each tunnel ring snapshot. SATIR
     * is the number of history rows, the row count in kule and the bar count in ekolayzir.
     */
    private static final int SUTUN = 16;
    private static final int SATIR = 20;
    /**
     * Used as the tempo whenever rhythm is not measured or the measured tempo is 40 or below.
     */
    private static final float SABIT_TEMPO = 112f;

    // Dansçının dinlenme duruşu: kalça, gövde/baş eğimi, kol açıları, ayak konumları, sıçrama.
    private static final float[] DUR = {0.00f, 0.15f, 0.00f, 0.00f,
            12.00f, 8.00f, 12.00f, 8.00f, 0.07f, 0.00f, 0.07f, 0.00f, 0.00f};
    /**
     * Five moves, each made of four key poses with 13 values in the same layout as DUR. Values 4
     * to 7 are arm angles in degrees. Index 12 is a hop height, and figur reads it only from the
     * start pose of a step. poz picks the move through SIRA and the pose through step % 4.
     */
    private static final float[][][] HAREKET = {
            {{0.00f, 0.85f, 4.00f, 6.00f, 40.00f, 95.00f, 168.00f, 8.00f, 0.09f,
                    0.00f, 0.09f, 0.00f, 0.00f}, {0.00f, 0.25f, 0.00f, 0.00f, 35.00f,
                    100.00f, 120.00f, 75.00f, 0.09f, 0.00f, 0.09f, 0.00f, 0.00f},
                    {0.00f, 0.85f, -4.00f, -6.00f, 168.00f, 8.00f, 40.00f,
                            95.00f, 0.09f, 0.00f, 0.09f, 0.00f, 0.00f},
                    {0.00f, 0.25f, 0.00f, 0.00f, 120.00f, 75.00f, 35.00f,
                            100.00f, 0.09f, 0.00f, 0.09f, 0.00f, 0.00f}},
            {{-0.05f, 0.65f, -6.00f, -8.00f, 70.00f, 85.00f, 70.00f, 85.00f,
                    0.15f, 0.00f, 0.02f, 0.05f, 0.00f}, {0.00f, 0.20f, 0.00f,
                    0.00f, 30.00f, 110.00f, 30.00f, 110.00f, 0.08f, 0.00f,
                    0.08f, 0.00f, 0.00f}, {0.05f, 0.65f, 6.00f, 8.00f, 70.00f,
                    85.00f, 70.00f, 85.00f, 0.02f, 0.05f, 0.15f, 0.00f, 0.00f},
                    {0.00f, 0.20f, 0.00f, 0.00f, 30.00f, 110.00f, 30.00f,
                            110.00f, 0.08f, 0.00f, 0.08f, 0.00f, 0.00f}},
            {{0.04f, 0.40f, -7.00f, -10.00f, 35.00f, -110.00f, 160.00f, 0.00f,
                    0.07f, 0.00f, 0.12f, 0.00f, 0.00f}, {-0.02f, 0.55f, 4.00f,
                    6.00f, 35.00f, -110.00f, 30.00f, 0.00f, 0.07f, 0.00f, 0.12f,
                    0.00f, 0.00f}, {0.04f, 0.40f, -7.00f, -10.00f, 35.00f,
                    -110.00f, 160.00f, 0.00f, 0.07f, 0.00f, 0.12f, 0.00f, 0.00f},
                    {0.00f, 0.30f, 3.00f, 0.00f, 35.00f, -110.00f, 95.00f, 0.00f,
                            0.07f, 0.00f, 0.08f, 0.03f, 0.00f}},
            {{0.035f, 0.35f, 6.00f, 8.00f, 95.00f, -35.00f, 90.00f, 35.00f,
                    0.10f, 0.00f, 0.10f, 0.00f, 0.00f}, {-0.035f, 0.35f,
                    -6.00f, -8.00f, 90.00f, 35.00f, 95.00f, -35.00f, 0.10f,
                    0.00f, 0.10f, 0.00f, 0.00f}, {0.035f, 0.35f, 6.00f, 8.00f,
                    95.00f, -35.00f, 90.00f, 35.00f, 0.10f, 0.00f, 0.10f, 0.00f,
                    0.00f}, {-0.035f, 0.35f, -6.00f, -8.00f, 90.00f, 35.00f,
                    95.00f, -35.00f, 0.10f, 0.00f, 0.10f, 0.00f, 0.00f}},
            {{0.00f, 0.90f, 0.00f, 0.00f, 30.00f, 50.00f, 30.00f, 50.00f,
                    0.08f, 0.00f, 0.08f, 0.00f, 0.13f}, {0.00f, 0.50f, 0.00f,
                    -4.00f, 165.00f, 15.00f, 165.00f, 15.00f, 0.07f, 0.00f,
                    0.07f, 0.00f, 0.00f}, {0.00f, 0.90f, 0.00f, 0.00f, 100.00f,
                    70.00f, 100.00f, 70.00f, 0.10f, 0.00f, 0.10f, 0.00f, 0.10f},
                    {0.00f, 0.30f, 0.00f, 0.00f, 165.00f, 15.00f, 165.00f,
                            15.00f, 0.08f, 0.00f, 0.08f, 0.00f, 0.00f}}};
    /**
     * One row per dancer layout (duzen 0 to 2). Each row gives the move for each of the four
     * 8-step phrases in a 32-step cycle; poz swaps move 4 for move 3 when energy is low.
     */
    private static final int[][] SIRA = {{0, 1, 3, 4}, {2, 0, 4, 1}, {1, 3, 0, 2}};

    /**
     * p draws shapes and tp draws text. Both are created through Stil.Boya with anti-aliasing and
     * shared by every method, so state left by one drawer carries into the next.
     */
    private final Paint p = new Stil.Boya(Paint.ANTI_ALIAS_FLAG);
    private final Paint tp = new Stil.Boya(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused across calls. Inside halka a local float r hides this field, while
     * the colour helper r(int) can still be called there.
     */
    private final RectF r = new RectF();

    /**
     * Reusable paths; each use calls reset first, so a shape is never added to the previous one.
     */
    private final Path sekil = new Path();
    private final Path yol = new Path();
    /**
     * Current smoothed level per band. seviye returns this array itself rather than a copy, so
     * callers read the live values and must not write to it. tepe holds each band's falling peak.
     */
    private final float[] seviye = new float[24];
    private final float[] tepe = new float[24];
    /** Bant başına yumuşatılmış ham seviye (EMA). */
    private final float[] ema = new float[24];

    /**
     * Time when the current title was first seen and that title. The marquee in bant measures its
     * 1800 ms start delay from kaymaEl.
     */
    private long kaymaEl = 0;
    private String kaymaYazi = "";
    /**
     * Per-frame cache for darbe. The -1 start makes the first real frame compute a value.
     */
    private long kareEl = -1;
    private float dKare = 0f;
    /** Alt bantların yavaş ortalaması; vuruş tespiti için. */
    private float basOrt = 0f;
    /**
     * Frame time of the last seviye computation, so repeat calls within one frame return the
     * cached array.
     */
    private long seviyeEl = -1;

    private final Typeface dar;
    private final Typeface orta;
    private final Typeface kalin;

    MuzikGorsel(Typeface dar, Typeface orta, Typeface kalin) {
        this.dar = dar;
        this.orta = orta;
        this.kalin = kalin;
    }

    /** Ritim ölçülüyor mu. */
    boolean olcu() {
        // Every drawer checks this flag to choose between measured bands and synthetic levels.
        return Ritim.olcuyor;
    }

    /**
     * Example: a measured 128 gives 128; a measured 30, or any value when not measuring, gives
     * SABIT_TEMPO, 112.
     */
    float tempo() {
        return Ritim.olcuyor && Ritim.tempo > 40f ? Ritim.tempo : SABIT_TEMPO;
    }

    /**
     * Returns the beat phase in 0..1. If a measured beat happened less than 3000 ms ago, the phase
     * is the time since that beat divided by the beat length, held at 1 when the next beat comes
     * late. Otherwise it uses the clock: at 112 BPM vurus is about 535.7 ms, and el = 1000 gives
     * 1000 % 535 = 465, so 465 / 535.7 ≈ 0.868.
     */
    float faz(long el) {
        float vurus = 60000f / tempo();
        if (Ritim.olcuyor && Ritim.vurusEl > 0 && el - Ritim.vurusEl < 3000)
            return Math.min(1f, (el - Ritim.vurusEl) / vurus);
        return (el % (long) vurus) / vurus;
    }

    /**
     * Pulse in 0..1 that sizes the flashes, zooms and glows in every scene.
     */
    float darbe(long el) {
        // Cached per frame time. darbeHesap also moves basOrt, so a second call with the same el
        // would advance the slow average twice and weaken the onset.
        if (el == kareEl) return dKare;
        kareEl = el;
        return dKare = darbeHesap(el);
    }

    /**
     * The time part exp(-4.5·faz) is 1 on the beat and about 0.105 at half a beat. Without
     * measurement it is returned as is. With measurement the result is the largest of three parts:
     * onset strength, a 170 ms decay after Ritim.vurusEl (about 0.37 at 170 ms), and 60% of the
     * time part.
     */
    private float darbeHesap(long el) {
        if (!Muzik.caliyor) return 0f;
        float faz = faz(el);
        float zaman = (float) Math.exp(-faz * 4.5);          // BPM'e senkron üstel bozunum
        if (!olcu()) return zaman;
        // alt bantlarda enerji artışıyla vuruş tespiti
        float ort = (Ritim.bant[0] + Ritim.bant[1] + Ritim.bant[2] + Ritim.bant[3]) / 4f;
        // Onset strength is how far the low-band average exceeds its slow average, times 4.5 and
        // clamped. A rise of 0.1 gives 0.45. It is taken before basOrt moves, so this frame is
        // compared with the past.
        float artis = Math.max(0f, Math.min(1f, (ort - basOrt) * 4.5f));
        // basOrt moves 5% of the gap toward the current average on each computed frame. A level
        // that stays steady therefore drives artis back toward 0.
        basOrt += (ort - basOrt) * 0.05f;
        // Counts only a beat time that is set and not later than el; otherwise that part is 0.
        float visEn = Ritim.vurusEl > 0 && el >= Ritim.vurusEl
                ? (float) Math.exp(-(el - Ritim.vurusEl) / 170.0) : 0f;
        return Math.max(Math.max(artis, visEn), zaman * 0.6f);
    }

    /**
     * Whole beats since el = 0 at the current tempo. Example: el = 10000 at 112 BPM gives 10000 /
     * 535.7 ≈ 18.67, so 18. A change of tempo shifts the count at once.
     */
    long vurusSayi(long el) {
        return (long) (el / (60000f / tempo()));
    }

    /**
     * Returns 0 when stopped. With measurement it scales Ritim.enerji by 1.3 and caps it at 1, so
     * 0.5 gives 0.65; without measurement it is a fixed 0.5.
     */
    float enerji() {
        if (!Muzik.caliyor) return 0f;
        return olcu() ? Math.min(1f, Ritim.enerji * 1.3f) : 0.5f;
    }

    /**
     * 24 bantlık yumuşatılmış seviye ve tepe değerleri; kare başına bir kez
     * hesaplanır. Ritim ölçülemiyorsa sinüslerle yapay seviye üretilir.
     */
    float[] seviye(long el) {
        // This cache is also what lets sahne0 and ekolayzir call seviye in the same frame without
        // smoothing twice.
        if (el == seviyeEl) return seviye;
        seviyeEl = el;
        boolean caliyor = Muzik.caliyor;
        // Called here even on the measured path, so this is the frame's one real darbe computation
        // and later calls hit the cache.
        float darbe = darbe(el);
        for (int i = 0; i < seviye.length; i++) {
            float ham;
            double saniye = el / 1000.0;
            if (olcu()) {
                // ema follows the raw band at 4% per frame. The output adds 2.4 times the raw
                // value's lead over ema, which lifts sudden rises. Example: raw 0.5 with ema 0.4
                // makes ema 0.404, then 0.195 + 0.12 + 0.096·2.4 ≈ 0.545.
                ham = Ritim.bant[i];
                ema[i] += (ham - ema[i]) * 0.04f;
                ham = (ham - 0.35f) * 1.3f + 0.12f + (ham - ema[i]) * 2.4f;
            } else if (caliyor) {
                // Synthetic level: three sines at different rates and band offsets around 0.32,
                // plus the pulse weighted 0.28 on the first six bands and 0.10 on the rest. The
                // result is tapered by 1 − 0.012·i, so band 23 keeps 72.4%.
                ham = (i < 6 ? 0.28f : 0.10f) * darbe
                        + (float) (Math.sin(saniye * 2.1 + i * 0.55) * 0.18 + 0.32
                        + Math.sin(saniye * 3.7 + i * 1.3) * 0.12
                        + Math.sin(saniye * 0.9 + i * 0.2) * 0.10) * (1f - i * 0.012f);
            } else {
                // Low fixed level while stopped, so the bars settle to a small height rather than
                // vanishing.
                ham = 0.04f;
            }
            ham = Math.max(0.03f, Math.min(1f, ham));
            // Measured levels follow fast (70% per frame) because ema already smooths them;
            // synthetic ones ease in at 25%.
            seviye[i] += (ham - seviye[i]) * (olcu() ? 0.7f : 0.25f);
            // A peak holds the highest level, then falls 0.015 per frame until it meets the level
            // again. From 1.0 to a steady 0.4 takes 40 frames.
            tepe[i] = Math.max(seviye[i], tepe[i] - 0.015f);
        }
        return seviye;
    }

    /**
     * Draws the track band between x..sag and y..alt and draws nothing when the title is empty.
     * For 2600 ms after Muzik.degisimEl it runs a change animation: a thicker and brighter border,
     * two ripples, the old title sliding out as the new one slides in, a shine sweep and a badge.
     */
    void bant(Canvas c, float x, float y, float sag, float alt, long el) {
        String yazi = Muzik.yazi();
        if (yazi.isEmpty()) return;
        float h = alt - y;
        float my = (y + alt) / 2f;
        float yaricap = h / 2f;
        long gecen = Muzik.degisimEl == 0 ? 99999L : el - Muzik.degisimEl;
        boolean degisim = gecen < 2600;
        // Border boost that decays: 700 ms after a change t0 ≈ 0.37, giving a stroke of about 2.6
        // px and alpha about 176.
        float t0 = degisim ? (float) Math.exp(-gecen / 700.0) : 0f;
        this.r.set(x, y, sag, alt);
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(0xc80a1024);
        c.drawRoundRect(this.r, yaricap, yaricap, p);
        p.setShader(new LinearGradient(x, y, sag, y,
                new int[]{MOR, CAM, PEMBE}, null, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f + t0 * 3f);
        // setAlpha comes after setShader, so it fades the gradient border; the range is 130 at
        // rest up to 255 right after a change.
        p.setAlpha(Math.round(t0 * 125f + 130f));
        c.drawRoundRect(this.r, yaricap, yaricap, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        // Centre of the round icon, one radius plus 6 px in from the left end.
        float rx = x + yaricap + 6;
        // The disc grows by up to 12% on the pulse.
        float beat = 1f + darbe(el) * 0.12f;
        if (degisim) {
            // Two ripples; the second starts 260 ms after the first. Each grows from 0.8 to 2.4
            // radii over 1100 ms while its alpha falls from 220 to 0.
            for (int k = 0; k < 2; k++) {
                float faz = Math.min(1f, (gecen - k * 260) / 1100f);
                if (faz <= 0f) continue;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3f);
                p.setColor(PEMBE);
                p.setAlpha(Math.round((1f - faz) * 220f));
                c.drawCircle(rx, my, yaricap * (faz * 1.6f + 0.8f), p);
            }
        }
        p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(rx, my, yaricap,
                new int[]{0xffc084fc, MOR}, null, Shader.TileMode.CLAMP));
        c.drawCircle(rx, my, (yaricap - 5) * beat, p);
        p.setShader(null);
        if (Muzik.caliyor) nota(c, rx, my, yaricap * 0.9f, BEYAZ);
        else durakla(c, rx, my, yaricap * 0.55f, BEYAZ);
        // The text runs from the right of the icon to 0.8 radius before the right end. Everything
        // up to restore is clipped to that box.
        float metinX = rx + yaricap + 10;
        float metniKx = sag - yaricap * 0.8f;
        float maxGenis = metniKx - metinX;
        float size = h * 0.52f;
        c.save();
        c.clipRect(metinX, y + 2, metniKx, alt - 2);
        int rk = Muzik.caliyor ? BEYAZ : SOLUK;
        // A new title restarts the marquee clock, so scrolling of the new title waits its own 1800
        // ms.
        if (!yazi.equals(kaymaYazi)) {
            kaymaYazi = yazi;
            kaymaEl = el;
        }
        float taban = my + size * 0.36f;
        // First 900 ms of a change. The old title moves up one band height and fades out by u =
        // 0.5, that is 450 ms. The new title starts at u = 0.25 and rises from one band height
        // below with a cubic ease-out plus an 8% sine overshoot. At u = 0.625, giris = 0.5 and
        // kucur ≈ 0.955.
        if (degisim && gecen < 900) {
            float u = gecen / 900f;
            float cikis = Math.min(1f, u * 2f);
            float giris = Math.max(0f, (u - 0.25f) / 0.75f);
            float kucur = (float) (1 - Math.pow(1 - giris, 3) + Math.sin(giris * Math.PI) * 0.08);
            if (cikis < 1f) {
                metin(c, Muzik.oncekiYazi, metinX, taban - cikis * h, size, rk,
                        Math.round((1f - cikis) * 255f));
            }
            metin(c, yazi, metinX, taban + (1f - kucur) * h, size, rk,
                    Math.round(Math.min(1f, giris * 1.5f) * 255f));
        } else {
            // A title that fits is drawn still. A longer one scrolls at 60 px/s after a 1800 ms
            // wait, drawn twice with a period of width + 90 so that the wrap does not jump.
            // Example: width 300 gives a period of 390; 5000 ms after kaymaEl the offset is 192
            // px.
            float genis = metniGenislik(yazi, size);
            if (genis <= maxGenis) {
                metin(c, yazi, metinX, taban, size, rk, 255);
            } else {
                float aralik = genis + 90;
                float kay = Math.max(0f, (el - kaymaEl - 1800) / 1000f) * 60f;
                float bx = metinX - kay % aralik;
                metin(c, yazi, bx, taban, size, rk, 255);
                metin(c, yazi, bx + aralik, taban, size, rk, 255);
            }
        }
        // Shine sweep: a soft white band crosses from 120 px left of the text box to 120 px past
        // its right edge over 1300 ms.
        if (degisim && gecen < 1300) {
            float px = metinX - 120 + (maxGenis + 240) * (gecen / 1300f);
            p.setShader(new LinearGradient(px - 90, 0, px + 90, 0,
                    new int[]{0x00ffffff, 0x88ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
            c.drawRect(px - 90, y, px + 90, alt, p);
            p.setShader(null);
        }
        // The clip is removed before the edge fades so they cover the exact text-box borders.
        c.restore();
        // Gradients from transparent to the band's own fill colour soften the right and left edges
        // of the text box, where scrolling text enters and leaves.
        p.setShader(new LinearGradient(metniKx - 30, 0, metniKx, 0,
                0x000a1024, 0xc80a1024, Shader.TileMode.CLAMP));
        c.drawRect(metniKx - 30, y + 2, metniKx, alt - 2, p);
        p.setShader(new LinearGradient(metinX, 0, metinX + 20, 0,
                0xc80a1024, 0x000a1024, Shader.TileMode.CLAMP));
        c.drawRect(metinX, y + 2, metinX + 20, alt - 2, p);
        p.setShader(null);
        // Badge fades in between 250 and 500 ms and fades out between 2200 and 2600 ms; at 2400 ms
        // sonCikis is 0.5. After 2600 ms degisim is false and the badge is gone.
        if (degisim && gecen > 250) {
            float rozet = Math.min(1f, (gecen - 250) / 250f);
            float sonCikis = gecen > 2200 ? 1f - (gecen - 2200) / 400f : 1f;
            float rh = h * 0.34f;
            // The badge is 24 px wider than its text measured in the bold face at a size of 34% of
            // the band height.
            float rw = metniGenislikKalin("YENİ PARÇA", rh) + 24;
            this.r.set(sag - rw - yaricap * 0.6f, my - rh * 0.85f,
                    sag - yaricap * 0.6f, my + rh * 0.85f);
            p.setShader(new LinearGradient(this.r.left, 0, this.r.right, 0,
                    PEMBE, MOR, Shader.TileMode.CLAMP));
            float a = rozet * 255f * sonCikis;
            p.setAlpha(Math.round(a));
            c.drawRoundRect(this.r, rh, rh, p);
            p.setShader(null);
            tp.setTypeface(kalin);
            tp.setTextSize(rh);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(BEYAZ);
            tp.setAlpha(Math.round(a));
            c.drawText("YENİ PARÇA", (this.r.left + this.r.right) / 2f, my + rh * 0.36f, tp);
        }
    }

    /** Hap biçimli ekolayzır: 20 çubuk ve tepe işaretleri. */
    void ekolayzir(Canvas c, float x, float y, float sag, float alt, long el) {
        // Takes this frame's levels; its peak marks read the field tepe directly, updated by the
        // same seviye call.
        float[] s = seviye(el);
        float mh = alt - y;
        this.r.set(x, y, sag, alt);
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(0xc80a1024);                       // bant arka planıyla aynı
        c.drawRoundRect(this.r, mh / 2f, mh / 2f, p);
        p.setStyle(Paint.Style.STROKE);               // ince mor kenar
        p.setStrokeWidth(1.5f);
        p.setColor(0x80a855f7);
        c.drawRoundRect(this.r, mh / 2f, mh / 2f, p);
        p.setStyle(Paint.Style.FILL);

        // The bar count is SATIR (20), not the band count.
        int sutun = SATIR;
        float kenar = mh * 0.45f;                     // çubuklar hap kenarına değmesin
        float bgen = (sag - x - kenar * 2) / sutun;   // sütun adımı
        float bw = bgen * 0.62f;                      // çubuk genişliği
        float enMax = mh * 0.78f;
        float merkezY = (y + alt) / 2f;
        // dikey renk geçişi
        p.setShader(new LinearGradient(0, merkezY - enMax / 2f, 0,
                merkezY + enMax / 2f,
                new int[]{PEMBE, MOR, CAM, MOR, PEMBE}, null, Shader.TileMode.CLAMP));
        for (int i = 0; i < sutun; i++) {
            // Spreads 20 bars over 24 bands: bi = round(23·i/19), so bar 0 reads band 0, bar 10
            // reads round(12.1) = 12, and bar 19 reads band 23.
            int bi = Math.min(s.length - 1, Math.round((float) (s.length - 1) * i / (sutun - 1)));
            float deger = Math.max(0.08f, s[bi]);     // hap hiçbir zaman tamamen boş kalmasın
            // Bars grow up and down from the middle line; a level of 1 spans enMax, 78% of the
            // pill height.
            float uzun = deger * enMax / 2f;
            float bx = x + kenar + i * bgen + (bgen - bw) / 2f;
            r.set(bx, merkezY - uzun, bx + bw, merkezY + uzun);
            c.drawRoundRect(r, bw / 2f, bw / 2f, p);
        }
        p.setShader(null);
        p.setColor(0xe6ffffff);                        // beyaz tepe işaretleri
        for (int i = 0; i < sutun; i++) {
            int bi = Math.min(s.length - 1, Math.round((float) (s.length - 1) * i / (sutun - 1)));
            float deger = Math.max(0.08f, tepe[bi]);
            float uzun = deger * enMax / 2f + 2;
            float bx = x + kenar + i * bgen + (bgen - bw) / 2f;
            // The two 2 px marks above and below a bar appear only while its peak is more than
            // 0.04 above its level, so bars sitting at their peak show none.
            if (tepe[bi] > s[bi] + 0.04f) {
                c.drawRect(bx, merkezY - uzun - 2, bx + bw, merkezY - uzun, p);
                c.drawRect(bx, merkezY + uzun, bx + bw, merkezY + uzun + 2, p);
            }
        }
    }

    void sahne(Canvas c, float x, float y, float sag, float alt, long el, int k) {
        // Sahne çizilirken Stil.pro3 kapatılır, sonra eski değerine döner.
        boolean pro3 = Stil.pro3;
        Stil.pro3 = false;
        try {
            // Any k is accepted; sahne0 reduces it modulo the scene count.
            sahne0(c, x, y, sag, alt, el, k);
        } finally {
            Stil.pro3 = pro3;
        }
    }

    /**
     * Paints the background and a tinted glow, then draws the chosen scene clipped to the area and
     * zoomed around the focal point by up to 4% on the pulse. The edge flash and the status line
     * are drawn after restore, so they are not zoomed.
     */
    private void sahne0(Canvas c, float x, float y, float sag, float alt, long el, int k) {
        float kx = (x + sag) / 2f;
        float h = alt - y;
        // Focal point at 60% of the height. halka and kivilcim centre on it and the zoom scales
        // around it.
        float ky = y + h * 0.6f;                       // ufka yakın bakış noktası
        float w = sag - x;
        float kar = Math.min(w, h);
        float d = darbe(el);
        float[] s = seviye(el);

        // gökyüzü / derinlik
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(0, y, 0, alt,
                new int[]{0xff07051a, 0xff150a33, 0xff0a0620}, null, Shader.TileMode.CLAMP));
        c.drawRect(x, y, sag, alt, p);
        // Glow colour is hue-shifted with tonKaydi; its alpha is 70 at rest and up to 220 on a
        // full pulse.
        int rk = ton(0xff7c3aed, tonKaydi(el));
        float parlak = d * 150f;
        p.setShader(new RadialGradient(kx, ky, w * 0.6f,
                new int[]{argb(Math.round(parlak + 70f), r(rk), g(rk), b(rk)), 0},
                null, Shader.TileMode.CLAMP));
        c.drawRect(x, y, sag, alt, p);
        p.setShader(null);
        c.save();
        c.clipRect(x, y, sag, alt);
        // Example: d = 1 gives a 1.04 scale.
        float zum = 0.04f * d + 1f;
        c.scale(zum, zum, kx, ky);

        // A negative k gives a negative remainder, which also lands in the default case.
        switch (k % STIL.length) {
            case 0: halka(c, kx, ky, kar, s, d, el); break;
            case 1: neon(c, x, y, sag, alt, s, d, el); break;
            case 2: dansci(c, x, y, sag, alt, d, el); break;
            case 3: kivilcim(c, kx, ky, kar, s, d, el); break;
            case 4: kule(c, x, y, sag, alt, s, d, el); break;
            case 5: tunel(c, x, y, sag, alt, s, d, el); break;
            default: dagDalga(c, x, y, sag, alt, s, d, el); break;
        }
        c.restore();

        // darbe flaşı — kenarda yaygın parıltı
        if (d > 0.05f) {
            int a = Math.round(parlak);
            int sol = ton(PEMBE, tonKaydi(el)), sg = ton(CAM, tonKaydi(el));
            p.setShader(new LinearGradient(x, 0, x + 90, 0,
                    argb(a, r(sol), g(sol), b(sol)), 0, Shader.TileMode.CLAMP));
            c.drawRect(x, y, x + 90, alt, p);
            p.setShader(new LinearGradient(sag - 90, 0, sag, 0,
                    0, argb(a, r(sg), g(sg), b(sg)), Shader.TileMode.CLAMP));
            c.drawRect(sag - 90, y, sag, alt, p);
            p.setShader(null);
        }

        // The status line shows only when stopped (with a different text when there is no title)
        // or when playing without rhythm measurement.
        if (!Muzik.caliyor) {
            tp.setTypeface(orta);
            tp.setTextSize(24f);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(SOLUK);
            c.drawText(Muzik.yazi().isEmpty() ? "çalan bir şey yok" : "müzik durdu",
                    kx, alt - 96, tp);
        } else if (!olcu()) {
            // ritim ölçülmüyor: görsel sabit tempoda sürüyor
            tp.setTypeface(orta);
            tp.setTextSize(19f);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(0x99c9b8f0);
            c.drawText("ritim ölçülemiyor · sabit tempo", kx, alt - 96, tp);
        }
    }

    /** Vuruşlarla yavaşça salınan ton kayması (derece). */
    private float tonKaydi(long el) {
        // Returns 0 when stopped, and ton leaves colours unchanged below 0.5°. The sine argument
        // is the beat count divided by 8 times π, so a full swing lasts 16 beats, about 8.6 s at
        // 112 BPM.
        if (!Muzik.caliyor) return 0;
        // 16 vuruşluk dönemle ±35° ton salınımı
        return (float) (Math.sin(el / (60000.0 / tempo()) / 8.0 * Math.PI) * 35);
    }

    // === 0 Halka ===
    private void halka(Canvas c, float kx, float ky, float kar, float[] s, float d, long el) {
        // Core radius is 14% of the shorter side and grows up to 15% on the pulse; this local r
        // hides the field r.
        float r = kar * 0.14f * (1f + d * 0.15f);
        float boy = kar * 0.13f;
        float kayma = tonKaydi(el);

        float vurus = 60000f / tempo();
        long vi = vurusSayi(el);
        p.setStyle(Paint.Style.STROKE);
        // One expanding ring per recent beat, looking back four beats: each grows 380 px per
        // second beyond r + 20 and fades out over 1.4 s. Rings from beats not yet reached are
        // skipped.
        if (Muzik.caliyor) {
            for (int j = 0; j < 4; j++) {
                float yas = (el - (vi - j) * vurus) / 1000f;
                if (yas < 0 || yas > 1.4f) continue;
                float sonum = 1f - yas / 1.4f;
                p.setStrokeWidth(5f * sonum + 1f);
                p.setColor(argb(Math.round(sonum * 170f), 255, 255, 255));
                c.drawCircle(kx, ky, r + 20 + yas * 380, p);
            }
        }
        // Rotation of 360° per 40 s plus 6° per beat. The 6° is added over the first third of each
        // beat through min(1, faz·3). Example: vi = 18 and faz = 0.2 give (18 + 0.6)·6 = 111.6° on
        // top of the slow turn.
        float don = (el % 40_000) / 40_000f * 360f + (Muzik.caliyor ? (vi + Math.min(1f, faz(el) * 3f)) * 6 : 0);

        p.setStrokeCap(Paint.Cap.ROUND);
        for (int tabaka = 0; tabaka < 2; tabaka++) {
            for (int i = 0; i < 64; i++) {
                // Mirrors the 64 spokes: spokes 0..31 go up through m = 0..31 and spokes 32..63
                // come back down, so the ring is symmetric and closes without a seam. Band index
                // m·24/32 runs from 0 to 23.
                int m = i < 32 ? i : (63 - i);
                int bi = Math.min(s.length - 1, m * s.length / 32);
                float dg = s[bi];
                double a = Math.toRadians(don + i * 360.0 / 64);
                float x1 = kx + (float) Math.cos(a) * r;
                float y1 = ky + (float) Math.sin(a) * r;
                float x2 = kx + (float) Math.cos(a) * (r + 6 + dg * boy);
                float y2 = ky + (float) Math.sin(a) * (r + 6 + dg * boy);
                int rk = ton(karis(CAM, PEMBE, (float) i / 64), kayma);
                // Layer 0 is a wide translucent glow under each spoke. Layer 1 is a thin solid
                // spoke that blends toward white above a level of 0.75, reaching 50% white at 1.
                if (tabaka == 0) {
                    p.setStrokeWidth(16f);
                    p.setColor(argb(Math.round(dg * 70f + 40f), r(rk), g(rk), b(rk)));
                } else {
                    p.setStrokeWidth(7f);
                    p.setColor(karis(rk, 0xffffffff, Math.max(0, dg - 0.75f) * 2f));
                }
                c.drawLine(x1, y1, x2, y2, p);
            }
        }
        // yörünge noktaları
        p.setStyle(Paint.Style.FILL);
        // Twelve dots 30° apart turn the other way at 1.6 times the rotation; every third dot
        // grows twice as much on the pulse.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(-don * 1.6 + i * 30);
            float yr = r + boy * 0.85f + 12;
            float bd = 3f + d * 4f * ((i % 3 == 0) ? 1f : 0.5f);
            p.setColor(argb(Math.round(d * 120f + 120f), 255, 255, 255));
            c.drawCircle(kx + (float) Math.cos(a) * yr, ky + (float) Math.sin(a) * yr, bd, p);
        }
        // merkez çekirdek
        p.setShader(new RadialGradient(kx, ky, r,
                new int[]{0xfff0abfc, ton(0xff7c3aed, kayma), 0xff1e0b4a},
                new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(kx, ky, r - 8, p);
        p.setShader(null);
        // darbeyle büyüyen şok halkası
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(argb(Math.round(220f * d), 255, 255, 255));
        c.drawCircle(kx, ky, r + 34 * d, p);
        p.setStyle(Paint.Style.FILL);
        nota(c, kx, ky, r * 0.8f * (1f + d * 0.1f), BEYAZ);
    }

    // === 1 Neon ===
    private void neon(Canvas c, float x, float y, float sag, float alt, float[] s, float d, long el) {
        // Horizon at 62% of the height.
        float ufuk = y + (alt - y) * 0.62f;
        float mkx = (x + sag) / 2f;
        float kayma = tonKaydi(el);
        // ufuk arkası yıldız alanı
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 40; i++) {
            // Star positions come from the index multiplied by a fixed constant and masked to 31
            // bits, so they are the same every frame. The low three decimal digits set x and the
            // next three set y. Stars within 160 px of the centre are skipped, where the sun is
            // drawn.
            long tohum = (i * 2654435761L) & 0x7fffffffL;
            float sx = x + (tohum % 1000) / 1000f * (sag - x);
            float sy = ((tohum / 1000) % 1000) / 1000f * (ufuk - 300) + 232;
            if (Math.abs(sx - mkx) < 160) continue;
            // Each star twinkles on its own sine phase between 40% and 100% brightness.
            float parlak = (float) Math.abs(Math.sin(el / 400.0 + i)) * 0.6f + 0.4f;
            p.setColor(argb(Math.round((160 * d + 60) * parlak), 255, 255, 255));
            c.drawCircle(sx, sy, d * 1.5f * ((i & 1) == 0 ? 1 : 0) + 1.5f, p);
        }
        // yürüyen ızgara çizgileri
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        int yollar = 9;
        // Adding the beat phase moves each line one slot per beat toward the viewer. Squaring t
        // packs lines near the horizon for perspective: i = 0 at phase 0.5 gives t ≈ 0.056 and t²
        // ≈ 0.003, just below the horizon.
        float ak = faz(el);
        int rk = ton(PEMBE, kayma);
        for (int i = 0; i < yollar; i++) {
            float t = (i + ak) / yollar;
            float zy = (alt - ufuk) * t * t + ufuk;
            p.setColor(argb(Math.round((t * 140 + 40) * (d * 0.4f + 0.6f)), r(rk), g(rk), b(rk)));
            c.drawLine(x, zy, sag, zy, p);
        }
        // Seventeen lines fan out from 30 px apart at the horizon to a seventh of the width apart
        // at the bottom.
        for (int i = -8; i <= 8; i++) {
            p.setColor(argb(Math.round(80 * d + 70), 0xa8, 0x55, 0xf7));
            c.drawLine(mkx + i * 30, ufuk, mkx + i * (sag - x) / 7f, alt, p);
        }
        // güneş batarken
        p.setStyle(Paint.Style.FILL);
        // Sun radius 120 px at rest and up to 142 px on the pulse, with a halo 1.6 times as large.
        float gr = 22f * d + 120f;
        p.setShader(new RadialGradient(mkx, ufuk - 10, gr * 1.6f,
                new int[]{argb(Math.round(90 * d), 0xf9, 0x73, 0x16), 0}, null, Shader.TileMode.CLAMP));
        c.drawCircle(mkx, ufuk - 10, gr * 1.6f, p);
        p.setShader(new LinearGradient(0, ufuk - 170, 0, ufuk,
                new int[]{0xfffde047, 0xfff97316, ton(PEMBE, kayma)}, null, Shader.TileMode.CLAMP));
        c.drawCircle(mkx, ufuk - 10, gr, p);
        p.setShader(null);
        // Five dark stripes 13 px apart, 4 to 8 px thick, cut across the lower sun.
        p.setColor(0xff120826);
        for (int i = 0; i < 5; i++) {
            float gy = ufuk - 60 + i * 13;
            c.drawRect(mkx - 160, gy, mkx + 160, gy + 4 + i, p);
        }
        // ufuk çizgisi flaşı
        p.setColor(argb(Math.round(135 * d + 120), 0xf0, 0xab, 0xfc));
        c.drawRect(x, ufuk - 1, sag, ufuk + 2, p);
        // taban ses çubukları — merkezden ayna
        float sw = (sag - x - 80) / 32f;
        float bw = sw * 0.6f;
        // Bar room stays at least 40 px even on short canvases.
        float maxY = Math.max(40, ufuk - y - 240);
        int ton1 = ton(CAM, kayma), ton2 = ton(MOR, kayma);
        for (int i = 0; i < 32; i++) {
            int m = i < 16 ? 15 - i : i - 16;
            int bi = Math.min(s.length - 1, m * s.length / 16);
            float hs = s[bi] * maxY;
            float tepeBoy = tepe[bi] * maxY;
            // The bar tip turns whiter above a level of 0.7.
            p.setShader(new LinearGradient(0, ufuk - hs, 0, ufuk,
                    karis(ton1, 0xffffffff, Math.max(0, s[bi] - 0.7f) * 2f), ton2, Shader.TileMode.CLAMP));
            float sxx = x + 40 + i * sw + (sw - bw) / 2f;
            r.set(sxx, ufuk - hs, sxx + bw, ufuk - 2);
            c.drawRoundRect(r, bw / 2f, bw / 2f, p);
            p.setShader(null);
            p.setColor(0x33a855f7);
            // Faint reflection below the horizon at 35% of the bar height.
            r.set(sxx, ufuk + 2, sxx + bw, ufuk + 2 + hs * 0.35f);
            c.drawRoundRect(r, bw / 2f, bw / 2f, p);
            // A peak mark shows only when it is more than 4 px above its bar.
            if (tepeBoy > hs + 4) {
                p.setColor(0xddffffff);
                c.drawRect(sxx, ufuk - tepeBoy - 3, sxx + bw, ufuk - tepeBoy, p);
            }
        }
    }

    /**
     * History of SATIR rows by SUTUN columns; row 0 is the newest. kule and dagDalga both fill it
     * through gecmisTazele and draw it as depth.
     */
    private final float[][] gecmis = new float[SATIR][SUTUN];
    private long gecmisEl = 0;

    /**
     * Adds at most one row per 65 ms. The rows shift down by reference and the oldest row's array
     * is reused as the new row 0, so no array is created. Column i samples band 24·i/16 (0, 1, 3,
     * 4, …) and is boosted up to 1.6 times by the pulse, capped at 1.
     */
    private void gecmisTazele(float[] s, float d, long el) {
        if (el - gecmisEl < 65) return;
        gecmisEl = el;
        float[] en = gecmis[gecmis.length - 1];
        // System.arraycopy copies within one array as if through a temporary copy, so shifting
        // rows down by one is correct.
        System.arraycopy(gecmis, 0, gecmis, 1, gecmis.length - 1);
        gecmis[0] = en;
        for (int i = 0; i < SUTUN; i++) {
            int bi = Math.min(s.length - 1, s.length * i / SUTUN);
            en[i] = Math.min(1f, s[bi] * (1f + 0.6f * d));
        }
    }

    /**
     * Maps v from 0 to 1 through MOR, CAM and PEMBE, hue-shifts the result, then whitens it for d
     * above 0.5, up to 40% at d = 1. Example: v = 0.25 lies halfway between MOR and CAM.
     */
    private static int renk3(float v, float d, float kayma) {
        int taban = v < 0.5f
                ? karis(MOR, CAM, v * 2f)
                : karis(CAM, PEMBE, (v - 0.5f) * 2f);
        return karis(ton(taban, kayma), 0xffffffff, Math.max(0f, d - 0.5f) * 0.8f);
    }

    // === 4 Kule 3B ===
    private void kule(Canvas c, float x, float y, float sag, float alt, float[] s, float d, long el) {
        // The centre sways ±40 px with a period of about 14.4 s (2π·2300 ms).
        gecmisTazele(s, d, el);
        float kayma = tonKaydi(el);
        float mkx = (x + sag) / 2f + (float) Math.sin(el / 2300.0) * 40;
        float h = alt - y;
        float ky = y + h * 0.36f;
        float zg = d * 6f;                           // darbede zemin hafif aşağı iner
        float yarim = (sag - x) * 0.46f;
        float zem = alt - 150;
        float boyMax = h * 0.26f;
        // zemin ızgara çizgileri
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        for (int i = 0; i <= 20; i++) {
            // Perspective scale a = 3.2/(z + 3.2) with z = 0.55·i + 0.8, the same depth the tower
            // rows use: i = 0 gives 0.8 and i = 20 gives about 0.21.
            float a = 3.2f / (i * 0.55f + 0.8f + 3.2f);
            float zY = ky + (zem - ky) * a;
            p.setColor(argb(Math.round(90 * a * (0.4f * d + 0.6f) + 25), 0xa8, 0x55, 0xf7));
            float yay = a * yarim * 1.2f;
            c.drawLine(mkx - yay, zY, mkx + yay, zY, p);
        }
        // arkadan öne sütun kuleleri
        p.setStyle(Paint.Style.FILL);
        // Rows go from oldest and farthest to newest and nearest, so near towers paint over far
        // ones.
        for (int i = SATIR - 1; i >= 0; i--) {
            float z = i * 0.55f + 0.8f;
            float a = 3.2f / (z + 3.2f);
            // a2 places each tower's far edge 0.42 deeper than its front edge, which gives its top
            // face depth.
            float a2 = 3.2f / (0.42f + z + 3.2f);     // sütun derinliği
            float yg = zem - ky;
            float zY = yg * a + ky + zg;
            float zY2 = yg * a2 + ky + zg;
            // Older rows are drawn fainter, with alpha from 35% up to 100% for row 0.
            float df = 1f - i / (float) SATIR;
            for (int j = 0; j < SUTUN; j++) {
                // j 0..7 gives columns 0..7 and j 8..15 gives columns 15..8, so each half is drawn
                // from its outer edge inward and inner towers overlap outer ones. Placement still
                // follows col.
                int col = j < SUTUN / 2 ? j : (SUTUN - 1 - (j - SUTUN / 2));
                float u = (col + 0.5f) / SUTUN - 0.5f;
                float ux1 = (u - 0.02375f) * 2f;
                float ux2 = (u + 0.02375f) * 2f;
                float dg = gecmis[i][col];
                // Every tower keeps at least 4% of boyMax in height, even at a level of 0.
                float boy = (0.04f + dg) * boyMax;
                float xL = mkx + ux1 * yarim * a;
                float xR = mkx + ux2 * yarim * a;
                float xLz = mkx + ux1 * yarim * a2;
                float xRz = mkx + ux2 * yarim * a2;
                float boyA = boy * a, boyU = boy * a2;
                // Only the newest row whitens on the pulse.
                int rk = renk3(dg, i == 0 ? d : 0, kayma);
                int gdl = Math.round((0.65f * df + 0.35f) * 255);
                // üst yüz
                yol.reset();
                yol.moveTo(xLz, zY2 - boyU);
                yol.lineTo(xRz, zY2 - boyU);
                yol.lineTo(xR, zY - boyA);
                yol.lineTo(xL, zY - boyA);
                yol.close();
                p.setColor(argb(gdl, r(karis(rk, 0xffffffff, 0.35f)),
                        g(karis(rk, 0xffffffff, 0.35f)), b(karis(rk, 0xffffffff, 0.35f))));
                c.drawPath(yol, p);
                // yan yüz (kulenin merkeze dönük kenarı)
                yol.reset();
                if (u < 0) {
                    yol.moveTo(xRz, zY2 - boyU);
                    yol.lineTo(xR, zY - boyA);
                    yol.lineTo(xR, zY);
                    yol.lineTo(xRz, zY2);
                } else {
                    yol.moveTo(xLz, zY2 - boyU);
                    yol.lineTo(xL, zY - boyA);
                    yol.lineTo(xL, zY);
                    yol.lineTo(xLz, zY2);
                }
                yol.close();
                // The side face is the tower colour darkened 45% toward black.
                int yr = karis(rk, 0xff000000, 0.45f);
                p.setColor(argb(gdl, r(yr), g(yr), b(yr)));
                c.drawPath(yol, p);
                // ön yüz
                p.setColor(argb(gdl, r(rk), g(rk), b(rk)));
                c.drawRect(xL, zY - boyA, xR, zY, p);
            }
        }
        // darbede zemin çizgisi parlar
        if (d > 0.3f) {
            p.setColor(argb(Math.round(d * 90), 255, 255, 255));
            c.drawRect(x, zem - 6 + zg, sag, zem + 2 + zg, p);
        }
    }

    // === 5 Tünel ===
    // Halkalar tempo ve enerjiyle hızlanarak kameraya yaklaşır.
    private void tunel(Canvas c, float x, float y, float sag, float alt, float[] s, float d, long el) {
        // Rings move toward the camera by lowering their depth z, are drawn at scale 1/z, and
        // return to the back once they pass z = 0.15.
        float kayma = tonKaydi(el);
        float h = alt - y;
        float ky = y + h * 0.56f;
        float mkx = (x + sag) / 2f + (float) Math.sin(el / 1700.0) * 60;
        // halka katmanlarını başlat / sıfırla
        if (tunelEl == 0 || el - tunelEl > 2000) {
            for (int i = 0; i < halkaZ.length; i++) {
                halkaZ[i] = i * 0.6f + 1f;
                halkaVurus[i] = false;
            }
        }
        // Frame time is capped at 0.1 s so a stall does not jump the rings; the first frame moves
        // nothing.
        float dt = tunelEl == 0 ? 0 : Math.min(0.1f, (el - tunelEl) / 1000f);
        tunelEl = el;
        // Speed grows with energy and tempo. Unmeasured at 112 BPM: (0.5·1.8 + 0.6)·1 = 1.5, so z
        // falls by 6 per second.
        float hiz = (enerji() * 1.8f + 0.6f) * (tempo() / 112f);
        long vi = vurusSayi(el);
        // A change in beat count marks at most one ring recycled this frame as a beat ring; the
        // flag is cleared after the first one.
        boolean vurusYeni = vi != sonVurusSay && Muzik.caliyor;
        sonVurusSay = vi;
        for (int i = 0; i < halkaZ.length; i++) {
            halkaZ[i] -= hiz * dt * 4f;
            // Recycled rings move back by the full line depth (14·0.6 = 8.4) and are kept at z ≥
            // 1.
            if (halkaZ[i] <= 0.15f) {
                halkaZ[i] += halkaZ.length * 0.6f;
                if (halkaZ[i] < 1f) halkaZ[i] = i * 0.6f + 1f;
                // yeni halkaya güncel bant seviyelerini ver
                int taban = i * SUTUN;
                for (int j = 0; j < SUTUN; j++)
                    halkaV[taban + j] = s[Math.min(s.length - 1, s.length * j / SUTUN)];
                halkaVurus[i] = vurusYeni;
                vurusYeni = false;
            }
        }
        int n = halkaZ.length;
        // Ring indices sorted by depth, farthest first, for painter's order; boxed Integers are
        // needed for the comparator.
        Integer[] sira = new Integer[n];
        for (int i = 0; i < n; i++) sira[i] = i;
        Arrays.sort(sira, (a, b) -> Float.compare(halkaZ[b], halkaZ[a]));   // uzak önce
        float w = sag - x;
        float maks = Math.min(w, h) * 0.55f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        for (int i : sira) {
            // Example: z = 1 draws at maks and z = 0.25 at four times maks.
            float a = 1f / halkaZ[i];
            float yari = maks * a;
            // Rings that would overflow the view are skipped until they are recycled.
            if (yari > w) continue;
            yol.reset();
            float sS = yari * 1.3f;
            if (sS * 1.25f > w * 0.75f) continue;
            // 33 points, where j = 32 repeats the angle of j = 0 to close the loop. Bands mirror
            // 0..15..0 around the ring and are smoothed with 1-2-1 weights, so a full level bulges
            // the radius by 28%.
            for (int j = 0; j <= 32; j++) {
                int kolon = j % 32;
                int bi = kolon < 16 ? kolon : 31 - kolon;
                // bant seviyesiyle halka bozulması
                int taban = i * SUTUN;
                float dg = (halkaV[taban + Math.max(0, bi - 1)]
                        + halkaV[taban + bi] * 2f
                        + halkaV[taban + Math.min(SUTUN - 1, bi + 1)]) / 4f * 0.28f;
                float yari2 = yari * (1f + dg);
                // Adds a slow rotation of el/4000 radians, one turn in about 25 s; the ring is an
                // ellipse 1.25 wide and 0.8 tall.
                double aci = (float) (kolon * 2 * Math.PI / 32 + el / 4000.0);
                float px = mkx + (float) Math.cos(aci) * yari2 * 1.25f;
                float py = ky + (float) Math.sin(aci) * yari2 * 0.8f;
                if (j == 0) yol.moveTo(px, py);
                else yol.lineTo(px, py);
            }
            // Nearer rings are thicker and more opaque. Beat rings use a whitened PEMBE, twice the
            // stroke and full alpha.
            float yakinlik = Math.min(1f, a * 1.4f);
            int rk = halkaVurus[i]
                    ? karis(ton(PEMBE, kayma), 0xffffffff, 0.4f)
                    : renk3(0.3f + yakinlik * 0.5f, 0, kayma);
            p.setStrokeWidth((0.5f + 2.5f * yakinlik) * (halkaVurus[i] ? 5f : 2.5f));
            p.setColor(argb(Math.round(Math.min(1f, yakinlik * 1.2f) * 255f * (halkaVurus[i] ? 1f : 0.8f)),
                    r(rk), g(rk), b(rk)));
            c.drawPath(yol, p);
        }
        // tünel girişinde flaş ışığı
        p.setStyle(Paint.Style.FILL);
        // Glow radius 120 px at rest and up to 210 px on the pulse.
        float isik = 90 * d + 120;
        p.setShader(new RadialGradient(mkx, ky, isik,
                new int[]{argb(Math.round(170 * d + 60), 255, 255, 255), 0}, null, Shader.TileMode.CLAMP));
        c.drawCircle(mkx, ky, isik, p);
        p.setShader(null);
    }

    /**
     * Tunnel state kept across frames: the last beat count, the depth of each of 14 rings, their
     * band snapshots, their beat flags, and the last frame time (0 before the first frame).
     */
    private long sonVurusSay = -1;
    private final float[] halkaZ = new float[14];
    private final float[] halkaV = new float[14 * SUTUN];
    private final boolean[] halkaVurus = new boolean[14];
    private long tunelEl = 0;

    // === 6 Dağ Dalgası ===
    private void dagDalga(Canvas c, float x, float y, float sag, float alt, float[] s, float d, long el) {
        // Each history row becomes a ridge at depth a = 2.6/(0.5·i + 2.6): row 0 sits on the floor
        // line at full width, row 19 at about 0.21 scale near the horizon.
        gecmisTazele(s, d, el);
        float kayma = tonKaydi(el);
        float mkx = (x + sag) / 2f;
        float h = (alt - y) * 0.4f;
        float ufuk = y + h;
        float w = (sag - x) * 0.55f;
        float zem = alt - 50;
        int dizi = gecmis.length;
        // Back to front; each ridge is first filled almost opaque so it hides the ridges behind
        // it, then stroked.
        for (int i = dizi - 1; i >= 0; i--) {
            float a = 2.6f / (i * 0.5f + 2.6f);
            float baz = ufuk + (zem - ufuk) * a + 5 * d;
            yol.reset();
            int adim = 40;
            for (int j = 0; j <= adim; j++) {
                // u runs from −0.5 to 0.5, and pos = |u|·2·15 mirrors the columns so the centre
                // reads column 0 and both edges column 15, with linear blending. Example: u = 0.1
                // gives pos 3.
                float u = j / (float) adim - 0.5f;
                float pos = Math.abs(u) * 2 * (SUTUN - 1);
                int i0 = (int) pos, i1 = Math.min(SUTUN - 1, i0 + 1);
                float f = pos - i0;
                float dg = gecmis[i][i0] * (1 - f) + gecmis[i][i1] * f;
                // A cos^1.5 taper pulls the heights to 0 at both ends (u = ±0.5) so each ridge
                // meets its baseline.
                float mask = (float) Math.pow(Math.cos(u * Math.PI), 1.5);
                float px = mkx + u * 2 * w * a * 1.25f;
                float py = baz - (dg + 0.02f) * h * a * mask;
                if (j == 0) yol.moveTo(px, py);
                else yol.lineTo(px, py);
            }
            // Closes the shape 4 px under the baseline so the fill covers the lines below.
            yol.lineTo(mkx + a * w * 1.25f, baz + 4);
            yol.lineTo(mkx - a * w * 1.25f, baz + 4);
            yol.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xf00a0620);                  // öndeki kat gerideki çizgileri örter
            c.drawPath(yol, p);
            // Newer rows are brighter and thicker; the front row is 3.5 px.
            float taze = 1f - i / (float) dizi;
            float sutA = 0.75f * taze + 0.25f;
            int rk = renk3(sutA, i == 0 ? d : 0, kayma);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(i == 0 ? 3.5f : taze * 1.5f + 1.5f);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(argb(Math.round(sutA * 255), r(rk), g(rk), b(rk)));
            c.drawPath(yol, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    // === 2 Dansçılar ===
    private void dansci(Canvas c, float x, float y, float sag, float alt, float d, long el) {
        float zem = alt - 130;
        float w = sag - x;
        float kayma = tonKaydi(el);
        int[] renk = {ton(PEMBE, kayma), ton(CAM, kayma), 0xfffde047};
        // sahne ışık hüzmeleri
        float vurus = 60000f / tempo();
        // Three beams hang from 25%, 50% and 75% of the width; their lower ends drift ±120 px over
        // a 4-beat period while playing.
        for (int i = 0; i < 3; i++) {
            float ix = x + (i * 0.25f + 0.25f) * w;
            float drift = Muzik.caliyor ? (float) Math.sin(el / vurus * Math.PI / 2 + i * 2.1) * 120 : 0;
            sekil.reset();
            sekil.moveTo(ix - 14, y);
            sekil.lineTo(ix + 14, y);
            sekil.lineTo(ix + drift + 120, zem + 20);
            sekil.lineTo(ix + drift - 120, zem + 20);
            sekil.close();
            p.setShader(new LinearGradient(0, y, 0, zem,
                    argb(Math.round(d * 130 + 30), r(renk[i]), g(renk[i]), b(renk[i])), 0, Shader.TileMode.CLAMP));
            c.drawPath(sekil, p);
            p.setShader(null);
        }
        // sahne kenarı
        long vi = vurusSayi(el);
        float boy = w / 10f;
        // Ten floor tiles; every third one lights in a dancer colour and the pattern moves one
        // tile per beat.
        for (int i = 0; i < 10; i++) {
            boolean aksent = (i + vi) % 3 == 0 && Muzik.caliyor;
            p.setColor(aksent
                    ? argb(Math.round(110 * d + 50), r(renk[i % 3]), g(renk[i % 3]), b(renk[i % 3]))
                    : 0x16ffffff);
            r.set(x + i * boy + 3, zem + 22, x + (i + 1) * boy - 3, zem + 40);
            c.drawRoundRect(r, 6, 6, p);
        }
        // Tempo effect is 0 below 85 BPM and reaches 1 at 135.
        float tempoEtkisi = Muzik.caliyor
                ? Math.min(1f, Math.max(0f, tempo() - 85) / 50f) : 0f;
        // Dance strength between 0.35 and 1. Example: unmeasured energy 0.5 at 112 BPM gives 0.35
        // + 0.4 + 0.54·0.25 = 0.885.
        float genlik = Muzik.caliyor
                ? Math.min(1f, Math.max(0.35f, 0.35f + enerji() * 0.8f + tempoEtkisi * 0.25f)) : 0f;
        int[] cizimSirasi = {0, 2, 1};               // ortadaki en son, en önde
        for (int i : cizimSirasi) {
            float ix = x + (i * 0.25f + 0.25f) * w;
            // The middle dancer is 250 px tall and the side dancers 220 px.
            figur(c, ix, zem + 18, i == 1 ? 250 : 220, renk[i], el, i, genlik, d);
        }
    }

    /**
     * Copies all 13 pose values for step adim into o. Steps form phrases of 8, four phrases make a
     * cycle, and SIRA[duzen] picks each phrase's move. Example: duzen 1, adim 20 → phrase 2 → move
     * 4, or 3 when energy is 0.45 or below; the pose is 20 % 4 = 0.
     */
    private void poz(float[] o, long adim, int duzen) {
        boolean enerjik = enerji() > 0.45f;
        long cumle = adim / 8;
        int par = (int) (cumle % 4);
        int secim = SIRA[duzen][par];
        if (secim == 4 && !enerjik) secim = 3;
        System.arraycopy(HAREKET[secim][(int) (adim % 4)], 0, o, 0, 13);
        // Layout 2 mirrors the dance: the arm pairs (4,5)↔(6,7) and foot pairs (8,9)↔(10,11) swap,
        // and the hip offset and the two tilts (0, 2, 3) flip sign.
        if (duzen == 2) {
            // sağ ve sol uzuvları yer değiştir, yatay değerleri aynala
            for (int a = 4; a <= 8; a += 4) {
                int s = a + 2;
                float ge = o[a]; o[a] = o[s]; o[s] = ge;
                ge = o[a + 1]; o[a + 1] = o[s + 1]; o[s + 1] = ge;
            }
            o[0] = -o[0];
            o[2] = -o[2];
            o[3] = -o[3];
        }
    }

    private void figur(Canvas c, float kx, float ay, float bh, int renk, long el,
                       int dansci, float genlik, float d) {
        boolean caliyor = Muzik.caliyor;
        float darbs = 0, dz = 0, hareket = 1f;
        // Step clock = beats + phase, halved below 90 BPM. The figure holds the current pose for
        // the first 20% of a step, then eases to the next pose with smoothstep. Example: dz = 0.6
        // gives 0.5 before and after smoothstep.
        if (caliyor) {
            float hizla = tempo();
            float dt = vurusSayi(el) + faz(el);
            if (hizla < 90) dt /= 2f;            // düşük tempoda hareket yarı hızda
            long dk = (long) Math.floor(dt);
            dz = dt - dk;
            poz(animA, dk, dansci);
            poz(animB, dk + 1, dansci);
            float sm = Math.max(0, Math.min(1, (dz - 0.2f) / 0.8f));
            sm = sm * sm * (3 - 2 * sm);
            for (int i = 0; i < 12; i++) {
                float hedef = animA[i] + (animB[i] - animA[i]) * sm;
                // Arm angles (4..7) keep at least 70% of the move even at low drive; the other
                // values scale with genlik.
                float giris = i >= 4 && i <= 7 ? 0.7f + 0.3f * genlik : genlik;
                // Blends from the rest pose DUR toward the target, so genlik 0.35 moves only 35%
                // of the way except for the arms.
                animC[i] = DUR[i] + (hedef - DUR[i]) * giris;
            }
            // Hop follows a sine over the first 80% of the step, scaled by the start pose's hop
            // value and genlik.
            darbs = animA[12] * genlik * (float) Math.sin(Math.min(1f, dz * 1.25f) * Math.PI);
            // The pulse pushes the crouch value up, capped at 1.
            animC[1] = Math.min(1f, animC[1] + d * 0.3f * genlik);
            // On the last step of every 16, the middle dancer turns: hareket goes from 1 through
            // −1 back to 1, squeezing limb x-offsets around the hip and darkening the figure while
            // negative.
            if (dansci == 1 && dk % 16 == 15)
                hareket = (float) Math.cos(sm * Math.PI * 2);
        } else {
            // When stopped the rest pose is used with a slow ±2° body sway.
            System.arraycopy(DUR, 0, animC, 0, 12);
            animC[2] = (float) Math.sin(el / 1400.0 + dansci) * 2;
        }
        float H = bh;
        float omuz = H * 0.245f;
        float bas = H * 0.3f;
        float uLen = H * 0.16f;
        float aLen = H * 0.15f;
        float kalcaX = kx + animC[0] * H;
        // Hip height comes from the crouch value; a hop lifts both the hip and the feet.
        float kalcaY = ay - H * 0.485f + animC[1] * H * 0.11f;
        float zipla = darbs * H;
        kalcaY -= zipla;
        double sapr = Math.toRadians(animC[2]);
        float basX = kalcaX + (float) Math.sin(sapr) * bas;
        float basY = kalcaY - (float) Math.cos(sapr) * bas;
        float ox = (float) Math.cos(sapr) * H * 0.105f;
        float oy = (float) Math.sin(sapr) * H * 0.105f;
        int golge = karis(renk, 0xff000000, hareket < 0 ? 0.55f : 0.3f);
        int aydinlik = karis(renk, 0xffffffff, 0.35f);

        // gölge
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        // The shadow shrinks as the figure rises: a hop of 0.1 leaves 70% of its size and alpha.
        float golgeOran = 1f - darbs * 3f;
        p.setColor(argb(Math.round(90 * golgeOran), 0, 0, 0));
        float gr = H * 0.2f * golgeOran;
        c.drawOval(kx - gr, ay - 6, kx + gr, ay + 6, p);

        // bacaklar: kalça, diz, ayak (0..11); kollar: omuz, dirsek, el (12..23)
        float[] uzuv = new float[40];
        // Two-bone legs with both bones omuz long. The foot is pulled in to a reach of 2·omuz − 1,
        // the knee sits at the midpoint pushed sideways by sqrt(L² − (dist/2)²), and the sign
        // points each knee outward. Example: H = 220 gives L ≈ 53.9; a distance of 80 gives an
        // offset of about 36.
        for (int yon = -1; yon <= 1; yon += 2) {
            int ilk = yon < 0 ? 0 : 6;
            float usx = kalcaX + yon * H * 0.055f;
            float usy = kalcaY;
            float ayakX = kx + animC[yon < 0 ? 8 : 10] * yon * H;
            float ayakY = ay - animC[yon < 0 ? 9 : 11] * H - zipla;
            float mx = ayakX - usx, my = ayakY - usy;
            float uz = (float) Math.sqrt(mx * mx + my * my);
            float ust = omuz + omuz - 1f;
            if (uz > ust) {
                ayakX = usx + mx / uz * ust; ayakY = usy + my / uz * ust;
                mx = ayakX - usx; my = ayakY - usy; uz = ust;
            }
            float sap = (float) Math.sqrt(Math.max(0, omuz * omuz - uz * uz / 4));
            float nx = -my / Math.max(1, uz);
            float ny = mx / Math.max(1, uz);
            if (yon * nx < 0) { nx = -nx; ny = -ny; }
            uzuv[ilk] = usx; uzuv[ilk + 1] = usy;
            uzuv[ilk + 2] = usx + mx / 2 + nx * sap;
            uzuv[ilk + 3] = usy + my / 2 + ny * sap;
            uzuv[ilk + 4] = ayakX; uzuv[ilk + 5] = ayakY;
        }
        // Shoulders sit either side of the neck point along the torso line. Angles are measured
        // from straight down (x by sine, y by cosine) and mirrored by side: the upper arm adds
        // half the torso tilt, and the forearm adds the elbow angle to the upper arm.
        for (int yon = -1; yon <= 1; yon += 2) {
            int ilk = 12 + (yon < 0 ? 0 : 6);
            float ux = basX + yon * ox, uy = basY + yon * oy + H * 0.025f;
            double as = Math.toRadians(animC[yon < 0 ? 4 : 6]) * yon + 0.5 * sapr;
            double fs = Math.toRadians(animC[yon < 0 ? 5 : 7]) * yon + as;
            float px = (float) Math.sin(as) * uLen + ux;
            float py = (float) Math.cos(as) * uLen + uy;
            uzuv[ilk] = ux; uzuv[ilk + 1] = uy; uzuv[ilk + 2] = px; uzuv[ilk + 3] = py;
            uzuv[ilk + 4] = px + (float) Math.sin(fs) * aLen;
            uzuv[ilk + 5] = py + (float) Math.cos(fs) * aLen;
        }
        // During the turn all 12 limb x coordinates scale toward the hip by hareket.
        if (hareket != 1) {
            for (int i = 0; i < 24; i += 2) uzuv[i] = kalcaX + (uzuv[i] - kalcaX) * hareket;
        }
        float govX = kalcaX + (basX - kalcaX) * 1f;
        float gov = Math.abs(hareket) * ox;
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // önce dış hat, sonra dolgu
        for (int i = 0; i < 2; i++) {
            // Outline alpha is 50 at rest and up to 120 on the pulse.
            int konTur = i == 0 ? argb(Math.round(70 * d + 50), r(renk), g(renk), b(renk))
                    : 0;
            float pay = i == 0 ? H * 0.05f : 0;
            p.setStyle(Paint.Style.STROKE);
            // bacaklar
            for (int k = 0; k < 2; k++) {
                int b = k * 6;
                p.setColor(i == 0 ? konTur : golge);
                p.setStrokeWidth(H * 0.075f + pay);
                c.drawLine(uzuv[b], uzuv[b + 1], uzuv[b + 2], uzuv[b + 3], p);
                p.setStrokeWidth(H * 0.06f + pay);
                c.drawLine(uzuv[b + 2], uzuv[b + 3], uzuv[b + 4], uzuv[b + 5], p);
                // Feet, hands and the inner head are drawn only in the fill pass.
                if (i == 1) {
                    // ayak
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xff1a1030);
                    float dp = k == 0 ? -1 : 1;
                    c.drawOval(uzuv[b + 4] - H * 0.045f + dp * H * 0.015f,
                            uzuv[b + 5] - H * 0.02f,
                            uzuv[b + 4] + H * 0.045f + dp * H * 0.015f,
                            uzuv[b + 5] + H * 0.022f, p);
                    p.setStyle(Paint.Style.STROKE);
                }
            }
            // gövde — omuzlar vücut eğimine uysun
            p.setStyle(Paint.Style.FILL);
            sekil.reset();
            sekil.moveTo(govX - gov - H * 0.01f, basY - oy + H * 0.02f);
            sekil.lineTo(govX + gov + H * 0.01f, basY + oy + H * 0.02f);
            sekil.lineTo(kalcaX + Math.abs(hareket) * (H * 0.06f) + pay, kalcaY - H * 0.12f);
            sekil.lineTo(kalcaX + Math.abs(hareket) * (H * 0.075f) + pay, kalcaY + H * 0.02f);
            sekil.lineTo(kalcaX - Math.abs(hareket) * (H * 0.075f) - pay, kalcaY + H * 0.02f);
            sekil.lineTo(kalcaX - (H * 0.06f) * Math.abs(hareket) - pay, kalcaY - H * 0.12f);
            sekil.close();
            // The outline pass strokes the torso 2·pay wide; the fill pass uses a vertical
            // gradient that turns dark while the figure faces away.
            if (i == 0) {
                p.setColor(konTur);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(pay * 2);
                c.drawPath(sekil, p);
                p.setStyle(Paint.Style.FILL);
            } else {
                p.setShader(new LinearGradient(0, basY, 0, kalcaY,
                        hareket < 0 ? golge : aydinlik, renk, Shader.TileMode.CLAMP));
                c.drawPath(sekil, p);
                p.setShader(null);
            }

            // kollar
            p.setStyle(Paint.Style.STROKE);
            for (int k = 0; k < 2; k++) {
                int b = k * 6 + 12;
                p.setColor(i == 0 ? konTur : renk);
                p.setStrokeWidth(H * 0.055f + pay);
                c.drawLine(uzuv[b], uzuv[b + 1], uzuv[b + 2], uzuv[b + 3], p);
                p.setStrokeWidth(H * 0.047f + pay);
                c.drawLine(uzuv[b + 2], uzuv[b + 3], uzuv[b + 4], uzuv[b + 5], p);
                if (i == 1) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(aydinlik);
                    c.drawCircle(uzuv[b + 4], uzuv[b + 5], H * 0.03f, p);
                    p.setStyle(Paint.Style.STROKE);
                }
            }

            // kafa
            double basAci = sapr + Math.toRadians(animC[3]);
            // The head sits 0.1·H along the torso tilt plus the head tilt and dips slightly on the
            // pulse.
            float baX = basX + (float) Math.sin(basAci) * H * 0.1f;
            float baY = basY - (float) Math.cos(basAci) * H * 0.1f + d * H * 0.012f;
            p.setColor(i == 0 ? konTur : renk);
            p.setStrokeWidth(H * 0.04f + pay);
            c.drawLine(basX, basY, baX, baY + H * 0.04f, p);
            p.setStyle(Paint.Style.FILL);
            if (i == 0) {
                c.drawCircle(baX, baY, H * 0.075f + pay, p);
            } else {
                // Dancer 0 gets a tail curve that swings with the step phase, at 10% while
                // stopped.
                if (dansci == 0) {
                    float f = (float) Math.sin((dz + 0.35f) * Math.PI * 2) * H * 0.06f
                            * (caliyor ? 1f : 0.1f);
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(golge);
                    p.setStrokeWidth(H * 0.035f);
                    sekil.reset();
                    sekil.moveTo(baX + H * 0.04f, baY - H * 0.05f);
                    sekil.quadTo(baX + H * 0.12f + f, baY - H * 0.04f,
                            baX + H * 0.1f + f * 1.6f, baY + H * 0.08f);
                    c.drawPath(sekil, p);
                    p.setStyle(Paint.Style.FILL);
                }
                p.setShader(new RadialGradient(baX - H * 0.02f, baY - H * 0.025f, H * 0.085f,
                        new int[]{hareket < 0 ? golge : aydinlik, renk}, null, Shader.TileMode.CLAMP));
                c.drawCircle(baX, baY, H * 0.072f, p);
                p.setShader(null);
            }
        }
        // Sets cap, join and style back to BUTT, MITER and FILL after this figure's round strokes.
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeJoin(Paint.Join.MITER);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Pose buffers: start pose, next pose, and the blended pose that figur draws; shared by all
     * three dancers in turn.
     */
    private final float[] animA = new float[13], animB = new float[13], animC = new float[13];

    // === 3 Kıvılcım ===
    private void kivilcim(Canvas c, float kx, float ky, float kar, float[] s, float d, long el) {
        // Up to four bursts, one per recent beat, each with 20 to 65 sparks depending on energy. A
        // spark's angle (0 to 359.9°), speed (140 to 399 px/s) and colour come from a seed of beat
        // and index, so each burst is the same every frame without stored particles. A gravity
        // term adds 40·t² px downward.
        float vurus = 60000f / tempo();
        long vi = vurusSayi(el);
        int adet = Math.round(enerji() * 45) + 20;
        int kayma = Math.round(tonKaydi(el));
        p.setStyle(Paint.Style.FILL);
        for (int shot = 0; shot < 4; shot++) {
            long sv = vi - shot;
            float yas = (el - sv * vurus) / 1000f;
            if (yas < 0 || !Muzik.caliyor) continue;
            for (int i = 0; i < adet; i++) {
                long tohum = (sv * 7919L + i * 104729L) & 0x7fffffffL;
                double aci = (tohum % 3600) / 10.0 * Math.PI / 180.0;
                double hiz = 140 + tohum % 260;
                float ox = kx + (float) (Math.cos(aci) * hiz * yas);
                float oy = ky + (float) (Math.sin(aci) * hiz * yas) + yas * 40 * yas;
                // Sparks fade out over 2.2 s; fully faded ones are skipped.
                int a = Math.round(255 * Math.max(0, 1f - yas / 2.2f));
                if (a <= 0) continue;
                long tur = tohum % 3;
                int rk = ton(tur == 0 ? PEMBE : tur == 1 ? CAM : 0xfffde047, kayma);
                // kuyruk çizgisi
                float once = yas - 0.06f;
                float onceP = Math.max(0, once);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f);
                p.setColor(argb(a / 2, r(rk), g(rk), b(rk)));
                c.drawLine(kx + (float) (onceP * (Math.cos(aci) * hiz)),
                        ky + (float) (Math.sin(aci) * hiz * onceP) + once * 40 * once, ox, oy, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(argb(a, r(rk), g(rk), b(rk)));
                c.drawCircle(ox, oy, 3 + tohum % 5, p);
            }
        }
        // Core radius grows with the pulse and band 1.
        float cr = kar * 0.08f + d * 40 + s[1] * 30;
        p.setShader(new RadialGradient(kx, ky, cr * 2.4f,
                new int[]{0xffffffff, ton(0xfff0abfc, kayma), 0x00a855f7},
                new float[]{0, 0.35f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(kx, ky, cr * 2.4f, p);
        p.setShader(null);
    }

    // === ortak çizimciler ===
    void nota(Canvas c, float mx, float my, float boy, int rk) {
        // Draws two note heads, their stems and a thick beam, all scaled by boy around (mx, my);
        // it leaves p in FILL with no shader.
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(rk);
        float rr = boy * 0.2f;
        c.drawOval(mx - boy * 0.42f - rr, my + rr - rr * 0.75f,
                mx - boy * 0.42f + rr, my + rr + rr * 0.75f, p);
        c.drawOval(mx + boy * 0.18f - rr, my + boy * 0.1f - rr * 0.75f,
                mx + boy * 0.18f + rr, my + boy * 0.1f + rr * 0.75f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2f, boy * 0.08f));
        p.setStrokeCap(Paint.Cap.BUTT);
        float s1x = mx - boy * 0.42f + rr * 0.9f;
        c.drawLine(s1x, my + rr, s1x, my - boy * 0.32f, p);
        float s2x = mx + boy * 0.18f + rr * 0.9f;
        c.drawLine(s2x, my + boy * 0.1f, s2x, my - boy * 0.42f, p);
        p.setStrokeWidth(Math.max(3f, boy * 0.13f));
        c.drawLine(s1x, my - boy * 0.32f, s2x, my - boy * 0.42f, p);
        p.setStyle(Paint.Style.FILL);
    }

    private void durakla(Canvas c, float mx, float my, float boy, int rk) {
        // Draws two rounded bars; it expects p in FILL with no shader, as bant leaves it.
        p.setColor(rk);
        float gw = boy * 0.5f, gh = boy * 0.6f, ara = boy * 0.15f;
        r.set(mx - gw, my - gh, mx - ara, my + gh);
        c.drawRoundRect(r, 3, 3, p);
        r.set(mx + ara, my - gh, mx + gw, my + gh);
        c.drawRoundRect(r, 3, 3, p);
    }

    private void metin(Canvas c, String s, float x, float y, float sz, int rk, int a) {
        tp.setTypeface(orta);
        tp.setTextSize(sz);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setColor(rk);
        // setAlpha replaces the alpha of rk with a.
        tp.setAlpha(a);
        c.drawText(s, x, y, tp);
    }

    /**
     * Must use the same face as metin so the fit test in bant matches what is drawn.
     */
    private float metniGenislik(String s, float sz) {
        tp.setTypeface(orta);
        tp.setTextSize(sz);
        return tp.measureText(s);
    }

    private float metniGenislikKalin(String s, float sz) {
        tp.setTypeface(kalin);
        tp.setTextSize(sz);
        return tp.measureText(s);
    }

    private static int argb(int a, int rr, int gg, int bb) {
        // Only alpha is clamped; the colour channels are OR-ed in unmasked, so callers pass values
        // already in 0..255.
        return (Math.max(0, Math.min(255, a)) << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Converts RGB to HSV, rotates the hue by the given degrees and converts back, keeping the
     * original alpha. Shifts below 0.5° and greys are returned unchanged. Example: pure red
     * shifted by 120° gives hue 120, case 2, pure green.
     */
    private static int ton(int tabanRenk, float kaymaDerece) {
        if (Math.abs(kaymaDerece) < 0.5f) return tabanRenk;
        int rr = r(tabanRenk), gg = g(tabanRenk), bb = b(tabanRenk);
        float mx = Math.max(rr, Math.max(gg, bb));
        float fark = mx - Math.min(rr, Math.min(gg, bb));
        if (fark == 0) return tabanRenk;
        float dOran = fark / mx, parlaklik = mx / 255f;
        // The red-max branch can give a negative hue; the next line wraps the result into 0..360.
        float h = mx == rr ? (((gg - bb) / fark) % 6) : mx == gg ? ((bb - rr) / fark + 2) : ((rr - gg) / fark + 4);
        h = ((h * 60 + kaymaDerece) % 360 + 360) % 360;
        float c = parlaklik * dOran, x = c * (1 - Math.abs(h / 60 % 2 - 1)), m = parlaklik - c;
        float kr = 0, yl = 0, mv = 0;
        switch ((int) (h / 60)) {
            case 0: kr = c; yl = x; break;
            case 1: kr = x; yl = c; break;
            case 2: yl = c; mv = x; break;
            case 3: yl = x; mv = c; break;
            case 4: kr = x; mv = c; break;
            default: kr = c; mv = x; break;
        }
        return argb(tabanRenk >>> 24, Math.round((kr + m) * 255), Math.round((yl + m) * 255), Math.round((mv + m) * 255));
    }

    /**
     * Mixes per channel: k = 0 gives A and k = 1 gives B. The result is always fully opaque, so
     * callers that need alpha rebuild it with argb.
     */
    private static int karis(int A, int B, float k) {
        return argb(255, Math.round(r(A) + (r(B) - r(A)) * k),
                Math.round(g(A) + (g(B) - g(A)) * k), Math.round(b(A) + (b(B) - b(A)) * k));
    }

    /**
     * Channel extractors for ARGB ints; they ignore alpha.
     */
    private static int b(int v) { return v & 0xff; }

    private static int g(int v) { return (v >> 8) & 0xff; }

    private static int r(int v) { return (v >> 16) & 0xff; }

}
