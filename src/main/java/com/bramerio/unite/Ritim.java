/*
 * Captures the device's mixed audio output through an Android Visualizer while music plays and
 * turns each FFT frame into 24 log-spaced band levels scaled to 0..1, their mean energy, beat
 * instants from bass jumps, and a tempo from the median of recent beat gaps. All state is static
 * and shared. tazele is called repeatedly with the current time; it opens and closes the capture
 * and fades the bands when data stops. isle runs in the capture callback and writes the values
 * read elsewhere. tazele opens nothing until RECORD_AUDIO is granted, which izinIste requests.
 */
package com.bramerio.unite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Locale;

/**
 * Ritim duyargası — cihazda çalan sesi [Visualizer] ile 24 frekans bandında dinler,
 * enerjiyi, vuruş anını ve tempoyu çıkarır.
 */
final class Ritim {

    static final int BANT = 24;

    /** Bantlar (0..1): 0=bas, BANT-1=tiz. */
    static final float[] bant = new float[BANT];

    /** Bantların ortalaması. */
    static volatile float enerji;

    /** Dakika başına vuruş — son vuruş aralıklarının ortancasından; veri yoksa 0. */
    static volatile float tempo;

    /** Ses verisi geliyor mu? */
    static volatile boolean olcuyor;

    /** Ses verisinin geldiği son an (SystemClock.elapsedRealtime). */
    private static long sonVeriEl;

    /** Son vuruş anı. */
    static volatile long vurusEl;

    static volatile String durum = "kapalı";

    private static Visualizer v;
    private static long basladiEl;
    private static float basOrt;
    /**
     * Ring buffer of the last 8 beat gaps in ms; aralikN counts every gap stored, so the write
     * slot is aralikN % 8.
     */
    private static final long[] aralik = new long[8];
    private static int aralikN;
    /**
     * Each frame this ceiling falls by 0.5% but never below that frame's peak, so band levels are
     * relative to recent loudness.
     */
    private static float tavan = 0.001f;  // normalizasyon tavanı
    private static boolean izinIstendi;

    /** İzin yoksa oturumda bir kez, Activity üzerinden ses iznini sorar. */
    static void izinIste(Context c) {
        // The flag is set before the request, so a denial or a non-Activity context still means no
        // second prompt this session.
        if (izinVar(c) || izinIstendi) return;
        izinIstendi = true;
        try {
            if (c instanceof Activity) {
                ((Activity) c).requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}, 54);
                Kutuk.yaz("ritim: ses izni soruldu", true);
            }
        } catch (Throwable t) {
            Kutuk.yaz("ritim: izin sorulamad\u0131 " + Arac.kok(t), true);
        }
    }

    /** Ses izni var mı. */
    static boolean izinVar(Context c) {
        try {
            // Any failure while checking counts as not granted.
            return c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Müzik çalarken Visualizer'ı açar, durunca kapatır; veri kesilince bantları söndürür. */
    static void tazele(Context c, boolean muzikCaliyor, long simdi) {
        if (muzikCaliyor && v == null && izinVar(c)) {
            // son açma denemesinden en az 10 sn sonra yeniden dene
            if (simdi - basladiEl > 10_000) baslat(simdi);
        }
        if (!muzikCaliyor && v != null) durdur("müzik durdu");
        // 3 sn veri gelmezse ölçüm bitti say
        if (v != null && olcuyor && simdi - sonVeriEl > 3_000) { olcuyor = false; tempo = enerji = 0f; }
        // Without data each call multiplies the bands by 0.9; a level of 1.0 drops to about 0.35
        // after 10 calls.
        for (int i=0;i<BANT;i++) if(!olcuyor) bant[i] = bant[i] * 0.9f;
    }

    private static void baslat(long simdi) {
        basladiEl = simdi;
        try {
            // session=0 → cihazdaki tüm sesi oku
            v = new Visualizer(0);
            // Capture size can only be changed while the Visualizer is disabled.
            v.setEnabled(false);
            int[] aralikAl = Visualizer.getCaptureSizeRange();
            v.setCaptureSize(Math.min(1024, aralikAl[1]));
            v.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override public void onWaveFormDataCapture(Visualizer s, byte[] d, int r) { }
                @Override public void onFftDataCapture(Visualizer s, byte[] fft, int r) {
                    isle(fft);
                }
            }, Math.min(Visualizer.getMaxCaptureRate(), 20_000), false, true);
            v.setEnabled(true);
            durum = "açıldı";
            // Restarts the silence timer, so the 8 s warning counts from this open.
            sifirBasEl = SystemClock.elapsedRealtime();
            sifirYazildi = false;
            Kutuk.yaz("ritim: Visualizer açıldı · örnek " + v.getCaptureSize()
                    + " · hız " + (Visualizer.getMaxCaptureRate() / 1000) + "/sn", true);
        } catch (Throwable t) {
            v = null;
            olcuyor = false;
            durum = "açılamadı";
            Kutuk.yaz("ritim: Visualizer açılamadı · " + Arac.kok(t), true);
        }
    }

    /** Sıfır verinin başladığı an ve uyarının yazılıp yazılmadığı. */
    private static long sifirBasEl;
    private static boolean sifirYazildi;

    static void durdur(String neden) {
        try {
            if (v != null) {
                // Errors on release are ignored; the state below is reset either way.
                v.setEnabled(false);
                v.release();
            }
        } catch (Throwable ignore) {
        }
        v = null;
        olcuyor = false;
        tempo = enerji = 0f;
        durum = "kapalı";
    }

    // ---------- Ayrıştırma ----------

    private static void isle(byte[] fft) {
        long simdi = SystemClock.elapsedRealtime();
        // With a 1024-byte capture n is 512. Bin 0 is skipped below because its two bytes hold the
        // DC and Nyquist real parts.
        int n = fft.length / 2;          // FFT: [gerçek, sanal] çiftleri
        if (n < 32) return;
        float[] mag = new float[n];
        float toplam = 0f;
        for (int i = 1; i < n; i++) {
            float gr = fft[2 * i], gi = fft[2 * i + 1];
            float g = (float) Math.sqrt(gr * gr + gi * gi);
            mag[i] = g;
            toplam += g;
        }
        // sessizlik: veri sıfır
        if (toplam < 1f) {
            // Logged at most once per open, after 8 s of unbroken zero frames while music plays.
            if (!sifirYazildi && simdi - sifirBasEl > 8_000 && Muzik.caliyor) {
                sifirYazildi = true;
                Kutuk.yaz("ritim: 8 sn'dir SIFIR — müzik çalıyor ama ses karıştırıcıda görünmüyor (BT sesi doğrudan amfiye gidiyor olabilir)", true);
            }
            return;
        }
        sifirBasEl = simdi;
        if (!olcuyor) Kutuk.yaz("ritim: ses verisi GELİYOR ✓", true);
        olcuyor = true;
        sonVeriEl = simdi;

        // 24 logaritmik bant — her bantta en büyük genlik
        float[] ham = new float[BANT];
        float pik = 0f;
        for (int i = 0; i < BANT; i++) {
            // Edges grow as (n-1)^(i/24). With n=512, band 0 holds only bin 1 and band 23 spans
            // bins 393..510.
            int a = (int) Math.max(1, Math.pow(n - 1, i / (double) BANT));
            int b = (int) Math.max(a + 1, Math.pow(n - 1, (i + 1) / (double) BANT));
            float s = 0;
            for (int k = a; k < Math.min(b, n); k++) s = Math.max(s, mag[k]);
            // log1p compresses large magnitudes so loud bins don't swamp the rest.
            ham[i] = (float) Math.log1p(s);
            pik = Math.max(pik, ham[i]);
        }
        // dinamik tavan — yavaş iner
        tavan = Math.max(pik, tavan * 0.995f);
        float enTop = 0f;
        for (int i = 0; i < BANT; i++) {
            // The 0.001 floor keeps the division finite.
            float hedef = Math.min(1f, ham[i] / Math.max(0.001f, tavan));
            // yükselişte hemen, düşüşte yumuşak
            bant[i] = hedef > bant[i] ? hedef : bant[i] * 0.82f + hedef * 0.18f;
            enTop += bant[i];
        }
        enerji = enTop / BANT;
        float bas = (bant[0] + bant[1] + bant[2] + bant[3]) / 4f;

        // vuruş: bas bantları uzun ortalamanın belirgin üstüne çıkarsa
        if (bas > basOrt * 1.35f + 0.05f && simdi - vurusEl > 280) {
            // The first beat only records its time.
            if (vurusEl > 0) {
                long aralikMs = simdi - vurusEl;
                // Gaps of 1.5 s or more are not stored, but the beat still resets vurusEl.
                if (aralikMs < 1500) {
                    aralik[aralikN % aralik.length] = aralikMs;
                    aralikN++;
                }
                int adet = Math.min(aralikN, aralik.length);
                if (adet >= 4) {
                    long[] k = Arrays.copyOf(aralik, adet);
                    Arrays.sort(k);
                    // Upper median of at least 4 gaps; a 500 ms median gives 120 BPM.
                    tempo = 60_000f / k[adet / 2];   // ortanca aralık
                }
            }
            vurusEl = simdi;
        }
        // Updated on every frame, beats included, so a sustained bass level slowly raises the
        // threshold.
        basOrt = basOrt * 0.92f + bas * 0.08f;   // basın uzun ortalaması
    }

    static String ozet() {
        return String.format(Locale.US, "%s · enerji %.2f · tempo %.0f",
                olcuyor ? "ölçüyor" : durum, enerji, tempo);
    }
}
