package com.bramerio.unite;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Locale;

/** Şu an çalan müzik — etkin medya oturumundan okunur. */
final class Muzik {

    // durum — tazele() doldurur
    static volatile String baslik = "", sanatci = "", paket = "";
    static volatile boolean caliyor;
    static volatile long degisimEl;       // son şarkı değişiminin anı

    /**
     * Set only by sec() for a session that was playing. A remembered package earns +5, so a paused
     * player still outranks an idle allgo or bluetooth session (5 against 2 or 1).
     */
    private static volatile String sonCalanPaket = "";
    /**
     * This is null until the first read. That read is stored as the baseline and is not counted as
     * a change.
     */
    private static String sonAnahtar;     // bir önceki okumanın anahtarı (değişimi görmek için)
    static volatile String oncekiYazi = "";
    /**
     * It starts far below zero so the first tazele() passes the one-second throttle. komut()
     * resets it to force the next read.
     */
    private static long sonEl = -9999;

    /** Boş, "unknown" ve benzeri yer tutucu değerleri boş metne çevirir. */
    static String temiz(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        String k = s.toLowerCase(Locale.ROOT);

        // Matching uses the lowercased copy, but the trimmed text is returned in its original
        // case.
        return (k.equals("not provided") || k.equals("unknown") || k.equals("<unknown>") || k.equals("bilinmiyor") || k.equals("null")) ? "" : s;
    }

    /** Gösterilecek metin: "sanatçı — başlık", ya da yalnız biri. */
    static String yazi() {
        String b = baslik, s = sanatci;

        // With no title the artist alone is returned, and that may itself be empty.
        if (b.isEmpty()) {
            return s;
        }

        // başlık zaten sanatçıyı içeriyorsa iki kere isim basma
        return (s.isEmpty() || b.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT))) ? b : s + "  —  " + b;
    }

    /** Çalan oturum Android Auto (allgo) değilse kumanda edilebilir. */
    static boolean kumandaOlur() {
        return !paket.contains("allgo");
    }

    /** Etkin oturumdan başlık, sanatçı, paket ve çalma durumunu okur. */
    static void tazele(Context c, long simdi) {
        // A skipped call leaves the previous values in place.
        if (simdi - sonEl < 1000) {
            return;    // saniyede en çok bir okuma
        }

        sonEl = simdi;

        try {
            MediaController mc = sec(c);

            // The key in sonAnahtar is left untouched here, so the next song is compared against
            // the last one seen before the gap.
            if (mc == null) {
                baslik = "";
                sanatci = "";
                paket = "";
                caliyor = false;

                return;
            }

            MediaMetadata md = mc.getMetadata();
            PlaybackState ps = mc.getPlaybackState();
            baslik = (md == null) ? "" : temiz(md.getString(MediaMetadata.METADATA_KEY_TITLE));
            sanatci = (md == null) ? "" : temiz(md.getString(MediaMetadata.METADATA_KEY_ARTIST));
            // The package is kept even when metadata is missing, so kaynak() can still name the
            // source.
            paket = mc.getPackageName();
            caliyor = (ps != null && ps.getState() == PlaybackState.STATE_PLAYING);
            // This must run after baslik and sanatci are set, because the key comes from yazi().
            degisimBak(simdi);
        } catch (Throwable t) {
            // On failure nothing is known to play, as when no session is found.
            baslik = "";
            sanatci = "";
            paket = "";
            caliyor = false;
        }
    }

    /** şarkı değişimi — değişen anahtar saklanır; eski yazı oncekiYazi'da durur */
    private static void degisimBak(long simdi) {
        String an = yazi();

        if (sonAnahtar == null) {
            sonAnahtar = an;

            return;
        }

        // Empty text leaves the key in place and records nothing. So after A, then nothing, then
        // B, oncekiYazi is A, and A, then nothing, then A again is no change.
        if (!an.equals(sonAnahtar)) {
            if (!an.isEmpty()) {
                oncekiYazi = sonAnahtar;
                degisimEl = simdi;
                Kutuk.yaz("müzik: parça değişti → \"" + ((an.length() > 60) ? an.substring(0, 60) : an) + "\"", false);

                sonAnahtar = an;
            }
        }
    }

    /** Çalan kaynağın okunur adı. */
    static String kaynak() {
        String p = paket;

        if (p.isEmpty()) {
            return "";
        }

        // allgo is tested before bluetooth. Any other non-empty package is shown as its raw name.
        return p.contains("allgo") ? "telefon · Android Auto" : (p.contains("bluetooth") ? "telefon · Bluetooth" : (p.contains("saicmotor") ? "araç çalar" : p));
    }

    /** Etkin medya oturumları arasından en yüksek puanlıyı seçer: çalan, son çalan, Android Auto, Bluetooth. */
    private static MediaController sec(Context c) {
        MediaSessionManager msm = (MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE);
        MediaController best = null;
        int bestPuan = -1;

        // Both callers wrap this in try because the session query can throw. An empty list returns
        // null.
        for (MediaController mc : msm.getActiveSessions(null)) {
            PlaybackState ps = mc.getPlaybackState();
            String p = mc.getPackageName();
            int puan = 0;

            if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) {
                puan += 10;
            }

            // son çalan oturum öne geçer
            if (!sonCalanPaket.isEmpty() && p.equals(sonCalanPaket)) {
                puan += 5;
            }

            // Scores are playing 10, remembered 5, allgo 2 and bluetooth 1, so at most 17. Ties
            // keep the earlier session because the test is strictly greater.
            puan += p.contains("allgo") ? 2 : (p.contains("bluetooth") ? 1 : 0);

            if (puan > bestPuan) {
                best = mc;
                bestPuan = puan;
            }
        }

        // Only a playing session can reach 10, since 5 + 2 is only 7.
        if (best != null && bestPuan >= 10) {
            sonCalanPaket = best.getPackageName();    // yalnız çalan oturum hatırlanır
        }

        return best;
    }

    /** Medya komutu — "geri/ileri/başka" → etkin oturuma üç yol sırayla denenir: yol 1 transport kontrolleri, yol 2 dispatchMediaButtonEvent, yol 3 AudioManager.dispatchMediaKeyEvent. Durumu hangi yolun değiştirdiği Kutuk'a yazılır. */
    static void komut(Context c, String ne) {
        try {
            MediaController mc = sec(c);

            if (mc == null) {
                Kutuk.yaz("müzik komutu: " + ne + " → oturum yok", true);

                return;
            }

            // Any word other than "geri" or "ileri" becomes play/pause.
            int kod = ne.equals("geri") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : ne.equals("ileri") ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // This snapshot is taken before any path runs, and every later check compares against
            // it.
            String once = durum(mc);
            Handler h = new Handler(Looper.getMainLooper());
            final int[] yol = {0};
            Runnable[] cmds = new Runnable[3];
            cmds[0] = new Runnable() {

                @Override
                public void run() {
                    MediaController.TransportControls tc = mc.getTransportControls();

                    if (ne.equals("geri")) {
                        tc.skipToPrevious();
                    } else if (ne.equals("ileri")) {
                        tc.skipToNext();
                    } else {
                        // The choice uses caliyor from the last tazele(), which may be up to a
                        // second old.
                        if (caliyor) {
                            tc.pause();
                        } else {
                            tc.play();
                        }
                    }
                }
            };
            cmds[1] = new Runnable() {

                @Override
                public void run() {
                    // A down event and an up event together make one key press.
                    mc.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kod));
                    mc.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, kod));
                }
            };
            cmds[2] = new Runnable() {

                @Override
                public void run() {
                    if (am == null) {
                        return;
                    }

                    am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kod));
                    am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kod));
                }
            };

            // The first run checks before anything is sent. Each later run fires one path and
            // rechecks 1200 ms later: three paths, four checks, about 3.6 s in all.
            h.post(new Runnable() {

                @Override
                public void run() {
                    String nasil = durum(mc);

                    if (!nasil.equals(once)) {
                        // yol[0] was already incremented, so it names the last path tried, counted
                        // from 1. A value of 0 means the state changed before any path ran.
                        Kutuk.yaz("müzik komutu: " + ne + " → " + mc.getPackageName() + " · yol " + yol[0] + " işe yaradı · önce " + once + " · sonra " + nasil, true);

                        sonEl = -9999;    // bir sonraki tazele() hemen okusun
                        return;
                    }

                    if (yol[0] >= cmds.length) {
                        Kutuk.yaz("müzik komutu: " + ne + " → " + mc.getPackageName() + " · " + cmds.length + " yolun hiçbiri değiştirmedi · " + once, true);

                        sonEl = -9999;
                        return;
                    }

                    try {
                        // A path that throws is logged, and the counter still advances to the next
                        // one.
                        cmds[yol[0]].run();
                    } catch (Throwable t) {
                        Kutuk.yaz("müzik komutu: yol " + (yol[0] + 1) + " HATA " + Arac.kok(t), true);
                    }

                    yol[0]++;
                    h.postDelayed(this, 1200);
                }
            });
        } catch (Throwable t) {
            Kutuk.yaz("müzik komutu: " + ne + " → HATA " + Arac.kok(t), true);
        }
    }

    /** komut için anlık durum özeti — oynatıcı tuşa ne verdi (durum + parça) */
    private static String durum(MediaController mc) {
        try {
            PlaybackState ps = mc.getPlaybackState();
            MediaMetadata md = mc.getMetadata();
            // A missing title prints as "null", while missing metadata prints as empty.
            String t = (md == null) ? "" : String.valueOf(md.getString(MediaMetadata.METADATA_KEY_TITLE));
            // States other than playing and paused show their numeric code.
            String d = (ps == null) ? "?" : (ps.getState() == PlaybackState.STATE_PLAYING) ? "çalıyor" : (ps.getState() == PlaybackState.STATE_PAUSED) ? "durdu" : String.valueOf(ps.getState());

            return d + " \"" + t + "\"";
        } catch (Throwable t) {
            // Two failed snapshots both give "?" and count as no change.
            return "?";
        }
    }

}
