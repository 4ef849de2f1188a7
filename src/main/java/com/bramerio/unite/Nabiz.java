/*
 * Runs as a foreground service that, once per second on the main thread, reads vehicle values,
 * adds up drawn and recovered energy, starts or stops location tracking, checks connectivity,
 * raises spaced-out warnings and writes log rows. onCreate prepares the helpers, notification
 * channels and the ongoing notification, then posts the tur runnable. Each tick runs turIc,
 * records its duration and reposts itself. Other classes read the shared state through static
 * volatile fields such as calisiyor, whCek/whRej, sonKonum, the satellite counts, agDurum and
 * uyari. Instance fields hold per-tick timestamps from elapsedRealtime, and onDestroy removes
 * pending ticks before tearing anything down.
 */
package com.bramerio.unite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Ünitenin ön plan servisi: saniyede bir araç verisini okur, kütüğe yazar, konumu ve bağlantı uyarılarını yönetir. */
public class Nabiz extends Service {

    /**
     * Fixed ids, so each notify replaces the previous notification of that kind, and the warning
     * can be cancelled on its own without touching the ongoing one.
     */
    private static final int BILDIRIM_CALISMA = 1, BILDIRIM_UYARI = 2;

    /**
     * The tick loop, the location listener, the GNSS callback and the beep release all run on this
     * main-thread handler, so the instance fields they touch are only used from one thread, except
     * ozSuruyor.
     */
    private final Handler ana = new Handler(Looper.getMainLooper());

    /**
     * calisiyor is true from onCreate until onDestroy; oturum is the wall-clock start and
     * basladiEl the elapsedRealtime start, which the 60 s delay before the first warning is
     * measured from.
     */
    static volatile boolean calisiyor;
    static volatile long oturum, basladiEl;
    /**
     * Example: 400 V × 50 A over a 1000 ms tick is 20,000,000 / 3.6E06 ≈ 5.56 Wh added to whCek; a
     * negative current adds the same magnitude to whRej, so both stay non-negative.
     */
    static volatile double whCek, whRej;        // çekilen / geri kazanılan watt-saat (oturum boyunca birikir)
    /**
     * Only the first onStartCommand fills this, because later starts find it non-empty and only
     * log their reason.
     */
    static volatile String acilisNedeni = "";
    /**
     * Written by the listener and by konumBaslat (only when the last-known fix is newer);
     * konumDurdur does not clear it, so it keeps the last fix after tracking stops.
     */
    static volatile Location sonKonum;
    /**
     * Both stay -1 until the first GNSS satellite status arrives.
     */
    static volatile int uydu = -1, uyduKullanilan = -1;   // görünen / konuma katılan
    /**
     * Refreshed near the end of turIc, so the Bulut calls earlier in the same tick see the
     * previous tick's value; before the first refresh the static default 0 is used.
     */
    static volatile int agDurum;                // 0 = internet var, 1 = ağ yok, diğeri = ağ var ama internet yok
    /**
     * Assigned in konumBaslat; konumBekci uses it without a null check, which relies on it only
     * running while konumAcik is true, i.e. after konumBaslat.
     */
    private LocationManager lm;
    /**
     * Set by uyariKontrol while a connectivity problem lasts and emptied when it ends.
     */
    static volatile String uyari = "";          // ekrandaki uyarı (boş = yok)

    /** Servisi ön planda başlat; başlatılamazsa nedenini kütüğe yaz. */
    static void baslat(Context c, String neden) {
        // Any failure to start is caught, and the log is opened first so the reason can be written
        // even if the service itself never ran.
        try {
            c.startForegroundService(new Intent(c, Nabiz.class).putExtra(EK_NEDEN, neden));
        } catch (Throwable t) {
            Kutuk.ac(c);
            Kutuk.yaz("Nabız başlatılamadı (" + neden + "): " + Arac.kok(t), true);
        }
    }
    /**
     * Drives the three-way start, stop or watchdog branch in turIc.
     */
    private boolean konumAcik = false;
    /**
     * Intent extra key; when it is missing, onStartCommand treats the start as a system restart.
     */
    static final String EK_NEDEN = "neden";

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened before anything below writes to it.
        Kutuk.ac(this);
        Sessiz.acilis(this);
        Bulut.hazirla(this);
        Yerler.hazirla(this);
        Yolculuk.yukle(this);
        HaritaIndir.hazirla(this);
        // Channels must exist before a notification is built on the "calisma" channel;
        // startForeground follows at once, since a service started with startForegroundService
        // must promote itself quickly or the system stops it.
        kanallar();
        startForeground(BILDIRIM_CALISMA, calismaBildirimi("EV-BUDDY çalışıyor", "Araç bilgisi bekleniyor…"));
        calisiyor = true;
        // Wall-clock start for display, elapsedRealtime start for interval math, since
        // elapsedRealtime does not jump when the clock is changed.
        oturum = System.currentTimeMillis();
        basladiEl = SystemClock.elapsedRealtime();
        Kutuk.yaz("── AÇILIŞ · Nabız " + BuildConfig.VERSION_NAME + " · " + Build.MODEL + " · Android "
                + Build.VERSION.RELEASE + " · yapı " + Build.DISPLAY
                + " · ünite " + (SystemClock.elapsedRealtime() / 60000) + " dk'dır açık", true);
        // Column header in the same order kutukSatiri writes its fields.
        Kutuk.yaz("sütunlar: saat | " + basliklar() + " | güçkW | enlem boylam ±m yaşsn kaynak uydu gpsHızkm/s gpsYön° | whÇekiş whRejen ağ obd", true);
        Arac.baglan(this);
        Kamera.baslat(this);
        Bt.baslat(this);
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(ekranAlici, f);
        } catch (Throwable ignored) {}
        try {
            // Speech initialises asynchronously; until onInit sets sesHazir, warnings fall back to
            // the beep.
            ses = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS && ses != null) {
                        int r = ses.setLanguage(new Locale("tr", "TR"));
                        // Missing data or an unsupported language counts as not ready, so the beep
                        // is used instead.
                        sesHazir = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
                        Kutuk.yaz("ses: Türkçe " + (sesHazir ? "var" : "YOK — uyarı yalnız ekranda/bildirimde"), true);
                    } else {
                        Kutuk.yaz("ses: konuşma motoru yok", true);
                    }
                }
            });
        } catch (Throwable x) {
            Kutuk.yaz("ses başlatılamadı: " + Arac.kok(x), true);
        }
        Kabarcik.guncelle(this);
        // Posted last, so the first tick runs only after all the setup above.
        ana.post(tur);
    }

    private TextToSpeech ses;
    private boolean sesHazir = false;

    private final BroadcastReceiver ekranAlici = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            Kutuk.yaz("ekran " + (Intent.ACTION_SCREEN_ON.equals(i.getAction()) ? "açıldı" : "kapandı"), true);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Neden verilmemişse servisi sistem yeniden başlatmıştır
        String neden = intent != null && intent.getStringExtra(EK_NEDEN) != null
                ? intent.getStringExtra(EK_NEDEN) : "sistem yeniden başlattı";
        // Time is appended once, recording when the first start happened.
        if (acilisNedeni.isEmpty()) acilisNedeni = neden + " · " + Kutuk.saat(System.currentTimeMillis());
        Kutuk.yaz("başlatan: " + neden, true);
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above handles.
        return START_STICKY;
    }

    /** Son sıfırlamadan beri ortalama tur süresi (ms); en uzun turu sonTurEn'e aktarıp sayaçları sıfırlar. */
    static volatile long turMsEn, sonTurEn;
    /**
     * Integer average since the last call, e.g. 4 ticks totalling 42 ms gives 10; with no ticks it
     * returns 0. It shares the class lock with turSure so a reset cannot interleave with an
     * update.
     */
    static synchronized long turMsOrtSifirla() {
        long ort = turN == 0 ? 0 : turMsTop / turN;
        turN = 0; turMsTop = 0;
        sonTurEn = turMsEn; turMsEn = 0;
        return ort;
    }
    /**
     * Running sum and count of tick durations since the last reset.
     */
    private static long turMsTop, turN;

    /** Saniyede bir turIc'i çalıştırır ve süresini ölçer. */
    private final Runnable tur = new Runnable() {
        @Override public void run() {
            long t0 = SystemClock.uptimeMillis();
            // The finally block reposts even if turIc throws; otherwise one exception would end
            // the loop. Ticks are spaced 1000 ms plus the tick's own duration, so a 200 ms tick
            // gives about 1.2 s.
            try { turIc(); } finally {
                turSure(SystemClock.uptimeMillis() - t0);
                ana.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Adds one tick duration and keeps the longest since the last reset.
     */
    private static synchronized void turSure(long ms) { turMsTop += ms; turN++; if (ms > turMsEn) turMsEn = ms; }
    /**
     * 0 marks the first tick, which then gets dtMs 0 and adds no energy.
     */
    private long sonTurEl = 0;
    private long sonAracEl = 0;     // en son ne zaman araç okuması geldi
    private long sonKutukEl = 0, sorunBasEl = 0, sonUyariEl = 0;
    private int uyariSay = 0;
    private String sonBaglanti = "", sonBulutDurum = "", sonBildirim = "", sonAgYazi = "";
    private long sonBulutOzetEl = 0;
    private long sonKlimaEl = 0;
    private long sonOzEl = 0;
    /**
     * Single worker plus the ozSuruyor flag keeps at most one feature scan running or queued; the
     * flag is volatile because the worker clears it.
     */
    private final ExecutorService ozIs = Executors.newSingleThreadExecutor();
    private volatile boolean ozSuruyor = false;
    private boolean ilkKlimaYazildi = false;

    private void turIc() {
        long simdiEl = SystemClock.elapsedRealtime();
        // Example: a 90,000 ms gap exceeds the 60,000 ms threshold, so uyandi logs 90 s and resets
        // the warning counters.
        long dtMs = sonTurEl == 0 ? 0 : (simdiEl - sonTurEl);
        sonTurEl = simdiEl;
        if (dtMs > UYKU_ESIGI_MS) uyandi(dtMs);   // uzun ara: servis uykudan döndü

        Arac.oku();
        try {
            String cabin = Arac.klimaOku();
            // Cabin text is logged on every tick that returns something.
            if (!cabin.isEmpty()) Kutuk.yaz("klima: " + cabin, true);
        } catch (Throwable ignored) {}
        // Klima taraması 3 sn'de bir
        if (simdiEl - sonKlimaEl >= 3000) {
            sonKlimaEl = simdiEl;
            try {
                String degisen = Arac.klimaTara();
                // başlangıç değeri bir kez yazılır
                if (!ilkKlimaYazildi && !Arac.klimaIlk().isEmpty()) {
                    ilkKlimaYazildi = true;
                    Kutuk.yaz("klima başlangıç: " + Arac.klimaIlk(), true);
                }
                if (!degisen.isEmpty()) Kutuk.yaz("klima tarama: " + degisen, true);
            } catch (Throwable ignored) {}
        }
        // Özellik taraması 2 sn'de bir, ayrı iş parçacığında; biri sürerken yenisi başlamaz
        if (simdiEl - sonOzEl >= 2000 && !ozSuruyor) {
            sonOzEl = simdiEl;
            ozSuruyor = true;
            // The flag is cleared in finally so a failed scan does not block later ones.
            ozIs.execute(new Runnable() { @Override public void run() {
                try {
                    String oz = Arac.ozellikTara();
                    if (!oz.isEmpty()) Kutuk.yaz("özellik tarama: " + oz, true);
                } catch (Throwable ignored) {} finally { ozSuruyor = false; }
            }});
        }
        // Indices 0, 2 and 3 are read as charge, voltage and current.
        Float sarj = Arac.sayi(0);
        Float gerilim = Arac.sayi(2), akim = Arac.sayi(3);

        // Şarj değeri geldiyse araç çalışıyordur
        boolean aracAcik = sarj != null;
        // Example with the 120,000 ms limit: last value at 100 s keeps the vehicle active until
        // just before 220 s, then location tracking stops.
        if (aracAcik) sonAracEl = simdiEl;
        // Son araç okuması 2 dk'dan eskiyse araç aktif sayılmaz
        boolean aracAktif = sonAracEl != 0 && simdiEl - sonAracEl < ARAC_YOK_MS;

        // Skips the first tick and gaps over 5 s so a long pause is not counted as one huge
        // interval; voltage must be strictly between 200 and 500 and the current magnitude below
        // 600.
        if (dtMs > 0 && dtMs <= 5000 && gerilim != null && akim != null
                && gerilim > 200 && gerilim < 500 && Math.abs(akim) < 600) {
            double wh = gerilim * akim * dtMs / 3.6E06;   // V × A × ms → watt-saat
            if (wh >= 0) whCek += wh; else whRej -= wh;
        }

        // Each subsystem has its own try so one failure does not skip the rest of the tick.
        try { Yolculuk.tur(dtMs, aracAktif, sonKonum); }
        catch (Throwable t) { Kutuk.yaz("yolculuk hatası: " + Arac.kok(t), true); }

        try { Muzik.tazele(this, simdiEl); SistemEq.tazele(this); }
        catch (Throwable t) { Kutuk.yaz("sistem EQ turu: " + Arac.kok(t), false); }
        // Konum: yalnız araç aktifken açık; 2 dk araç değeri gelmezse kapanır
        if (aracAktif && !konumAcik) konumBaslat();
        else if (!aracAktif && konumAcik) konumDurdur();
        else if (konumAcik) konumBekci();

        if (aracAktif) Bulut.belki(sonKonum);
        if (agDurum == Ag.TAMAM) Bulut.defter();
        if (agDurum == Ag.TAMAM) Bulut.kutuk();
        if (agDurum == 0 || !Bulut.proAcik() || Bulut.esleEkrani) Bulut.esleTur();
        Guncelle.tur(this);

        agDurum = Ag.durum(this);
        HaritaIndir.belki(agDurum);

        uyariKontrol(simdiEl, aracAktif);
        if (!Arac.baglanti.equals(sonBaglanti)) {
            sonBaglanti = Arac.baglanti;
            Kutuk.yaz("araç: " + sonBaglanti, true);
        }
        bulutKutuk();
        Olcu67.tur(this);
        // Ek ölçümler yalnız deneme kanalında
        if (olcumKanali()) { Olcu360.tur(this); Olcu682.tur(this); Olcu690.tur(this); Olcu691.tur(this); }

        // Kütük satırı: araç aktifken saniyede bir, değilse dakikada bir
        if (simdiEl - sonKutukEl >= 1000 && (aracAktif || simdiEl - sonKutukEl >= 60000)) {
            sonKutukEl = simdiEl;
            kutukSatiri();
        }
        bildirimTazele(aracAktif);
    }

    private void uyandi(long dtMs) {
        Kutuk.yaz("uyandı · " + (dtMs / 1000) + " sn uykudan sonra (servis yaşıyordu)", true);
        // Resetting sorunBasEl also restarts the 30 s wait after the problem begins.
        uyariSay = 0; sonUyariEl = 0; sorunBasEl = 0;   // uykudan sonra uyarı sayımı baştan
    }

    /** İnternet sorunu sürerse ekrandan, bildirimden ve sesle uyar. */
    private void uyariKontrol(long simdiEl, boolean aracAktif) {
        int agDurum = Nabiz.agDurum;
        // Logged only when the name changes, not every tick.
        String agAdi = Ag.ad(agDurum) + (Bulut.obdAktif() ? "/obd" : "");
        if (!agAdi.equals(sonAgYazi)) { sonAgYazi = agAdi; Kutuk.yaz("ağ: " + sonAgYazi, true); }
        // Sorun: araç açık, OBD telefonda değil, pro açık ama internet yok (ya da hiç ağ yok).
        if (aracAktif && agDurum != 0 && !Bulut.obdAktif() && Bulut.proAcik()) {
            if (sorunBasEl == 0) sorunBasEl = simdiEl;
            String yazi = agDurum == Ag.WIFI_YOK
                    ? "İnternet yok — telefonda hotspot'u aç (ya da aracın internetini)"
                    : "Ağa bağlıyım ama internet yok — hotspot'ta telefonun mobil verisi açık mı?";
            uyari = yazi;
            // Açılıştan ve sorunun başından sonra bekle; en çok 3 uyarı, aralarında 10 dk
            if (!Bulut.obdAliskanlik()
                    && simdiEl - basladiEl >= UYARI_BEKLE_ACILIS_MS
                    && simdiEl - sorunBasEl >= UYARI_BEKLE_SORUN_MS
                    && uyariSay < 3
                    && (sonUyariEl == 0 || simdiEl - sonUyariEl >= UYARI_ARA_MS)) {
                uyariSay++;
                sonUyariEl = simdiEl;
                Kutuk.yaz("UYARI " + uyariSay + ": " + yazi, true);
                uyariBildirimi(yazi);
                // Türkçe ses yoksa bip çal
                if (!sesHazir) {
                    try {
                        // Volume 90 on the music stream; the 600 ms tone is released 1500 ms later
                        // on the main handler, after it has finished.
                        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                        tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 600);
                        ana.postDelayed(new Runnable() { @Override public void run() {
                            try { tg.release(); } catch (Throwable ignored) {}
                        }}, 1500);
                    } catch (Throwable x) { Kutuk.yaz("bip çalınamadı: " + Arac.kok(x), true); }
                }
                if (sesHazir && ses != null) {
                    String konusma = agDurum == Ag.WIFI_YOK
                            ? "Telefonunun hotspot'unu açar mısın? Araç bilgisi telefona gidemiyor."
                            : "Hotspot bağlı ama internet yok. Telefonun mobil verisini açar mısın?";
                    // QUEUE_FLUSH drops any speech still queued so the warning plays at once.
                    try { ses.speak(konusma, TextToSpeech.QUEUE_FLUSH, null, "nabiz-uyari"); } catch (Throwable ignored) {}
                }
            }
        } else {
            // Clears the start time so a new problem waits the full 30 s; the warning notification
            // is cancelled only if a warning text was set.
            sorunBasEl = 0;
            if (!uyari.isEmpty()) { uyari = ""; uyariKaldir(); }
        }
    }

    private void kanallar() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance for the ongoing notification, high for warnings.
        nm.createNotificationChannel(new NotificationChannel("calisma", "EV-BUDDY çalışıyor", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("uyari", "Bağlantı uyarısı", NotificationManager.IMPORTANCE_HIGH));
    }

    private Notification calismaBildirimi(String baslik, String yazi) {
        // Posted under BILDIRIM_CALISMA, so each update replaces the shown notification.
        return new Notification.Builder(this, "calisma")
                .setSmallIcon(R.drawable.bildirim)
                .setContentTitle(baslik)
                .setContentText(yazi)
                .setContentIntent(ekranaGit())
                .setOngoing(true)   // silinmez
                .build();
    }

    private PendingIntent ekranaGit() {
        // Both notifications use request code 0, so they share one PendingIntent, refreshed by
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(this, 0,
                new Intent(this, OlcumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void uyariBildirimi(String yazi) {
        try {
            Notification b = new Notification.Builder(this, "uyari")
                    .setSmallIcon(R.drawable.bildirim)
                    .setContentTitle("EV-BUDDY")
                    .setContentText(yazi)
                    .setStyle(new Notification.BigTextStyle().bigText(yazi))
                    .setContentIntent(ekranaGit())
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(BILDIRIM_UYARI, b);
        } catch (Throwable t) { Kutuk.yaz("uyarı bildirimi gösterilemedi: " + Arac.kok(t), true); }
    }

    private void uyariKaldir() {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(BILDIRIM_UYARI);
        } catch (Throwable ignored) {}
    }

    /** Çalışma bildirimini duruma göre güncelle; yazı değişmediyse dokunma. */
    private void bildirimTazele(boolean aracAktif) {
        // Checked in order: inactive, OBD, network OK, no Wi-Fi, otherwise network without
        // internet. In the format, "%%" prints a percent sign, so a charge of 76.43 shows as
        // "%76,4" with the Turkish decimal comma.
        Float sarj = Arac.sayi(0);
        String yazi;
        if (!aracAktif) yazi = "Araç bilgisi bekleniyor…";
        else if (Bulut.obdAktif()) yazi = "Telefonda OBD bağlı — ünite yedekte";
        else if (agDurum == Ag.TAMAM) yazi = String.format(new Locale("tr", "TR"), "Şarj %%%.1f telefona gidiyor", sarj == null ? 0f : sarj);
        else if (agDurum == Ag.WIFI_YOK) yazi = "İnternet yok (hotspot / araç interneti) — telefona gidemiyor";
        else yazi = "Ağ var ama internet yok — telefona gidemiyor";

        // Skips notify when the text is unchanged, avoiding a repost every second.
        if (yazi.equals(sonBildirim)) return;
        sonBildirim = yazi;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(BILDIRIM_CALISMA, calismaBildirimi("EV-BUDDY", yazi));
        } catch (Throwable ignored) {}
    }

    /** Bulut özetini durum (✓/✗/-) değişince ya da en geç dakikada bir kütüğe yaz. */
    private void bulutKutuk() {
        String ozet = Bulut.ozet();
        // A check mark wins if both symbols appear; neither gives "-".
        String durum = ozet.contains("✓") ? "✓" : (ozet.contains("✗") ? "✗" : "-");
        long simdiEl = SystemClock.elapsedRealtime();
        // Logs when the status changes or more than 60,000 ms have passed since the last write.
        if (durum.equals(sonBulutDurum) && simdiEl - sonBulutOzetEl <= 60000) return;   // ayni duruma dakikada 1 yeter
        sonBulutDurum = durum;
        sonBulutOzetEl = simdiEl;
        Kutuk.yaz(ozet, true);
    }

    /** Araç değerleri, güç, konum ve enerji sayaçlarıyla bir kütük satırı yaz. */
    private void kutukSatiri() {
        StringBuilder d = new StringBuilder();
        for (Arac.Deger deger : Arac.DEGERLER) {
            // Missing values become "-" so every row keeps the column count of basliklar.
            d.append(deger.son == null ? "-" : bicim(deger.son)).append(' ');
        }
        Float kw = guc();
        d.append("| ").append(kw == null ? "-" : String.format(Locale.US, "%.2f", kw)).append(" | ");
        Location konum = sonKonum;
        if (konum == null) {
            // Without a fix the eight location columns are still filled: five dashes, the visible
            // satellite count, two dashes.
            d.append("- - - - - ").append(uydu).append(" - -");
        } else {
            // Age is in whole seconds by wall clock, satellites as used/visible, speed converted
            // from m/s to km/h (10 m/s gives 36.0).
            d.append(String.format(Locale.US, "%.6f %.6f %.0f %d %s %d/%d %s %s",
                    konum.getLatitude(), konum.getLongitude(), konum.getAccuracy(),
                    (System.currentTimeMillis() - konum.getTime()) / 1000, konum.getProvider(),
                    uyduKullanilan, uydu,
                    konum.hasSpeed() ? String.format(Locale.US, "%.1f", konum.getSpeed() * 3.6f) : "-",
                    konum.hasBearing() ? String.format(Locale.US, "%.0f", konum.getBearing()) : "-"));
        }
        d.append(String.format(Locale.US, " | %.1f %.1f %s %s", whCek, whRej, Ag.ad(agDurum),
                Bulut.obdAktif() ? "obd" : "-"));
        Kutuk.yaz(d.toString(), false);
    }

    /** Anlık güç (kW); gerilim 200–500 V dışındaysa null. */
    static Float guc() {
        Float gerilim = Arac.sayi(2), akim = Arac.sayi(3);
        // Bounds are inclusive here (200 and 500 pass), unlike the strict bounds in the energy
        // gate. Example: 400 V × -25 A gives -10.0 kW.
        if (gerilim != null && akim != null && !(gerilim < 200) && !(gerilim > 500)) {
            return gerilim * akim / 1000f;
        }
        return null;
    }

    static String basliklar() {
        StringBuilder d = new StringBuilder();
        for (Arac.Deger deger : Arac.DEGERLER) {
            // Spaces become underscores so each name stays one space-separated column.
            d.append(deger.ad.replace(' ', '_')).append(' ');
        }
        return d.toString().trim();
    }

    static String bicim(Object o) {
        // Float and Double get one decimal with a dot; everything else goes through
        // String.valueOf.
        if (!(o instanceof Float) && !(o instanceof Double)) return String.valueOf(o);
        return String.format(Locale.US, "%.1f", ((Number) o).doubleValue());
    }

    /** Tüm konum sağlayıcılarını ve GNSS durum geri çağrısını aç. */
    private void konumBaslat() {
        konumAcik = true;
        if (bekciSay == 0) konumBasEl = SystemClock.elapsedRealtime();   // bekçi yeniden kurarken başlangıç korunur
        try {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            StringBuilder d = new StringBuilder();
            // getProviders(false) includes disabled providers, which are still requested and
            // marked ✗; the per-provider try stops one failing provider from blocking the others.
            for (String saglayici : lm.getProviders(false)) {
                d.append(saglayici).append(lm.isProviderEnabled(saglayici) ? "✓ " : "✗ ");
                try {
                    // Updates every 1000 ms with no minimum distance, delivered on the main
                    // looper.
                    lm.requestLocationUpdates(saglayici, 1000, 0f,
                            dinleyici, Looper.getMainLooper());
                    Location son = lm.getLastKnownLocation(saglayici);
                    // A last-known fix is adopted only if it is newer than the current one.
                    if (son != null && (sonKonum == null || son.getTime() > sonKonum.getTime()))
                        sonKonum = son;
                } catch (Throwable t) {
                    Kutuk.yaz("konum sağlayıcı " + saglayici + " açılamadı: " + Arac.kok(t), true);
                }
            }
            lm.registerGnssStatusCallback(gnss, ana);
            Kutuk.yaz("konum açıldı: " + d.toString().trim(), true);
        } catch (Throwable t) {
            Kutuk.yaz("konum başlatılamadı: " + Arac.kok(t), true);
        }
    }

    private final LocationListener dinleyici = new LocationListener() {
        // Only stores the fix; turIc, kutukSatiri and the watchdog read it.
        @Override public void onLocationChanged(Location loc) { sonKonum = loc; }
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    /** Uydu sayısı: görülen / konuma katılan. */
    private final GnssStatus.Callback gnss = new GnssStatus.Callback() {
        @Override public void onStarted() { Kutuk.yaz("GNSS motoru başladı", true); }
        @Override public void onStopped() { Kutuk.yaz("GNSS motoru durdu", true); }
        @Override public void onFirstFix(int sn) { Kutuk.yaz("GNSS ilk konum: " + (sn / 1000) + " sn", true); }
        @Override public void onSatelliteStatusChanged(GnssStatus d) {
            int say = 0;
            // Counts satellites marked as used in the fix out of all reported.
            for (int i = 0; i < d.getSatelliteCount(); i++) if (d.usedInFix(i)) say++;
            uydu = d.getSatelliteCount();
            uyduKullanilan = say;
        }
    };

    /** Konumun açıldığı an, bekçinin son yeniden kurduğu an ve ardışık yeniden kurma sayısı. */
    private long konumBasEl = 0, bekciEl = 0;
    private int bekciSay = 0;

    /** Konum bekçisi: 60 sn taze konum gelmezse dinleyiciyi yeniden kurar (en çok 10 kez) ve nedenini yazar. */
    private void konumBekci() {
        long simdiEl = SystemClock.elapsedRealtime(), simdi = System.currentTimeMillis();
        // Fresh means under 60 s old by wall clock; a fresh fix after rebuilds logs the recovery
        // and resets the count.
        boolean taze = sonKonum != null && simdi - sonKonum.getTime() < 60000;
        if (taze) {
            if (bekciSay > 0) {
                Kutuk.yaz("konum geri geldi · " + bekciSay + " yeniden kurmadan sonra" +
                        " · uydu " + uyduKullanilan + "/" + uydu, true);
                bekciSay = 0;
            }
            return;
        }
        // Example: tracking from 0 s with no fix gives rebuilds at about 60, 120 … 600 s.
        // konumBaslat keeps konumBasEl because bekciSay is already above 0; after the tenth
        // rebuild it stops until a fresh fix or konumDurdur resets the count.
        if (simdiEl - konumBasEl < 60000 || simdiEl - bekciEl < 60000) return;
        if (bekciSay >= 10) return;
        bekciEl = simdiEl;
        bekciSay++;
        StringBuilder d = new StringBuilder();
        try {
            for (String p : lm.getProviders(false)) {
                Location s = lm.getLastKnownLocation(p);
                d.append(p).append(lm.isProviderEnabled(p) ? "✓" : "✗")
                        .append(s == null ? " son=yok " : " son=" + ((System.currentTimeMillis() - s.getTime()) / 1000) + "sn ");
            }
        } catch (Throwable t) { d.append(Arac.kok(t)); }
        // Age shown is the fix age, or the time since tracking began if there has never been a
        // fix.
        Kutuk.yaz("KONUM YOK " + ((sonKonum != null ? System.currentTimeMillis() - sonKonum.getTime() : simdiEl - konumBasEl) / 1000)
                + " sn · uydu " + uyduKullanilan + "/" + uydu + " · " + d.toString().trim()
                + " · dinleyici yeniden kuruluyor (" + bekciSay + ")", true);
        // Both are removed before konumBaslat registers them again.
        try { lm.removeUpdates(dinleyici); lm.unregisterGnssStatusCallback(gnss); } catch (Throwable ignored) {}
        konumBaslat();
    }

    /** Konum dinleyicisini ve GNSS geri çağrısını kapat. */
    private void konumDurdur() {
        konumAcik = false;
        // Resetting the count lets the next konumBaslat record a new start time; sonKonum is kept.
        // The same log text is written when onDestroy calls it.
        bekciSay = 0;
        try { if (lm != null) { lm.removeUpdates(dinleyici); lm.unregisterGnssStatusCallback(gnss); } }
        catch (Throwable ignored) {}
        Kutuk.yaz("konum kapatıldı (2 dk araç değeri yok)", true);
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first so none runs during teardown.
        ana.removeCallbacksAndMessages(null);
        konumDurdur();
        try { unregisterReceiver(ekranAlici); } catch (Throwable ignored) {}
        try { if (ses != null) ses.shutdown(); } catch (Throwable ignored) {}
        // shutdown lets a running scan finish but accepts no new ones.
        ozIs.shutdown();
        calisiyor = false;
        Kutuk.yaz("── KAPANIŞ (servis durdu)", true);
        super.onDestroy();
    }

    /**
     * Not bindable; clients only start it.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A tick gap above this counts as waking from sleep.
     */
    private static final long UYKU_ESIGI_MS = 60_000;
    private static final long UYARI_BEKLE_ACILIS_MS = 60_000, UYARI_BEKLE_SORUN_MS = 30_000;  // ilk yakalamada hemen uyarma
    private static final long UYARI_ARA_MS = 10 * 60_000, ARAC_YOK_MS = 120_000;

    /**
     * The extra measurements in turIc run only when Guncelle.kanal is "deneme".
     */
    static boolean olcumKanali() { return "deneme".equals(Guncelle.kanal()); }

}
