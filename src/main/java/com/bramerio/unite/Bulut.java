package com.bramerio.unite;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;

/** Bulut istemcisi (İSKELET — doldurulacak). */
final class Bulut {
    private Bulut() {}

    static volatile long sonBasariEl;
    static volatile boolean kutukSimdi;
    static volatile boolean esleEkrani;
    static volatile String esleKod = "";   // eşleme ekranında gösterilen kod (boş = henüz yok)
    static volatile String kanal = "genel";

    static void hazirla(Context c) {}
    static void belki(Location konum) {}
    static void defter() {}
    static void kutuk() {}
    static void esleTur() {}
    static boolean proAcik() { return false; }
    static boolean gomulu() { return false; }
    static boolean obdAktif() { return false; }
    static boolean obdAliskanlik() { return false; }
    static String ozet() { return "bulut: -"; }
    static String yolcuIstek(String islem) throws Exception { return yolcuIstek(islem, null); }
    static String yolcuIstek(String islem, JSONObject is) throws Exception { throw new java.io.IOException("yok"); }
}
