/*
 * Receives the result of the session commit made in Guncelle.kur. It opens the system confirmation
 * screen when Android asks for user action, logs success, and on any other status falls back to
 * Guncelle.androidKurucusu, or clears Guncelle.hazir when no package is left.
 */
package com.bramerio.unite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Sessiz kurulumun sonucu — başarı, onay isteği ya da ret. */
public final class GuncelleAlici extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // A missing status reads as -999, which matches neither case below and so takes the
        // fallback path.
        int s = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android kullanıcı onayı istiyor — onay ekranını aç
            Kutuk.yaz("güncelleme: Android onay istiyor — Yükle ekranı açılıyor", true);
            Guncelle.durum = "Android'in Yükle ekranında onay bekleniyor";
            Intent onay = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (onay != null) {
                // Needed because a receiver's context is not an activity.
                onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(onay); }
                catch (Throwable t) { Kutuk.yaz("güncelleme: Yükle ekranı açılamadı · " + t, true); }
            }
        } else if (s == PackageInstaller.STATUS_SUCCESS) Kutuk.yaz("güncelleme: kuruldu", true);
        else {
            // Sessiz yol reddedildi → Android'in kurucusuna devret
            Kutuk.yaz("güncelleme: sessiz kurulum reddedildi (" + s
                    + (msg == null ? "" : " · " + msg) + ") — Android'in Yükle ekranı deneniyor", true);
            // Falls back only while the verified package still exists in private storage.
            if (Guncelle.apkDosyasi() != null) Guncelle.androidKurucusu(ctx.getApplicationContext(), Guncelle.apkDosyasi());
            else {
                // Paket elde yok → hazır bayrağını indir
                Guncelle.hazir = false;
                Guncelle.durum = "✗ kurulamadı (" + s + (msg != null ? " · " + msg : "") + ")";
                Kutuk.yaz("güncelleme: " + Guncelle.durum, true);
            }
        }
    }
}
