package com.bramerio.unite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Testler için: tek karolu bir EVBH harita parçası, sürüm 2, 3 ya da 4 (yollar karo merkezine göre µ°). */
final class HaritaParca {
    private HaritaParca() {}

    /** la0/lo0: karonun köşesi (µ°), k: karo boyu (µ°); her yol {sınıf, dLat0, dLon0, dLat1, dLon1, ...}. */
    static byte[] yap(int la0, int lo0, int k, int tarih, int[]... yollar) throws IOException {
        return yap(2, 0, 0, new int[0][], la0, lo0, k, tarih, yollar);
    }

    /**
     * surum 3 ve üstünde yolların her bölümünde ört baytı ort (üst yarım sol, alt sağ), 4'te rakım
     * kuzeye doğru %egim artar; binalar {dLat, dLon, yarıçap, kat}.
     */
    static byte[] yap(int surum, int ort, int egim, int[][] binalar, int la0, int lo0, int k, int tarih,
                      int[]... yollar) throws IOException {
        return yap(surum, ort, egim, binalar, new int[0][], new String[0], la0, lo0, k, tarih, yollar);
    }

    /** Noktalar {tür, dLat, dLon, ad dizini} ve (sürüm 3 ve üstünde) adlarıyla. */
    static byte[] yap(int surum, int ort, int egim, int[][] binalar, int[][] noktalar, String[] adlar,
                      int la0, int lo0, int k, int tarih, int[]... yollar) throws IOException {
        ByteArrayOutputStream govde = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(govde);
        g.writeShort(yollar.length);
        for (int[] y : yollar) {
            int n = (y.length - 1) / 2;
            g.writeByte(y[0]); g.writeByte(0); g.writeByte(1);
            g.writeShort(n);
            for (int i = 1; i < y.length; i++) g.writeShort(y[i]);
            if (surum >= 3) for (int i = 1; i < n; i++) g.writeByte(ort);
            // rakım dm: dLat µ° × 0.11054 m × egim/100 × 10
            if (surum >= 4) for (int i = 0; i < n; i++) g.writeShort(Math.round(y[1 + 2 * i] * 0.011054f * egim));
        }
        g.writeShort(noktalar.length);
        for (int[] n : noktalar) { g.writeByte(n[0]); g.writeShort(n[1]); g.writeShort(n[2]); if (surum >= 3) g.writeShort(n[3]); }
        g.writeInt(binalar.length);
        for (int[] b : binalar) { g.writeShort(b[0]); g.writeShort(b[1]); g.writeByte(b[2]); g.writeByte(b[3]); }
        if (surum >= 3) g.writeShort(adlar.length);
        for (String a : adlar) { byte[] b = a.getBytes(StandardCharsets.UTF_8); g.writeByte(b.length); g.write(b); }
        ByteArrayOutputStream tum = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(tum);
        o.writeBytes("EVBH"); o.writeByte(surum);
        o.writeInt(la0); o.writeInt(lo0); o.writeInt(k); o.writeInt(k);
        o.writeShort(1); o.writeShort(1); o.writeInt(tarih); o.writeInt(1);
        o.writeInt(0); o.writeInt(0); o.writeInt(govde.size());
        govde.writeTo(o);
        return tum.toByteArray();
    }
}
