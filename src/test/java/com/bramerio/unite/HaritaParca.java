package com.bramerio.unite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Testler için: tek karolu, sürüm 2 bir EVBH harita parçası (yollar karo merkezine göre µ°). */
final class HaritaParca {
    private HaritaParca() {}

    /** la0/lo0: karonun köşesi (µ°), k: karo boyu (µ°); her yol {sınıf, dLat0, dLon0, dLat1, dLon1, ...}. */
    static byte[] yap(int la0, int lo0, int k, int tarih, int[]... yollar) throws IOException {
        ByteArrayOutputStream govde = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(govde);
        g.writeShort(yollar.length);
        for (int[] y : yollar) {
            g.writeByte(y[0]); g.writeByte(0); g.writeByte(1);
            g.writeShort((y.length - 1) / 2);
            for (int i = 1; i < y.length; i++) g.writeShort(y[i]);
        }
        g.writeShort(0);   // nokta yok
        g.writeInt(0);     // bina yok
        ByteArrayOutputStream tum = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(tum);
        o.writeBytes("EVBH"); o.writeByte(2);
        o.writeInt(la0); o.writeInt(lo0); o.writeInt(k); o.writeInt(k);
        o.writeShort(1); o.writeShort(1); o.writeInt(tarih); o.writeInt(1);
        o.writeInt(0); o.writeInt(0); o.writeInt(govde.size());
        govde.writeTo(o);
        return tum.toByteArray();
    }
}
