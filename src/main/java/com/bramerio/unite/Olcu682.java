package com.bramerio.unite;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

/** Ölçü 682: ilk çağrıdan 30 s sonra bir kez, tek iş parçacığında, Kamera'nın sürdüğü yerel
 *  kameranın durumunu günlüğe yazar: kitaplık yüklendi mi (hatası), kalibrasyon durumu ve
 *  /dev/video14..17 düğümleri var mı, okunabiliyor mu. Hiçbir şeyi değiştirmez. */
final class Olcu682 {
    private static volatile boolean basladi;
    private static long basEl;

    static void tur(Context context) {
        long simdi = SystemClock.elapsedRealtime();
        if (basEl == 0) basEl = simdi;                         // ilk çağrı; 30 s'i ondan say
        if (basladi || simdi - basEl < 30_000L) return;
        basladi = true;
        Thread thread = new Thread(() -> {
            try {
                Kutuk.yaz("ölçü 682: yerel kitaplık " + (Kamera.yerel ? "yüklendi" : "YÜKLENMEDİ · " + Kamera.yerelHata)
                        + " · kalibrasyon " + Kamera.kalibDurum, true);
                StringBuilder dugum = new StringBuilder();
                for (int i = 14; i <= 17; i++) {
                    File f = new File("/dev/video" + i);
                    dugum.append(i == 14 ? "" : " · ").append(f.getPath())
                            .append(f.exists() ? (f.canRead() ? " VAR okunur" : " VAR okunamaz") : " YOK");
                }
                Kutuk.yaz("ölçü 682: " + dugum, true);
            } catch (Throwable hata) { Kutuk.yaz("ölçü 682: HATA " + Arac.kok(hata), true); }
        }, "olcu682");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
