package com.bramerio.unite;

import android.content.Context;

/** Yerel kamera durumu ölçüsü (İSKELET — doldurulacak). */
final class Olcu682 {
    private Olcu682() {}

    static void tur(Context c) {}
}
