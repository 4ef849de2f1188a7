package com.bramerio.unite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Açılışta ve uygulama güncellendikten sonra nabzı başlatır; gelen eylem
 *  nabza neden olarak verilir. */
public class AcilisAlici extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent it) {
        // A null intent gives an empty reason. A missing action becomes the text "null", which
        // matches no suffix and is passed on unchanged.
        String eylem = it == null ? "" : String.valueOf(it.getAction());
        // Tanınan eylemler okunur bir etikete çevrilir, diğerleri olduğu gibi geçer.
        String nedeni = eylem.endsWith("MY_PACKAGE_REPLACED") ? "güncelleme"
                : (eylem.endsWith("BOOT_COMPLETED") || eylem.endsWith("POWERON")) ? "ünite açılışı" : eylem;
        Nabiz.baslat(ctx, nedeni);
    }
}
