/*
 * Runs a background loop that chooses one vehicle camera, opens it through a native library and
 * publishes each frame as a Bitmap for ciz to draw on a Canvas. The target camera comes from four
 * inputs in priority order: a bench trial sequence, the turn-signal feature, a manual toggle, and
 * then vetoes from gear value 2 and a stock 360 property. Mode setters such as denemeIlerle,
 * elleDegis and kipDegis only change shared volatile fields, and the loop acts on those fields on
 * its next pass. For the flattened view, per-camera remap tables are built once from a 520-byte
 * calibration file and cached.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * All members are static, so there is a single shared camera state and at most one loop thread per
 * process, guarded in baslat by the field is.
 */
final class Kamera {

    /**
     * Device numbers passed to the native ac call; ad labels any other number as "video" plus the
     * number, and blok maps these four to calibration blocks 0 to 3.
     */
    static final int ARKA = 17, SOL = 16, SAG = 14, ON = 15;

    /**
     * Index into KIP_AD; the other three indices are passed straight to the native kare call as
     * its kip argument.
     */
    static final int KIP_DUZ = 3;
    static final String[] KIP_AD = {"TEK YARI", "BİRLEŞİK", "BİRLEŞİK-TERS", "DÜZ"};

    /**
     * Output size of the flattened view, and its horizontal field of view in degrees, which tablo
     * turns into a focal length.
     */
    static final int DUZ_W = 720, DUZ_H = 480;
    static final double DUZ_GORUS = 140;

    /**
     * Set in the static initializer; when false, baslat never starts the loop and denemeIlerle
     * refuses to run.
     */
    static boolean yerel;
    static String yerelHata = "";

    static {
        // Any Throwable is caught, including UnsatisfiedLinkError, so a missing library leaves the
        // class usable and records the reason in yerelHata.
        try { System.loadLibrary("evbkamera"); yerel = true; }
        catch (Throwable t) { yerelHata = t.getClass().getSimpleName() + ": " + t.getMessage(); }
    }

    /**
     * Written by the loop thread and read by ciz; goruntu is the latest finished frame, and it is
     * set to null whenever the camera closes.
     */
    static volatile Bitmap goruntu;
    /**
     * Device number of the open stream, or -1 when none is open; only the loop thread changes it.
     */
    static volatile int aktif = -1;
    static volatile String not = "";
    /**
     * elapsedRealtime of the last good frame; ciz marks the image as frozen once this is more than
     * 600 ms old.
     */
    static volatile long sonKareEl = 0;
    /**
     * Screen rectangle of the last drawn image, emptied when nothing is drawn.
     */
    static final RectF yer = new RectF();

    /**
     * Trial order walked by denemeIlerle; denemeSira indexes it, and -1 means no trial is running.
     */
    private static final int[] DENEME_SIRA = {ON, SAG, SOL, ARKA};
    static volatile int denemeSira = -1;

    /**
     * Read once per frame by the loop, so a change from kipDegis takes effect on the next frame
     * without reopening the camera.
     */
    static volatile int kip = KIP_DUZ;
    static volatile boolean sinyalAcik = false;
    @SuppressWarnings("FieldCanBeLocal")
    private static SharedPreferences ayar;

    /**
     * Safe to call more than once while the thread is running. If the native library did not load,
     * is stays null, so each later call rereads the preferences and logs again.
     */
    static void baslat(Context c) {
        if (is != null) return;
        try {
            ayar = c.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
            sinyalAcik = ayar.getBoolean("sinyalKamera", false);
            // The modulo wraps a stored value that is larger than the name table, for example 5
            // becomes 1.
            kip = ayar.getInt("kameraKip688", KIP_DUZ) % KIP_AD.length;
        } catch (Throwable ignore) {}
        kalibOku();
        Kutuk.yaz("kamera: yerel kitaplık " + (yerel ? "yüklendi" : "YÜKLENMEDİ · " + yerelHata)
                + " · sinyal kamerası " + (sinyalAcik ? "AÇIK" : "kapalı")
                + " · kip " + KIP_AD[kip % KIP_AD.length] + " · kalibrasyon " + kalibDurum, true);
        // The calibration is read and the status logged even without the library, but no loop
        // thread is started.
        if (!yerel) return;
        is = new Thread(Kamera::dongu, "kamera");
        is.setDaemon(true);
        is.start();
    }

    /**
     * If baslat has not set ayar yet, the resulting NullPointerException is swallowed: the flag
     * still flips for this run but is not saved.
     */
    static void sinyalDegis() {
        sinyalAcik = !sinyalAcik;
        try { ayar.edit().putBoolean("sinyalKamera", sinyalAcik).apply(); } catch (Throwable ignore) {}
        Kutuk.yaz("kamera: sinyal kamerası " + (sinyalAcik ? "AÇILDI" : "kapatıldı"), true);
    }

    /**
     * Cycles 0→1→2→3→0 and saves the value under the same key that baslat reads.
     */
    static void kipDegis() {
        kip = (kip + 1) % KIP_AD.length;
        try { ayar.edit().putInt("kameraKip688", kip).apply(); } catch (Throwable ignore) {}
        Kutuk.yaz("kamera: kip " + KIP_AD[kip], true);
    }

    /**
     * Each call moves one step: -1→0 (ÖN)→1 (SAĞ)→2 (SOL)→3 (ARKA)→-1. Only starting from -1 needs
     * gear 1 and speed 0; later steps skip that check, but the loop itself ends the trial once
     * either value changes.
     */
    static String denemeIlerle() {
        if (!yerel) return "Kamera kitaplığı yüklenmedi: " + yerelHata;
        int vites = tam("arcsoft.avm.mCurCarGear", -1);
        int hız = tam("arcsoft.avm.mCurCarSpeed", -1);
        if (denemeSira < 0 && (vites != 1 || hız != 0)) {
            return "Kamera denemesi yalnız P'de ve araç dururken (vites " + vites + ", hız " + hız + ")";
        }
        // From index 3, 3+1 is not below 4, so the sequence wraps to -1 and the trial ends.
        int sira = (denemeSira + 1 < DENEME_SIRA.length) ? denemeSira + 1 : -1;
        denemeSira = sira;
        Kutuk.yaz("kamera: DENEME " + (sira < 0 ? "kapatıldı (elle)" : "→ " + ad(DENEME_SIRA[sira])), true);
        return sira < 0 ? "Kamera denemesi kapandı"
                : "Kamera denemesi: " + ad(DENEME_SIRA[sira]) + " (" + KIP_AD[kip] + ")";
    }

    /**
     * Manual camera choice, or -1 when off; the loop clears it above 50 km/h and when its camera
     * fails.
     */
    static volatile int elle = -1;
    private static final int[] ELLE_SIRA = {ON, SAG, SOL};

    /**
     * Cameras whose two raw captures are finished; the loop sets hamDeneme to 2 for these so they
     * are not captured again.
     */
    private static final Set<Integer> hamAlindi = new HashSet<>();

    /**
     * Acts as a toggle. When turning on, it always starts with ÖN, and only speed can block it.
     * With gear 2 the choice is still stored, but the loop keeps the target at -1 until the gear
     * changes.
     */
    static String elleDegis() {
        if (elle >= 0) {
            elle = -1;
            Kutuk.yaz("kamera: 360 tuşu → kapatıldı", true);
            return "Kamera kapandı";
        }
        int vites = tam("arcsoft.avm.mCurCarGear", -1);
        int hız = tam("arcsoft.avm.mCurCarSpeed", -1);
        // A speed above 50 refuses the request; an unreadable speed gives -1 and is allowed.
        if (hız > 50) {
            Kutuk.yaz("kamera: 360 tuşu → açılmadı · hız " + hız, true);
            return "Kamera 50 km/s üstünde açılmaz";
        }
        elle = ON;
        Kutuk.yaz("kamera: 360 tuşu → ÖN · vites " + vites + " hız " + hız, true);
        if (vites == 2) {
            return "Geri viteste aracın kendi kamerası açık — ileri vitese geçince ÖN kamera gelir";
        }
        return "ÖN kamera · görüntüye dokun: sonraki · 360 tuşu: kapat";
    }

    /**
     * Advances through ELLE_SIRA, so ÖN→SAĞ→SOL→ÖN; if elle is not in the list, for example -1, i
     * stays 0 and the result is SAĞ.
     */
    static String elleIlerle() {
        int i = 0;
        for (int k = 0; k < ELLE_SIRA.length; k++) if (ELLE_SIRA[k] == elle) i = k;
        elle = ELLE_SIRA[(i + 1) % ELLE_SIRA.length];
        Kutuk.yaz("kamera: 360 tuşu → " + ad(elle), true);
        return ad(elle) + " kamera";
    }

    static String ad(int id) {
        switch (id) {
            case SOL: return "SOL";
            case ON:  return "ÖN";
            case SAG: return "SAĞ";
            case ARKA: return "ARKA";
            default: return "video" + id;
        }
    }

    /**
     * Return code contract as the loop uses it: 0 means a frame was written into dst, 1 is counted
     * as a timeout, and any other value is counted as an error.
     */
    private static native int kare(int[] dst, int[] outWH, int[] meta, int kip, int timeoutMs);
    private static native int duz(int[] dst, int[] haritalar, int w, int h, int[] meta, int timeoutMs);
    /**
     * Returns the byte count written into dst; values of 0 or less are logged as failures. The
     * loop reads info as width, height, row bytes and sequence.
     */
    private static native int ham(byte[] dst, int[] info, int timeoutMs);
    private static native String ac(int id);
    private static native void kapat();

    /**
     * Four rows of 16 doubles, set only when every row passes the range check in kalibOku; null
     * disables the flattened mode.
     */
    private static double[][] kalib;
    static String kalibDurum = "";

    private static Thread is;
    /**
     * Cached remap tables indexed by blok; each holds 720×480 ints, which is about 1.38 MB.
     */
    private static final int[][] lut = new int[4][];

    /**
     * Runs forever on the daemon thread. While a camera is open, the loop does not sleep, because
     * the native 120 ms timeout paces each pass; with nothing open it sleeps 120 ms between
     * checks.
     */
    private static void dongu() {
        int[] px = new int[DUZ_W * DUZ_H];
        int[] wh = new int[2];
        int[] meta = new int[4];
        Bitmap[] bmp = new Bitmap[2];
        // Last failed open time, indexed directly by device number, so ids must stay below 20.
        long[] sonDeneme = new long[20];
        long denemeBas = 0, ilkKare = 0;
        int kare = 0, hata = 0, zamanAsimi = 0;
        int bmpSıra = 0, toplamKare = 0; long toplamMs = 0; long izZaman = 0;
        String sonSur = "";
        long sinyalZaman = 0; int sinyalYön = 0;
        byte[] ham = null; int hamDeneme = 0;
        // Builds all four tables up front so the first flattened frame does not stall on building
        // a table.
        tablolariKur();
        while (true) {
            try {
                long now = SystemClock.elapsedRealtime();
                int vites = tam("arcsoft.avm.mCurCarGear", -1);
                int hız = tam("arcsoft.avm.mCurCarSpeed", -1);
                int sinyal = tam("arcsoft.avm.mCurCarTurnLamp", 0);
                String sur = prop("arcsoft.avm.ActivityLifecycle");
                // While the stock 360 property reads "Start", the target is forced to -1 below,
                // which releases the camera.
                boolean stok360 = "Start".equals(sur);
                if (!sur.equals(sonSur)) {
                    sonSur = sur;
                    if (aktif >= 0 || denemeSira >= 0)
                        Kutuk.yaz("kamera: stok 360 → " + sur + (stok360 ? " · Nabız kamerayı BIRAKIR" : ""), true);
                }

                // Each later rule fills hedef only if it is still -1, so trial beats signal and
                // signal beats manual; the gear 2 and stock checks then override everything.
                int hedef = -1; String neden = "";
                int sira = denemeSira;
                if (sira >= 0) {
                    // Leaving gear 1 or moving ends the trial here. The trial is not paused.
                    if (vites == 1 && hız <= 0) { hedef = DENEME_SIRA[sira]; neden = "DENEME · P"; }
                    else { Kutuk.yaz("kamera: DENEME kapandı · vites " + vites + " hız " + hız, true);
                           denemeSira = -1; not = "deneme kapandı (P'den çıkıldı)"; }
                }
                if (hedef < 0 && sinyalAcik) {
                    // Signal values 1 and 2 choose SOL or SAĞ, and the choice is held for 2000 ms
                    // after the last reading. This means a blinking lamp that reads 0 between
                    // flashes keeps the side camera open.
                    if (sinyal == 1 || sinyal == 2) { sinyalYön = sinyal; sinyalZaman = now; }
                    if (sinyalYön != 0 && now - sinyalZaman < 2000) {
                        if (vites == 4 && hız >= 0 && hız <= 50) {
                            hedef = sinyalYön == 1 ? SOL : SAG; neden = "SİNYAL";
                        }
                    } else sinyalYön = 0;
                }
                if (elle >= 0 && hız > 50) {
                    Kutuk.yaz("kamera: 360 tuşu kapandı · hız " + hız, true);
                    elle = -1; not = "kamera kapandı (50 km/s üstü)";
                }
                if (hedef < 0 && elle >= 0) { hedef = elle; neden = "360 TUŞU"; }
                if (vites == 2 || stok360) hedef = -1;
                // A device that failed within the last 10 s is skipped. Because this sets hedef to
                // -1, an open camera is not kept in that case, so the following switch closes it.
                if (hedef >= 0 && now - sonDeneme[hedef] < 10_000) hedef = -1;

                // Closes the old stream before opening the new one, since only one native stream
                // is handled at a time.
                if (hedef != aktif) {
                    if (aktif >= 0) {
                        kapat();
                        Kutuk.yaz(String.format(Locale.US,
                                "kamera: %s kapandı · %d kare · %.1f sn · ilk kare %s · zaman aşımı %d · hata %d%s",
                                ad(aktif), kare, (now - denemeBas) / 1000f,
                                ilkKare > 0 ? (ilkKare - denemeBas) + " ms" : "GELMEDİ", zamanAsimi, hata,
                                vites == 2 ? " · (geri vites)" : stok360 ? " · (stok 360)" : ""), true);
                        aktif = -1; goruntu = null;
                    }
                    if (hedef >= 0) {
                        denemeBas = SystemClock.elapsedRealtime();
                        String sonuc = ac(hedef);
                        long acmaMs = SystemClock.elapsedRealtime() - denemeBas;
                        Kutuk.yaz("kamera: " + ad(hedef) + " (video" + hedef + ", " + neden
                                + ", vites " + vites + ", hız " + hız + ") " + acmaMs + " ms · " + sonuc, true);
                        // The open counts as successful only when the returned text contains "AKIŞ
                        // BAŞLADI" and does not start with "✗"; any other result starts the 10 s
                        // back-off for that device.
                        if (sonuc.startsWith("✗") || !sonuc.contains("AKIŞ BAŞLADI")) {
                            sonDeneme[hedef] = now;
                            not = ad(hedef) + ": " + sonuc;
                        } else {
                            aktif = hedef; not = ""; ilkKare = 0; toplamMs = 0; kare = 0; hata = 0; zamanAsimi = 0; toplamKare = 0;
                            // A value of 2 disables raw capture for cameras already in hamAlindi.
                            hamDeneme = hamAlindi.contains(hedef) ? 2 : 0;
                            izZaman = denemeBas;
                        }
                        // Runs once per process, on the first open attempt during a trial, whether
                        // or not that open succeeded.
                        if (denemeSira >= 0 && !kalibYazildi) {
                            kalibYazildi = true;
                            kalibYaz();
                        }
                    }
                }

                if (aktif >= 0) {
                    // Raw capture only happens during a trial, after the first frame, and when
                    // Nabiz.olcumKanali() is true. Attempt n waits until n seconds after the open:
                    // the first at 1 s, the second at 2 s.
                    if (denemeSira >= 0 && hamDeneme < 2 && Nabiz.olcumKanali() && ilkKare > 0
                            && SystemClock.elapsedRealtime() - denemeBas >= (hamDeneme + 1) * 1000L) {
                        if (ham == null) ham = new byte[DUZ_W * DUZ_H * 2];
                        int[] hamMeta = new int[4];
                        int hamLen = ham(ham, hamMeta, 200);
                        hamDeneme++;
                        if (hamDeneme >= 2) hamAlindi.add(aktif);
                        if (hamLen > 0) hamYaz(aktif, hamDeneme, ham, hamLen, hamMeta);
                        else Kutuk.yaz("kamera-ham: " + ad(aktif) + " " + hamDeneme + "/2 alınamadı · " + hamLen, true);
                    } else {
                        long bas = SystemClock.elapsedRealtime();
                        int secilenKip = kip;
                        // When the flattened mode has no table (no valid calibration), it falls
                        // back to native mode 1 for this frame.
                        int[] harita = secilenKip == KIP_DUZ ? tablo(aktif) : null;
                        if (secilenKip == KIP_DUZ && harita == null) secilenKip = 1;
                        int d;
                        if (harita != null) {
                            d = duz(px, harita, DUZ_W, DUZ_H, meta, 120);
                            wh[0] = DUZ_W;
                            wh[1] = DUZ_H;
                        } else d = kare(px, wh, meta, secilenKip, 120);
                        long bit = SystemClock.elapsedRealtime();
                        if (d == 0) {
                            int w = wh[0], h = wh[1];
                            // Two Bitmaps alternate: goruntu points at the one just filled while
                            // the next frame is written into the other, so ciz never reads a
                            // Bitmap that is being overwritten.
                            Bitmap b = bmp[bmpSıra];
                            if (b == null || b.getWidth() != w || b.getHeight() != h) {
                                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                bmp[bmpSıra] = b;
                            }
                            b.setPixels(px, 0, w, 0, 0, w, h);
                            goruntu = b; bmpSıra ^= 1; sonKareEl = bit;
                            toplamKare++; kare++; toplamMs += bit - bas;
                            if (ilkKare == 0) {
                                ilkKare = bit;
                                Kutuk.yaz(String.format(Locale.US,
                                        "kamera: %s İLK KARE %d ms · %dx%d (%s) · sıra %d · bayrak 0x%x · üst/alt yarı parlaklık %d/%d",
                                        ad(aktif), bit - denemeBas, w, h, KIP_AD[secilenKip], meta[0], meta[1], meta[2], meta[3]), true);
                            }
                        } else if (d == 1) {
                            zamanAsimi++;
                        } else {
                            hata++;
                            if (hata <= 3) Kutuk.yaz("kamera: " + ad(aktif) + " kare hatası " + d, true);
                        }
                        // A camera that gives no frame within 3 s of opening is closed and put on
                        // back-off. A manual choice for it is cleared, and a trial ends
                        // completely.
                        if (ilkKare == 0 && bit - denemeBas > 3000) {
                            Kutuk.yaz("kamera: " + ad(aktif) + " 3 sn'de KARE GELMEDİ (zaman aşımı " + zamanAsimi
                                    + ", hata " + hata + ") → bırakıldı", true);
                            not = ad(aktif) + ": kare gelmedi"; sonDeneme[aktif] = bit; if (elle == aktif) elle = -1;
                            kapat(); aktif = -1; goruntu = null;
                            if (denemeSira >= 0) denemeSira = -1;
                            continue;
                        }
                        // Every 5 s the counters since the last report are logged and reset; the
                        // per-frame time includes the native wait.
                        if (bit - izZaman >= 5000) {
                            Kutuk.yaz(String.format(Locale.US,
                                    "kamera: %s akıyor · %d kare/5 sn · kare başı %.1f ms (bekleme dahil) · %s · parlaklık %d/%d",
                                    ad(aktif), toplamKare, toplamKare > 0 ? toplamMs / (float) toplamKare : 0,
                                    KIP_AD[secilenKip], meta[2], meta[3]), false);
                            toplamKare = 0; toplamMs = 0; izZaman = bit;
                        }
                        // The error count is not reset while streaming, so 51 errors in total on
                        // one open stream drop that camera.
                        if (hata > 50) {
                            Kutuk.yaz("kamera: " + ad(aktif) + " çok hata → bırakıldı", true);
                            sonDeneme[aktif] = bit; if (elle == aktif) elle = -1; kapat(); aktif = -1; goruntu = null; denemeSira = -1;
                        }
                    }
                    // Skips the sleep below while streaming.
                    continue;
                }
                Thread.sleep(120);
            } catch (Throwable t) {
                Kutuk.yaz("kamera: ✗ " + t, true);
                try { kapat(); } catch (Throwable ignore) {}
                aktif = -1; goruntu = null; denemeSira = -1; elle = -1;
                try { Thread.sleep(2000); } catch (InterruptedException ignore) {}
            }
        }
    }

    /**
     * Compresses the first n bytes with GZIP and logs them as one Base64 line with no line breaks,
     * together with the four meta values.
     */
    private static void hamYaz(int cam, int deneme, byte[] d, int n, int[] m) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(d, 0, n);
            }
            String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            Kutuk.yaz("kamera-ham: " + ad(cam) + " video" + cam + " " + deneme + "/2 · "
                    + m[0] + "x" + m[1] + " satır " + m[2] + " B · sıra " + m[3]
                    + " · " + n + " B ham · gz " + bos.size() + " B · " + b64, true);
        } catch (Throwable t) {
            Kutuk.yaz("kamera-ham: " + ad(cam) + " yazılamadı · " + t, true);
        }
    }

    /**
     * Size of the calibration read: an 8-byte header, then 4 blocks of 128 bytes, ending at
     * 8+4×128 = 520.
     */
    private static final int KALIB_N = 520;

    /**
     * A short file, a failed range check or a read error leaves kalib null and records the reason
     * in kalibDurum.
     */
    private static void kalibOku() {
        try (FileInputStream fis = new FileInputStream("/configure/camera_calibdata.bin")) {
            byte[] b = new byte[KALIB_N];
            int off = 0;
            while (off < KALIB_N) {
                int n = fis.read(b, off, KALIB_N - off);
                if (n <= 0) break;
                off += n;
            }
            // read can return fewer bytes than asked, so the loop above keeps reading until all
            // 520 bytes arrive or the stream ends.
            if (off < KALIB_N) { kalibDurum = "kısa (" + off + " B)"; return; }
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            double[][] k = new double[4][16];
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 16; j++) k[i][j] = bb.getDouble(8 + i * 128 + j * 8);
            for (double[] cam : k) {
                // All four blocks must pass these range checks, otherwise none of them is used.
                if (!(cam[0] > 50 && cam[0] < 1000 && cam[1] > 50 && cam[1] < 1000
                        && cam[2] > 100 && cam[2] < 620 && cam[3] > 100 && cam[3] < 380
                        && Math.abs(cam[6]) < 2 && Math.abs(cam[7]) < 2)) {
                    kalibDurum = "beklenmeyen değer"; return;
                }
            }
            kalib = k;
            kalibDurum = String.format(Locale.US, "✓ ön fx %.1f fy %.1f cx %.1f cy %.1f k1 %.4f k2 %.4f",
                    k[0][0], k[0][1], k[0][2], k[0][3], k[0][6], k[0][7]);
        } catch (Throwable t) {
            kalibDurum = "yok · " + t.getClass().getSimpleName();
        }
    }

    private static boolean kalibYazildi;

    private static void kalibYaz() {
        File f = new File("/configure/camera_calibdata.bin");
        try (FileInputStream fis = new FileInputStream(f)) {
            int max = 64 * 1024;
            // Reads at most 64 KiB, and logs only the bytes actually read as lowercase hex.
            byte[] b = new byte[(int) Math.min(f.length(), max)];
            int off = 0;
            while (off < b.length) {
                int n = fis.read(b, off, b.length - off);
                if (n <= 0) break;
                off += n;
            }
            StringBuilder hex = new StringBuilder(off * 2);
            for (int i = 0; i < off; i++) hex.append(String.format(Locale.US, "%02x", b[i] & 0xff));
            Kutuk.yaz("kamera-kalib: " + f + " · " + off + " B · " + hex, true);
        } catch (Throwable t) {
            Kutuk.yaz("kamera-kalib: okunamadı · " + t, true);
        }
    }

    /**
     * A failure here is logged only, and tablo is called again per frame.
     */
    private static void tablolariKur() {
        try {
            for (int id : new int[]{ON, ARKA, SOL, SAG}) tablo(id);
        } catch (Throwable t) {
            Kutuk.yaz("kamera: DÜZ tablo kurulamadı · " + t, true);
        }
    }

    /**
     * Returns the cached table or null, and builds it on first use. Since kalib does not change
     * after kalibOku, a table built once stays valid.
     */
    static int[] tablo(int id) {
        int b = blok(id);
        if (kalib == null || b < 0) return null;
        if (lut[b] != null) return lut[b];
        long t0 = SystemClock.elapsedRealtime();
        double[] k = kalib[b];
        double fx = k[0], fy = k[1], cx = k[2], cy = k[3], s = k[4];
        double k1 = k[6], k2 = k[7];
        // Focal length for a 140° horizontal view: 360 / tan(70°) ≈ 131.0 px.
        double f = (DUZ_W / 2.0) / Math.tan(Math.toRadians(DUZ_GORUS / 2.0));
        double ocx = DUZ_W / 2.0, ocy = DUZ_H / 2.0;
        int[] t = new int[DUZ_W * DUZ_H];
        int disarda = 0;
        for (int y = 0; y < DUZ_H; y++) {
            for (int x = 0; x < DUZ_W; x++) {
                double xd = (x - ocx) / f, yd = (y - ocy) / f;
                double r = Math.sqrt(xd * xd + yd * yd);
                // Angle-based distortion model: the angle off the optical axis, rather than the
                // image radius, is expanded with k1 and k2. For example, the left edge x=0 on the
                // centre row gives r ≈ 2.747 and th = 70° ≈ 1.222 rad.
                double th = Math.atan(r), th2 = th * th;
                double rc = th * (1 + k1 * th2 + k2 * th2 * th2);
                // At the exact centre r is 0, so the scale is taken as 1 to avoid dividing zero by
                // zero.
                double sc = r > 1e-9 ? rc / r : 1;
                double xc = xd * sc, yc = yd * sc;
                // k[4] is applied as skew between the two axes.
                double sx = fx * xc + s * yc + cx, sy = fy * yc + cy;
                // The bounds keep sx×16 below 11504 and sy×16 below 7664, so both fit in 16 bits,
                // and a valid entry is never negative and never collides with -1.
                int i = y * DUZ_W + x;
                // kaynak konumu 1/16 piksel hassasiyetle (x << 16) | y; görüş dışı -1
                if (sx < 0 || sy < 0 || sx >= 719 || sy >= 479) { t[i] = -1; disarda++; }
                else t[i] = ((int) (sx * 16) << 16) | (int) (sy * 16);
            }
        }
        lut[b] = t;
        Kutuk.yaz("kamera: DÜZ tablo " + ad(id) + " (blok " + b + ") · "
                + (SystemClock.elapsedRealtime() - t0) + " ms · görüş dışı %"
                + disarda * 100 / t.length, true);
        return t;
    }

    /**
     * Calibration block for each camera; any other id gives -1, and tablo then returns null.
     */
    static int blok(int id) {
        switch (id) {
            case ON: return 0;
            case ARKA: return 1;
            case SOL: return 2;
            case SAG: return 3;
            default: return -1;
        }
    }

    /**
     * Returns false and empties yer when there is no frame or no open camera. Otherwise it clears
     * the column from x0 to x1 and draws the frame at a 3:2 ratio with a status label.
     */
    static boolean ciz(Canvas c, float x0, float x1, long simdi) {
        Bitmap b = goruntu;
        int cam = aktif;
        if (b == null || cam < 0) { yer.setEmpty(); return false; }
        float w = x1 - x0;
        // For example, x0=0 and x1=1200 give h=800, which is capped to 900×600 with
        // cx=(0+1200−900)/2=150.
        float h = w * 2f / 3f;
        if (h > 600) { h = 600; w = 900; }
        float cx = (x0 + x1 - w) / 2f, cy = 70;
        RectF hedef = new RectF(cx, cy, cx + w, cy + h);
        yer.set(hedef);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF000000);
        c.drawRect(x0, 0, x1, AnaEkran.Y, p);
        p.setFilterBitmap(true);
        c.drawBitmap(b, null, hedef, p);
        // More than 600 ms without a new frame turns the label background red and adds "DONDU".
        boolean donuk = simdi - sonKareEl > 600;
        p.setColor(donuk ? 0xCCB00020 : 0xAA000000);
        c.drawRoundRect(new RectF(cx + 10, cy + 10, cx + 470, cy + 52), 10, 10, p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(26);
        p.setTextAlign(Paint.Align.LEFT);
        p.setFakeBoldText(true);
        c.drawText((cam == SOL ? "◀ " : "") + ad(cam) + " KAMERA"
                        + (cam == SAG ? " ▶" : "")
                        + (denemeSira >= 0 ? " · DENEME" : "")
                        + (donuk ? " · DONDU" : ""),
                cx + 22, cy + 41, p);
        if (denemeSira >= 0) {
            p.setTextSize(20);
            p.setColor(0xCC000000);
            c.drawRect(cx, cy + h - 36, cx + w, cy + h, p);
            p.setColor(0xFFFFFFFF);
            c.drawText("üst yarıya dokun: sonraki kamera · alt yarıya dokun: kip ("
                    + KIP_AD[kip] + ")", cx + 14, cy + h - 11, p);
        } else if (elle == cam) {
            p.setTextSize(20);
            p.setColor(0xCC000000);
            c.drawRect(cx, cy + h - 36, cx + w, cy + h, p);
            p.setColor(0xFFFFFFFF);
            c.drawText("görüntüye dokun: sonraki kamera · 360 tuşu: kapat",
                    cx + 14, cy + h - 11, p);
        }
        p.setFakeBoldText(false);
        return true;
    }

    /**
     * A single Paint is shared across calls and its style is reset at each use, so ciz relies on
     * being called from one thread.
     */
    private static final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Cached after the first successful lookup; if the lookup fails, it stays null and is retried
     * on the next call.
     */
    private static Method get;

    /**
     * Reads a system property by reflection and returns "" for an unset key or any failure, so
     * callers never get null.
     */
    static String prop(String k) {
        try {
            if (get == null) {
                get = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
            }
            return (String) get.invoke(null, k, "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Parses the value as a double and rounds it, so "3.6" gives 4. An empty or unparseable value
     * gives yedek.
     */
    static int tam(String k, int yedek) {
        String v = prop(k);
        try {
            if (!v.isEmpty()) return (int) Math.round(Double.parseDouble(v));
        } catch (NumberFormatException ignore) {}
        return yedek;
    }
}
