package com.bramerio.unite;

import android.content.Context;

/** Yüzen kabarcık (İSKELET — doldurulacak). */
final class Kabarcik {
    private Kabarcik() {}

    static void guncelle(Context c) {}
    static void bramerioAcildi(Context c) {}
    static void bramerioKapandi(Context c) {}
}
