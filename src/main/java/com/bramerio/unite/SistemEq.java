/*
 * Picks a saved equalizer curve for whatever source is playing and applies it to the global output
 * through one Equalizer on session 0. tazele maps the playing package to a source key and loads
 * that key's "name|gains" record from the "radyo" preferences. It applies the curve only when a
 * signature of source, gains and the pro flag changes. kaydet writes or removes the record and
 * re-runs tazele; onizle pushes gains directly while sliders move. The context is captured on the
 * first tazele, and kayit and kaydet do nothing before that; the radio source never gets a curve.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;

import java.util.Locale;

/**
 * Çalan kaynağa göre sistem ekolayzırı. Her kaynağın (radyo hariç) kendi
 * kayıtlı ayarı vardır; tek bir Equalizer(0, 0) örneğiyle genel çıkışa uygulanır.
 */
final class SistemEq {

    private SistemEq() {}

    static volatile String ad = "Düz";
    static volatile String kaynak = "";
    private static Equalizer eq;
    /**
     * Fallback band range in millibels (±15 dB), used only until a real Equalizer reports its own
     * range.
     */
    private static short[] aralik = {-1500, 1500};
    private static boolean yok; // bir kez başarısız olduysa yeniden denenmez
    private static Context ctx;
    /**
     * Signature of the last applied state; setting it to null forces the next tazele to re-apply.
     */
    private static String uygulanan;

    /** Çalan uygulamanın paketinden kayıt anahtarı. */
    static String kaynakAnahtari() {
        // Checks run in order, so a playing radio wins over any package, and a package matching
        // several substrings takes the first key. A package containing "bramerio" also counts as
        // radio.
        if (Radyo.caliyor) return "radyo";
        String p = Muzik.paket;
        if (p == null || p.isEmpty()) return "";
        if (p.contains("allgo")) return "aa";
        if (p.contains("bluetooth")) return "bt";
        if (p.contains("saicmotor")) return "arac";
        if (p.contains("bramerio"))  return "radyo";
        return "diger";
    }

    static String kaynakAdi(String a) {
        switch (a) {
            case "aa": return "Android Auto";
            case "bt": return "Telefon · Bluetooth";
            case "arac": return "Aracın müzik çaları";
            case "diger": return "Diğer uygulama";
            case "radyo": return "EV-BUDDY radyo";
            default: return "Çalan bir şey yok";
        }
    }

    private static SharedPreferences ayar() {
        return ctx.getSharedPreferences("radyo", Context.MODE_PRIVATE);
    }

    /** Çalan kaynağı günceller, ayarı değiştiyse uygular. */
    static synchronized void tazele(Context c) {
        if (ctx == null) ctx = c.getApplicationContext();
        String k = kaynakAnahtari();
        // When nothing is playing the key is empty, so the previous source and its curve are kept
        // rather than switching the equalizer off.
        if (k.isEmpty() && !kaynak.isEmpty()) k = kaynak; // çalan yoksa son kaynak korunur
        kaynak = k;

        String[] kayit = kayit(kaynak);
        ad = kayit == null ? "Düz" : kayit[0];

        // The pro flag is part of the signature, so toggling it re-applies the curve or turns it
        // off even when the source and gains are unchanged.
        String imza = kaynak + "|" + (kayit == null ? "" : kayit[1]) + "|" + Bulut.proAcik();
        if (imza.equals(uygulanan)) return;
        uygulanan = imza;

        // A curve is applied only with pro on, a saved record and a non-radio, non-empty source;
        // any other case passes null, which switches the equalizer off.
        float[] ayar = (Bulut.proAcik() && kayit != null && !kaynak.equals("radyo")
                && !kaynak.isEmpty()) ? kazanc(kayit[1]) : null;
        uygula(ayar, kaynak, ayar != null ? ad : "düz");
    }

    // Kayıt biçimi: "ad|k1,k2,..."
    private static String[] kayit(String k) {
        // Radio and empty keys never have records; without a context nothing can be read.
        if (ctx == null || k.isEmpty() || k.equals("radyo")) return null;
        String s = ayar().getString("seq_" + k, null);
        if (s == null || !s.contains("|")) return null;
        // Splits at the first '|', for example "Rock|3,2,0" gives name "Rock" and gains "3,2,0".
        return new String[]{s.substring(0, s.indexOf('|')),
                s.substring(s.indexOf('|') + 1)};
    }

    /**
     * The result always has one entry per EqHesap.FREKANS. Missing or unparsable entries stay 0,
     * so "3,x" gives 3 followed by zeros, and extra values are ignored.
     */
    private static float[] kazanc(String virgul) {
        float[] c = new float[EqHesap.FREKANS.length];
        String[] p = virgul.split(",");
        for (int i = 0; i < c.length && i < p.length; i++) {
            try { c[i] = Float.parseFloat(p[i]); } catch (Throwable ignored) {}
        }
        return c;
    }

    /** Geçerli kaynağın kazançları (kayıt yoksa düz). */
    static float[] kazanclar() {
        String[] k = kayit(kaynak);
        return k == null ? new float[EqHesap.FREKANS.length] : kazanc(k[1]);
    }

    static boolean kayitli() {
        return kayit(kaynak) != null;
    }

    /** Geçerli kaynağın ayarını kaydeder; bütün kazançlar sıfırsa kayıt silinir. */
    static synchronized void kaydet(String k, float[] kazanc) {
        // The record is stored under the current source, not under k; k only becomes the name
        // before '|'.
        if (ctx == null || kaynak.isEmpty() || kaynak.equals("radyo")) return;
        boolean hepsiSifir = true;
        // Gains within ±0.05 count as zero, so a flat curve deletes the record instead of storing
        // it.
        for (float v : kazanc) if (Math.abs(v) > 0.05f) hepsiSifir = false;
        if (hepsiSifir) {
            ayar().edit().remove("seq_" + kaynak).apply();
        } else {
            StringBuilder sb = new StringBuilder(k).append('|');
            for (int i = 0; i < kazanc.length; i++) {
                // Each gain is rounded to one decimal, for example 2.46 becomes round(24.6)/10 =
                // 2.5.
                sb.append(i > 0 ? "," : "").append(Math.round(kazanc[i] * 10f) / 10f);
            }
            ayar().edit().putString("seq_" + kaynak, sb.toString()).apply();
        }
        // Clears the signature so tazele applies the new record even if it matches the last one.
        uygulanan = null;
        tazele(ctx);
    }

    /** Kaydırıcılar hareket ederken önizleme. */
    static synchronized void onizle(float[] kazanc) {
        if (!Bulut.proAcik() || kaynak.isEmpty() || kaynak.equals("radyo")) return;
        uygula(kazanc, kaynak, "sürükleniyor");
        uygulanan = null; // sonraki tazele kayıtlı ayarı yeniden uygulasın
    }

    private static void uygula(float[] kazanc, String anahtar, String ek) {
        try {
            // Null gains zero every band and disable the effect, but the Equalizer object is kept
            // for reuse.
            if (kazanc == null) {
                if (eq != null) {
                    for (short b = 0; b < eq.getNumberOfBands(); b++) eq.setBandLevel(b, (short) 0);
                    eq.setEnabled(false);
                }
                Kutuk.yaz("sistem EQ: kapalı · " + kaynakAdi(anahtar) + " (" + ek + ")", false);
                return;
            }
            // After one failure the effect is never created again while the process lives, because
            // nothing shown resets the flag.
            if (yok) return;
            if (eq == null) {
                eq = new Equalizer(0, 0);
                aralik = eq.getBandLevelRange();
                Kutuk.yaz("sistem EQ: açıldı · " + eq.getNumberOfBands() + " bant · denetim "
                        + (eq.hasControl() ? "bizde" : "BAŞKA UYGULAMADA"), true);
            }
            // Her bandın merkezindeki tepki hesaplanır; en yüksek tepki 0 dB'yi
            // aşmayacak şekilde bütün bantlar aşağı kaydırılır.
            short nb = eq.getNumberOfBands();
            double[] r = new double[nb];
            double tepe = 0.0;
            for (short b = 0; b < nb; b++) {
                // getCenterFreq returns milliherz, so dividing by 1000 gives Hz. EqHesap.tepkiDb
                // computes the response of the gain curve at that frequency for a 48 kHz rate.
                r[b] = EqHesap.tepkiDb(kazanc, eq.getCenterFreq(b) / 1000f, 48000f);
                tepe = Math.max(tepe, r[b]);
            }
            StringBuilder log = new StringBuilder();
            for (short b = 0; b < nb; b++) {
                // Only a positive peak causes a shift. Responses {4, 1} dB become {0, -3} dB,
                // while responses that are all below zero are left as they are.
                double relDb = r[b] - Math.max(0, tepe);
                // Converts dB to millibels and clamps to the device range, so -20 dB gives -2000,
                // which is clamped to -1500 with the fallback range.
                short lvl = (short) Math.max(aralik[0], Math.min(aralik[1], Math.round(relDb * 100.0)));
                eq.setBandLevel(b, lvl);
                log.append(b > 0 ? " " : "").append(eq.getCenterFreq(b) / 1000).append(':')
                        .append(String.format(Locale.US, "%+.1f", lvl / 100.0));
            }
            eq.setEnabled(true);
            // Sürükleme sırasında kayıt tutulmaz.
            if (!ek.equals("sürükleniyor")) Kutuk.yaz("sistem EQ: " + kaynakAdi(anahtar) + " · " + ek
                    + " · [" + log + "] dB"
                    + " · denetim " + (eq.hasControl() ? "bizde" : "BAŞKA UYGULAMADA"), true);
        } catch (Throwable t) {
            // Any failure while creating or setting the effect marks it unusable, releases it and
            // clears the field.
            yok = true;
            Kutuk.yaz("sistem EQ: kullanılamadı · " + Arac.kok(t), true);
            try { if (eq != null) eq.release(); } catch (Throwable ignored) {}
            eq = null;
        }
    }

}
