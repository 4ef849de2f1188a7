package com.bramerio.unite;

/** Güncelleme imzası (İSKELET — doldurulacak). */
final class Imza {
    private Imza() {}

    static String mesaj(int vc, String surum, String apk, long boy, String sha256, String notlar) { return ""; }
    static boolean dogrula(String mesaj, String imza) { return false; }
}
