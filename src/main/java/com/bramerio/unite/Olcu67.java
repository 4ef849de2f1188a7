package com.bramerio.unite;

import android.content.Context;

/** Ön plandaki uygulama ölçüsü (İSKELET — doldurulacak). */
final class Olcu67 {
    private Olcu67() {}

    static String onPlan(Context c) { return ""; }
    static void tur(Context c) {}
}
