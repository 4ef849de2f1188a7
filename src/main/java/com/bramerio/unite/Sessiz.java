package com.bramerio.unite;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Direksiyondaki SESSİZ düğmesi. Radyo çalıyorsa radyoyu susturur; yoksa
 * geçici ses odağını alır, odak verilmezse çalan müziği durdurur.
 */
final class Sessiz {

    static volatile boolean acik;
    // Hangi yolla açık: 0 kapalı · 1 radyo susturuldu · 2 müzik akışı sessize
    // alınmıştı (açılışta geri açılır) · 3 müzik durduruldu · 4 ses odağı bizde.
    static volatile int yol;
    private static AudioFocusRequest odak;
    private static final Handler h = new Handler(Looper.getMainLooper());
    // Son düğme işleminin zamanı (elapsedRealtime).
    private static long basEl = -99999;
    /**
     * Time of the last full check in tazele, measured on the caller's yakin clock rather than
     * elapsedRealtime; it limits checks to one per 1000 units.
     */
    private static long bakEl;
    // Düğme işleminden sonra durum denetiminin beklediği süre.
    private static final long YARIS_MS = 2500;

    private static AudioManager am(Context c) {
        return (AudioManager) c.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /** SESSİZ düğmesi: açıkken basılırsa kapatır, kapalıyken uygun yolla susturur. */
    static void degis(Context c, String neden) {
        try {
            // Restarts the 2.5 s grace window, so tazele does not undo this press while the audio
            // state is still catching up.
            basEl = SystemClock.elapsedRealtime();
            if (Radyo.caliyor) {
                // The value before the toggle.
                boolean sessizdi = Radyo.sessiz;
                // Başka yolla susturulmuşsa önce o kaldırılır.
                if (acik && yol != 1) ac(c, neden + " · radyo açıldı");
                Radyo.sessizDegis(sessizdi ? "SESSİZ düğmesi kapandı (" + neden + ")"
                        : "SESSİZ düğmesi (" + neden + ")");
                acik = !sessizdi;
                yol = sessizdi ? 0 : 1;
                kaydet(c);
                return;
            }
            if (acik) { // tekrar dokununca önce aç
                ac(c, neden);
                return;
            }
            AudioManager a = am(c);
            if (a == null) {
                Kutuk.yaz("sessiz: ses yöneticisi yok", true);
                return;
            }
            String kimdi = Muzik.kaynak().isEmpty() ? "?" : Muzik.kaynak();
            boolean ondecaliyordu = Muzik.caliyor;
            // Transient gain asks the current player to step aside only while we hold focus; ac
            // abandons it to hand playback back.
            AudioFocusRequest r = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(f -> odakDegisti(c, f), h)
                    .build();
            // Stored before the request so odakBirak can abandon exactly this request.
            odak = r;
            int sonuc = a.requestAudioFocus(r);
            if (sonuc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                acik = true;
                yol = 4;
                kaydet(c);
                Kutuk.yaz("sessiz: ODAK alındı (" + neden + ") · kaynak " + kimdi
                        + " · önce " + (ondecaliyordu ? "çalıyor" : "durdu")
                        + " \"" + Muzik.baslik + "\"", true);
                // 1,5 sn sonra oturumun durumu da kayda geçsin.
                h.postDelayed(() -> Kutuk.yaz("sessiz: 1,5 sn sonra oturum "
                        + (Muzik.caliyor ? "çalıyor" : "durdu") + " \""
                        + Muzik.baslik + "\" · "
                        + (Muzik.paket.isEmpty() ? "?" : Muzik.paket)
                        + (acik && yol == 4
                           ? " · odak hâlâ bizde" : " · odak gitti"), true),
                        1500);
            } else {
                // Nothing was granted, so there is nothing to abandon later.
                odak = null;
                // Yedek yol: çalan müzik durdurulur.
                Kutuk.yaz("sessiz: odak VERİLMEDİ (" + sonuc + ") · kaynak " + kimdi
                        + " → yedek: müzik durduruluyor", true);
                // With nothing playing the button stays off. The command is sent only while music
                // plays; ac sends the same command only while it is stopped.
                if (Muzik.caliyor) {
                    acik = true;
                    yol = 3;
                    kaydet(c);
                    Muzik.komut(c, "cal");
                }
            }
        } catch (Throwable t) {
            Kutuk.yaz("sessiz: HATA " + Arac.kok(t), true);
        }
    }

    // Odak başka bir çalara kalıcı geçerse düğme söner; kısa kayıplarda sessiz kalır.
    private static void odakDegisti(Context c, int f) {
        // Callbacks that arrive after ac or a path change are ignored, because yol is no longer 4.
        if (yol == 4) {
            if (f == AudioManager.AUDIOFOCUS_LOSS) {
                odakBirak(c);
                acik = false;
                yol = 0;
                kaydet(c);
                Kutuk.yaz("sessiz: odağı başka çalar aldı → düğme söndü · "
                        + (Muzik.paket.isEmpty() ? "?" : Muzik.paket), true);
            } else if (f != AudioManager.AUDIOFOCUS_GAIN) {
                Kutuk.yaz("sessiz: kısa odak kaybı " + f
                        + " (yol tarifi sesi olabilir) · düğme sessizde kalır", true);
            }
        }
    }

    private static void odakBirak(Context c) {
        try {
            AudioManager a = am(c);
            if (a != null && odak != null) a.abandonAudioFocusRequest(odak);
        } catch (Throwable ignored) {}
        // Cleared even if abandoning threw, so a stale request is never abandoned twice.
        odak = null;
    }

    static void ac(Context c, String neden) {
        try {
            int eski = yol;
            // State is cleared and saved before any undo step, so a failure below still leaves the
            // button off.
            acik = false;
            yol = 0;
            kaydet(c);
            basEl = SystemClock.elapsedRealtime();
            if (eski == 1) { // radyo susturulmuştu
                // Toggled only if still muted; otherwise this toggle would mute the radio again.
                if (Radyo.sessiz) Radyo.sessizDegis("SESSİZ düğmesi kapandı (" + neden + ")");
                return;
            }
            if (eski == 4) odakBirak(c);
            if (eski == 3 && !Muzik.caliyor) Muzik.komut(c, "cal");
            Kutuk.yaz("sessiz: KAPANDI, ses açık (" + neden + ")"
                    + (eski == 4 ? " · odak bırakıldı"
                       : eski == 3 ? " · müzik yeniden başlatıldı" : ""), true);
            if (eski == 4) h.postDelayed(() -> Kutuk.yaz("sessiz: odak bırakıldıktan 1,5 sn sonra oturum "
                    + (Muzik.caliyor ? "çalıyor" : "durdu") + " \"" + Muzik.baslik + "\"", true), 1500);
        } catch (Throwable t) {
            Kutuk.yaz("sessiz: açma HATA " + Arac.kok(t), true);
        }
    }

    /** Düğmenin durumunu sesin gerçek durumuyla eşitler. */
    static void tazele(Context c, long yakin) {
        long n = SystemClock.elapsedRealtime();
        // Radyo bizim dışımızda susturulduysa düğme yanar.
        if (yol == 0 && Radyo.caliyor && Radyo.sessiz && n - basEl > YARIS_MS) {
            acik = true;
            yol = 1;
            kaydet(c);
            return;
        }
        // Düğme açıkken ses başka yoldan geri geldiyse düğme söner (en çok saniyede bir bakılır).
        if (!acik || yakin - bakEl < 1000 || n - basEl < YARIS_MS) return;
        bakEl = yakin;
        // Returns when the button should stay on. Path 1 stays while the radio is muted and
        // playing, path 3 while music is stopped; every other path always returns here, so path 4
        // goes off only through the focus listener.
        if (yol == 1 ? (Radyo.sessiz && Radyo.caliyor) : (yol != 3 || !Muzik.caliyor)) return;
        acik = false;
        yol = 0;
        kaydet(c);
        Kutuk.yaz("sessiz: ses başka yoldan açıldı → düğme söndü", true);
    }

    private static void kaydet(Context c) {
        try {
            c.getApplicationContext().getSharedPreferences("nabiz",
                    Context.MODE_PRIVATE).edit()
                    .putInt("sessizYol", acik ? yol : 0).apply();
        } catch (Throwable ignored) {}
    }

    /** Uygulama açılırken önceki oturumdan kalan susturmayı kaldırır. */
    static void acilis(Context c) {
        try {
            int t = c.getApplicationContext().getSharedPreferences("nabiz",
                    Context.MODE_PRIVATE).getInt("sessizYol", 0);
            // Path 2 leaves the music stream muted across restarts, so it is unmuted here;
            // execution then falls through to the reset below.
            if (t == 2) {
                AudioManager a = am(c);
                if (a != null && a.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    a.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_UNMUTE, 0);
                }
            }
            if (t == 3) {
                // The player state is read (Nabız has not ticked yet) and the path restored first,
                // so that ac restarts the music only if it is stopped.
                Muzik.tazele(c, SystemClock.elapsedRealtime());
                acik = true;
                yol = 3;
                ac(c, "Nabız açıldı, önceki sessiz kaldırıldı");
                return;
            }
            // Paths 1, 2 and 4 are only reset; nothing further is undone for them.
            if (t != 0) {
                acik = false;
                yol = 0;
                kaydet(c);
            }
        } catch (Throwable ignored) {}
    }


}
