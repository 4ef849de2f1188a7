package com.bramerio.unite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

/** Cihazın ağ durumunu kabaca sınıflandırır: doğrulanmış internet var mı,
 *  internet yeteneği olan bir ağ var ama doğrulanmamış mı, hiç yok mu. */
final class Ag {

    static final int TAMAM = 0, WIFI_YOK = 1, INTERNET_YOK = 2;

    /**
     * Elapsed-realtime time of the last success. 0 means none yet, and the check below treats 0 as
     * absent.
     */
    static volatile long sonBasariEl = 0;

    /** Başarılı bir ağ işleminin zamanını kaydeder. */
    static void basari() { sonBasariEl = SystemClock.elapsedRealtime(); }

    static int durum(Context ctx) {
        // Yakın zamanda başarılı bir çıkış olduysa işletim sistemine sorulmaz.
        long el = SystemClock.elapsedRealtime();
        // A success in Bulut within 15 s, or one recorded here within 60 s, counts as online
        // without asking the system.
        if (Bulut.sonBasariEl != 0 && el - Bulut.sonBasariEl < 15_000) return TAMAM;
        if (sonBasariEl != 0 && el - sonBasariEl < 60_000) return TAMAM;
        boolean internetVar = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                internetVar = true;
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    return TAMAM;
            }
        } catch (Throwable ignore) { }
        // An internet-capable but unvalidated network gives INTERNET_YOK. No such network, or a
        // thrown error, gives WIFI_YOK.
        return internetVar ? INTERNET_YOK : WIFI_YOK;
    }

    static String ad(int durum) {
        return durum == TAMAM ? "tamam" : durum == WIFI_YOK ? "wifi-yok" : "internet-yok";
    }

    private Ag() {}
}
