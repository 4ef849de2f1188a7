package com.bramerio.unite;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

/** Ölçü 67: ön plandaki uygulama. Birkaç saniyede bir, ayrı iş parçacığında bakılır;
 *  ön plan değişince günlüğe tek satır yazılır. Kaynak: kullanım olayları (kullanım erişimi
 *  verilmişse), yoksa süreçlerin önceliği (ayrıcalıksız uygulamada yalnız kendi süreci görünür). */
final class Olcu67 {
    private static final int SATIR_EN_COK = 2000;      // bu ölçünün günlüğe yazacağı en çok satır
    private static final long ARALIK = 5000;           // iki bakış arası (ms)
    private static volatile boolean calisiyor;
    private static long sonBak;
    private static int satir;
    private static String sonOn = "";
    // Kullanım olaylarında kalınan yer: bir sonraki sorgu buradan başlar.
    private static long olayMs;
    private static String olayPaket = "";

    static void tur(Context context) {
        long simdi = SystemClock.elapsedRealtime();
        if (calisiyor || satir >= SATIR_EN_COK || (sonBak != 0 && simdi - sonBak < ARALIK)) return;
        sonBak = simdi;
        calisiyor = true;
        Context uyg = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            try {
                String on = onPlan(uyg);
                if (!on.equals(sonOn)) {
                    yaz("ön plan " + (sonOn.isEmpty() ? "?" : sonOn) + " → " + (on.isEmpty() ? "?" : on));
                    sonOn = on;
                }
            } catch (Throwable hata) {
                yaz("HATA " + Arac.kok(hata));
            } finally { calisiyor = false; }
        }, "olcu67");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Şu an ön plandaki uygulamanın paketi; anlaşılamazsa "". */
    static synchronized String onPlan(Context context) {
        long simdi = System.currentTimeMillis();
        try {
            UsageStatsManager kullanim = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // İlk bakışta son bir saat, sonra yalnız son olaydan bu yana gelenler okunur.
            UsageEvents olaylar = kullanim.queryEvents(olayMs == 0 ? simdi - 3_600_000L : olayMs, simdi + 1);
            UsageEvents.Event olay = new UsageEvents.Event();
            while (olaylar != null && olaylar.hasNextEvent()) {
                olaylar.getNextEvent(olay);
                if (olay.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) continue;
                olayPaket = olay.getPackageName();
                olayMs = olay.getTimeStamp();
            }
        } catch (Throwable ignored) {}
        if (olayPaket != null && !olayPaket.isEmpty()) return olayPaket;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> surecler = am.getRunningAppProcesses();
            if (surecler != null) for (ActivityManager.RunningAppProcessInfo s : surecler)
                if (s.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return s.pkgList != null && s.pkgList.length > 0 ? s.pkgList[0] : s.processName;
        } catch (Throwable ignored) {}
        return "";
    }

    /** Günlüğe yazar; en çok SATIR_EN_COK satır. */
    private static synchronized void yaz(String mesaj) {
        // Sınır aşılınca satır sessizce atlanır.
        if (satir >= SATIR_EN_COK) return;
        satir++;
        Kutuk.yaz("ölçü 67: " + mesaj, true);
    }
}
