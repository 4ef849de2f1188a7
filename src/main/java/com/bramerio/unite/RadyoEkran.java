package com.bramerio.unite;

import android.content.Context;
import android.view.View;

/** Radyo ekranı (İSKELET — doldurulacak). */
class RadyoEkran extends View {
    static boolean acik;
    private static RadyoEkran tek;
    final AnaEkran ekran;

    RadyoEkran(Context c, AnaEkran ekran) {
        super(c);
        this.ekran = ekran;
        tek = this;
    }

    static RadyoEkran al() { return tek; }

    void kapat(String neden) { acik = false; }
}
