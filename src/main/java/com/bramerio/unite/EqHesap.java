package com.bramerio.unite;

/**
 * Ekolayzırın sabit bant ızgarası ve filtre hesabı: bant katsayıları ve
 * toplam tepki eğrisi.
 */
final class EqHesap {

    /**
     * Seven bands. Every HAZIR entry must list exactly seven values, because ayarla reads yeni[i]
     * for each band.
     */
    static final float[] FREKANS = {60f, 150f, 400f, 1000f, 2400f, 6000f, 12000f};
    static final String[] ETIKET = {"60", "150", "400", "1k", "2,4k", "6k", "12k"};
    /**
     * ayarla clamps every gain to ±12 dB.
     */
    static final float SINIR_DB = 12f;

    static final String[][] HAZIR = {
            {"Düz", "0,0,0,0,0,0,0"},
            {"Bas", "6,4,1,0,0,1,2"},
            {"Konuşma", "-4,-2,1,3,4,2,0"},
            {"Yol", "2,1,-1,1,3,3,2"},
            {"Pop", "3,2,0,1,2,3,3"},
            {"Rock", "5,3,-1,-1,2,4,4"},
            {"Klasik", "3,1,0,0,0,2,3"},
            {"Akustik", "1,2,0,1,2,1,1"},
            {"Gece", "-2,-1,0,1,1,-1,-3"}
    };

    // Türe göre varsayılan ön ayar adı.
    static String turAyari(String tur, String yedek) {
        // A null or unknown genre falls back to "Pop".
        if (tur == null) return "Pop";
        switch (tur) {
            case "dini": case "sanat": case "turku":
                return "Akustik";
            case "spor": case "haber": return "Konuşma";
            case "rock": return "Rock";
            case "caz": return "Klasik";
            default: return "Pop";
        }
    }

    /**
     * ayarla always replaces this array whole and never writes into it. kazanclar hands out a
     * copy.
     */
    static volatile float[] kazanc = new float[FREKANS.length];
    static volatile boolean acik = false;
    // Sesi işleyen Ekolayzir kazancı ne zaman yeniden hesaplayacağını
    // buradan bilir.
    static volatile int surum = 0;

    static float[] hazir(String ad) {
        for (String[] h : HAZIR) {
            if (h[0].equals(ad)) {
                String[] p = h[1].split(",");
                float[] k = new float[p.length];
                for (int i = 0; i < p.length; i++) {
                    k[i] = Float.parseFloat(p[i]);
                }
                return k;
            }
        }
        // An unknown name gives all-zero (flat) gains.
        return new float[FREKANS.length];
    }

    static float[] kazanclar() {
        return kazanc.clone();
    }

    static void ayarla(float[] yeni, boolean acikmi) {
        float[] k = new float[FREKANS.length];
        boolean duz = true;
        for (int i = 0; i < k.length; i++) {
            // Example: 15 becomes 12. A band within ±0.05 dB counts as flat.
            k[i] = Math.max(-SINIR_DB, Math.min(SINIR_DB, yeni[i]));
            if (Math.abs(k[i]) > 0.05f) {
                duz = false;
            }
        }
        kazanc = k;
        // Düz çizginin dokunulmasına gerek yok.
        acik = acikmi && !duz;
        // surum is written after kazanc and acik. A thread that reads the new surum through the
        // volatile also sees both new values.
        surum++;
    }

    // Bant katsayıları (RBJ biquad), a0'a bölünmüş olarak:
    // {b0, b1, b2, a1, a2}. f0 en çok 0,42·hz olur.
    static double[] katsayi(int bant, float dB, float hz) {
        double f0 = FREKANS[bant];
        // The cap keeps w below π. At 22050 Hz the 12 kHz band moves down to 9261 Hz.
        f0 = Math.min(f0, hz * 0.42);
        // Example: +12 dB gives A ≈ 1.995. At 0 dB, A = 1 and both filter types pass the signal
        // through unchanged.
        double A = Math.pow(10, dB / 40.0);
        double w = 2 * Math.PI * f0 / hz;
        double sw = Math.sin(w);
        double cw = Math.cos(w);
        double alfa;
        double b0;
        double b1;
        double b2;
        double a0;
        double a1;
        double a2;
        if (bant == 0 || bant == FREKANS.length - 1) {
            // Kenar bantları raf (shelf) filtresidir: ilk bant alçak,
            // son bant yüksek raf; eğim S = 0,8.
            alfa = sw / 2 * Math.sqrt((1 / A + A) * 0.25 + 2);
            double betaA = 2 * Math.sqrt(A) * alfa;
            if (bant == 0) {
                b0 = A * ((A + 1) - (A - 1) * cw + betaA);
                b1 = 2 * A * ((A - 1) - (A + 1) * cw);
                b2 = A * ((A + 1) - (A - 1) * cw - betaA);
                a0 = (A + 1) + (A - 1) * cw + betaA;
                a1 = -2 * ((A - 1) + (A + 1) * cw);
                a2 = (A + 1) + (A - 1) * cw - betaA;
            } else {
                b0 = A * ((A + 1) + (A - 1) * cw + betaA);
                b1 = -2 * A * ((A - 1) + (A + 1) * cw);
                b2 = A * ((A + 1) + (A - 1) * cw - betaA);
                a0 = (A + 1) - (A - 1) * cw + betaA;
                a1 = 2 * ((A - 1) - (A + 1) * cw);
                a2 = (A + 1) - (A - 1) * cw - betaA;
            }
        } else {
            // Ara bantlar tepe (peaking) filtresidir, Q = 1,1.
            alfa = sw / 2.2;
            b0 = 1 + alfa * A;
            b1 = -2 * cw;
            b2 = 1 - alfa * A;
            a0 = 1 + alfa / A;
            a1 = -2 * cw;
            a2 = 1 - alfa / A;
        }
        // Dividing by a0 makes a0 equal 1, which is the form zincir's difference equation expects.
        return new double[] {
                b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0
        };
    }

    // f Hz'deki toplam tepki [dB], birim dairesi üstünden çarpanlar çarpımı
    // olarak.
    static double tepkiDb(float[] kazanc, float f, float hz) {
        double w = 2 * Math.PI * f / hz;
        double toplam = 0;
        for (int i = 0; i < FREKANS.length; i++) {
            double[] k = katsayi(i, kazanc[i], hz);
            // c1 = e^(−jw) and c2 = e^(−2jw): the transfer function evaluated on the unit circle.
            double c1r = Math.cos(w);
            double c1i = -Math.sin(w);
            double c2r = Math.cos(2 * w);
            double c2i = -Math.sin(2 * w);
            double payR = k[0] + k[1] * c1r + k[2] * c2r;
            double payI = k[1] * c1i + k[2] * c2i;
            double paydaR = 1 + k[3] * c1r + k[4] * c2r;
            double paydaI = k[3] * c1i + k[4] * c2i;
            // 10·log10 of a power ratio is 20·log10 of the magnitude. Adding dB per band
            // multiplies the band gains.
            toplam +=
                    10 * Math.log10(
                            (payR * payR + payI * payI)
                                    / (paydaR * paydaR + paydaI * paydaI));
        }
        return toplam;
    }

    private EqHesap() {
    }
}
