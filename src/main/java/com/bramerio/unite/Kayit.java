/*
 * Records the dashboard image into a series of H.264 MP4 segments by drawing frames onto a
 * MediaRecorder input surface. basla picks an output folder, checks free space and opens the first
 * segment. On each tick the screen loop calls kare to get a canvas, draws on it, and hands it back
 * through kareBitti. kare also rotates to a new segment once PARCA_MS has passed, and stops
 * recording when space runs low or a segment or canvas cannot be opened. All state is static and
 * changed under the class lock; acik, parca, basEl, durum and yer are volatile so code outside the
 * lock can read them.
 */
package com.bramerio.unite;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Gösterge ekranının kaydı: 1280×480, 10 kare/sn, 3 dakikalık MP4 parçaları.
 *  Harici depo (ör. USB disk) varsa oraya, yoksa ünite belleğine yazılır.
 *  Kareler MediaRecorder'ın giriş yüzeyine (yuz) çizilir. */
final class Kayit {

    static final int GEN = 1280, YUK = 480, FPS = 10;
    /**
     * 3 × 60 000 = 180 000 ms; kare starts a new segment on the first frame after this much time
     * has passed.
     */
    static final long PARCA_MS = 3L * 60_000; // 3 dakikalık parçalar
    /**
     * 800 << 20 = 838 860 800 bytes (800 MiB); checked in basla and again before every segment
     * rotation.
     */
    static final long ALT_SINIR = 800L << 20; // bu kadar boş yer yoksa kayıt açılmıyor

    private static MediaRecorder mr;
    private static Surface yuz;
    private static File klasor;       // hedef çıktı klasörü
    private static boolean usb;       // klasör harici depoda mı
    /**
     * Every segment of one session shares this stamp, so files are named NABIZ-KAYIT-<ad>-1.mp4,
     * -2.mp4 and so on.
     */
    private static String ad = "";    // oturum damgası: yyyyMMdd-HHmm
    static volatile int parca;
    /**
     * kare subtracts this from its simdi argument, so the caller's clock must use the same
     * elapsedRealtime base.
     */
    private static long parcaEl;      // SystemClock (elapsedRealtime)
    private static long sonKare;
    static volatile boolean acik;
    static volatile long basEl;
    static volatile String durum = "", yer = "";

    /** Kaydı açar. Hata metni döner; başarıda null. */
    static synchronized String basla(Context c) {
        // A second call while recording returns null, which means success to the caller.
        if (acik) return null;
        klasor = null;
        usb = false;
        try {
            File dahili = c.getExternalFilesDir(null);
            File[] harici = c.getExternalFilesDirs(null);
            if (harici != null) {
                for (File h : harici) {
                    // Null entries and the primary external-files directory are skipped, so the
                    // first other storage volume is chosen and marked as USB.
                    if (h != null && (dahili == null || !h.equals(dahili))) {
                        klasor = new File(h, "kayit"); // dahili olmayan ilk depo
                        usb = true;
                        break;
                    }
                }
            }
            // Falls back to the primary external-files directory when no other volume was found.
            if (klasor == null && dahili != null) klasor = new File(dahili, "kayit");
        } catch (Throwable t) {
            Kutuk.yaz("kayıt: yer bulunamadı · " + Arac.kok(t), true);
        }
        if (klasor == null) return "kayıt yeri bulunamadı";
        klasor.mkdirs();
        // The MB figure is the byte count shifted right by 20; for example, 524 288 000 free bytes
        // shows as "500 MB boş".
        if (bos(klasor) < ALT_SINIR)
            return "yer yok (" + (bos(klasor) >> 20) + " MB boş)";

        ad = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
        parca = 0;
        String hata = parcaAc();
        if (hata != null) return hata;
        // acik is set only after the first segment opened, so a failed start leaves kare returning
        // null.
        acik = true;
        basEl = SystemClock.elapsedRealtime();
        yer = (usb ? "USB · " : "ünite belleği · ") + klasor.getPath();
        Kutuk.yaz("kayıt: BAŞLADI → " + klasor.getPath() + " · 1280×480 10 kare/sn"
                + " · boş " + (bos(klasor) >> 20) + " MB", true);
        return null;
    }

    /** Kaydı kapatır. */
    static synchronized void dur(String neden) {
        if (!acik) return;
        // Readers outside the lock see the recording as closed before the recorder is torn down.
        acik = false;                  // önce bayrak
        parcaKapat();
        long k = (SystemClock.elapsedRealtime() - basEl) / 1000L;
        Kutuk.yaz("kayıt: DURDU (" + neden + ") · " + parca + " parça · " + k
                + " sn → " + (klasor == null ? "?" : klasor.getPath()), true);
        durum = parca + " parça kaydedildi" + (usb ? " (USB)" : " (ünite belleği)");
    }

    private static String parcaAc() {
        parca++;
        File dosya = new File(klasor, "NABIZ-KAYIT-" + ad + "-" + parca + ".mp4");
        MediaRecorder r = null;
        try {
            r = new MediaRecorder();
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            r.setVideoSize(GEN, YUK);
            r.setVideoFrameRate(FPS);
            // At 2.5 Mbit/s a full 180 s segment holds about 2 500 000 × 180 / 8 ≈ 56 MB of video.
            r.setVideoEncodingBitRate(2_500_000);
            r.setOutputFile(dosya.getPath());
            // MediaRecorder requires this order: configure, then prepare, then take the input
            // surface (it is only valid after prepare), then start.
            r.prepare();
            yuz = r.getSurface();
            r.start();
            // mr is set only after start succeeds, so the catch block below must release r itself.
            mr = r;
            parcaEl = SystemClock.elapsedRealtime();
            return null;
        } catch (Throwable t) {
            // Clears yuz, which may already hold the surface if start threw.
            parcaKapat();
            // mr henüz atanmadı: yarım açılan kaydedici burada bırakılır.
            if (r != null) try { r.release(); } catch (Throwable ignored) { }
            String s = Arac.kok(t);
            Kutuk.yaz("kayıt: parça açılamadı · " + dosya.getName() + " · " + s, true);
            return "kayıt açılamadı: " + s;
        }
    }

    private static void parcaKapat() {
        MediaRecorder r = mr;
        // The fields are cleared before stop so that kare sees no surface even if stop or release
        // throws.
        mr = null;
        yuz = null;
        if (r == null) return;
        try {
            // stop can throw, for example when no frames were written; that is logged and release
            // still runs.
            r.stop();
        } catch (Throwable t) {
            Kutuk.yaz("kayıt: parça kapatılırken " + Arac.kok(t), true);
        }
        try {
            r.release();
        } catch (Throwable ignored) { }
    }

    // --- ekran döngüsünden çağrılanlar ---

    /** Bu karede kaydedilecekse kayıt tuvalini döner (döngünün saati verilir);
     *  değilse null. Yer azaldıysa ya da parça/tuval açılamadıysa kaydı kapatır
     *  ve null döner. */
    static synchronized Canvas kare(long simdi) {
        if (!acik || yuz == null) return null;
        // Frames are spaced at least 100 ms apart (1000 / FPS). With sonKare = 5000, a call at
        // 5040 returns null and a call at 5100 is recorded.
        if (simdi - sonKare < 100) return null; // 10 kare/sn
        // parça süresi doldu: yeni parçaya geç
        if (simdi - parcaEl > PARCA_MS) {
            parcaKapat();
            // The old segment is already closed, so the dur call below only logs the summary and
            // sets durum.
            if (bos(klasor) < ALT_SINIR) {
                acik = true; // dur() erken dönmesin
                dur("yer azaldı");
                // Written after dur so this text replaces dur's own summary.
                durum = "yer azaldı, kayıt durdu";
                return null;
            }
            String h = parcaAc();
            if (h != null) {
                // Stops without calling dur, so no summary is logged and durum keeps the open
                // error.
                acik = false;
                durum = h;
                Kutuk.yaz("kayıt: DURDU · " + h, true);
                return null;
            }
        }
        sonKare = simdi;
        try {
            // The surface stays locked until the caller passes this canvas to kareBitti.
            return yuz.lockHardwareCanvas();
        } catch (Throwable t) {
            String s = Arac.kok(t);
            Kutuk.yaz("kayıt: tuval alınamadı · " + s, true);
            acik = true; // dur() erken dönmesin
            dur("tuval yok");
            durum = "kayıt tuvali alınamadı: " + s;   // dur() kendi özetini yazdıktan sonra
            return null;
        }
    }

    /** kare() ile alınan tuvali kayda gönderir. */
    static synchronized void kareBitti(Canvas c) {
        // If recording closed between kare and this call, the canvas is not posted.
        if (yuz == null) return;
        try {
            yuz.unlockCanvasAndPost(c);
        } catch (Throwable t) {
            Kutuk.yaz("kayıt: kare gönderilemedi · " + Arac.kok(t), true);
        }
    }

    /**
     * Any failure counts as 0 free bytes, which is below ALT_SINIR, so basla refuses to start and
     * kare stops at the next rotation.
     */
    private static long bos(File f) {
        try {
            return new StatFs(f.getPath()).getAvailableBytes();
        } catch (Throwable t) {
            return 0;
        }
    }
}
