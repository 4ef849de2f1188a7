package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Aracın sürümünü (MG4 Comfort ya da Luxury) ve buna bağlı batarya kapasitesini
 * tutar. Seçim elle ya da Profilim'den gelir; varsayılan Luxury.
 */
final class AracSurum {

    static final String COMFORT = "comfort";
    static final String LUXURY = "luxury";

    private static SharedPreferences ayar;
    static volatile String surum = LUXURY;
    private static boolean ipucuYazildi;
    /** Sürüm Profilim'den geldiyse true. */
    static volatile boolean profilden = false;

    /** Kullanıcıya ilk açılışta gösterilecek sürüm seçimi isteği. */
    static volatile boolean soru = false;

    /** İlk açılış: kaydedilmiş seçim yoksa sorulacak. */
    static void hazirla(Context c) {
        try {
            ayar = c.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
            // soru becomes true only when neither "arac_surum" nor "sartlar" is stored.
            if (!ayar.contains("arac_surum")) {
                // "sartlar" kaydı varsa ünite önceden kurulmuştur: Luxury yazılır;
                // yoksa yeni kurulumdur ve kullanıcıya sorulur.
                if (ayar.contains("sartlar")) {
                    ayar.edit().putString("arac_surum", LUXURY).apply();
                    Kutuk.yaz("araç sürümü: Luxury (önceden kurulu ünite)", true);
                } else {
                    soru = true;
                }
            }
            // Whatever string is stored is kept as is. kwh() and ad() treat anything other than
            // "comfort" as Luxury.
            surum = ayar.getString("arac_surum", LUXURY);
            profilden = ayar.getBoolean("arac_profilden", false);
        } catch (Throwable t) { surum = LUXURY; }
    }

    /** Seçili sürümün batarya kapasitesi (kWh). */
    static double kwh() { return COMFORT.equals(surum) ? 50.8 : 63.5; }

    static String ad() { return COMFORT.equals(surum) ? "MG4 Comfort" : "MG4 Luxury"; }

    /** Panelde gösterilen sürüm etiketi (kapasiteyle birlikte). */
    static String uzunAd() {
        return COMFORT.equals(surum)
                ? "MG4 Comfort · 51 kWh" : "MG4 Luxury · 64 kWh";
    }

    static void sec(String s) {
        // Any value other than exactly "comfort", including null, selects Luxury.
        surum = COMFORT.equals(s) ? COMFORT : LUXURY;
        soru = false;      // seçim yapıldı; bir daha sorulmasın
        profilden = false; // elle seçim Profilim'den gelmedi
        if (ayar != null) ayar.edit().putString("arac_surum", surum)
                .putBoolean("arac_profilden", false).apply();
        Kutuk.yaz("araç sürümü seçildi: " + ad() + " (" + kwh() + " kWh)", true);
    }

    /**
     * Profilim'den gelen araç koduyla sürümü eşler: "mg4-comfort" → Comfort,
     * "mg4-lux" ve "mg4-xpower" → Luxury. Eşleşmeyen kodda hiçbir şey değişmez.
     */
    static void profil(String carCode) {
        if (carCode == null) return;
        String s;
        if (carCode.equals("mg4-comfort")) s = COMFORT;
        else if (carCode.equals("mg4-lux") || carCode.equals("mg4-xpower")) s = LUXURY;
        else s = null;
        if (s == null) return;
        // Unlike AracRenk, there is no manual lock here. A recognised profile code always
        // overrides a manual choice.
        boolean degisti = !s.equals(surum) || !profilden;
        surum = s; soru = false; profilden = true;
        if (degisti && ayar != null)
            ayar.edit().putString("arac_surum", s).putBoolean("arac_profilden", true).apply();
        if (degisti)
            Kutuk.yaz("araç sürümü Profilim'den: " + ad() + " (" + carCode
                    + ", " + kwh() + " kWh)", true);
    }

    /** Açılıştaki SOC ve gerilimden kapasite ipucunu bir kez loglar (%20-90 SOC,
     * 250-450 V aralığında); seçili sürümü değiştirmez. */
    static void gerilimIpucu(Float acilisSoc, Float acilisGerilim) {
        // The hint fires at most once per process, because ipucuYazildi is not saved. Calls
        // rejected by the range checks below do not use up that one chance.
        if (ipucuYazildi || acilisSoc == null || acilisGerilim == null) return;
        if (acilisSoc < 20f || acilisSoc > 90f) return;
        if (acilisGerilim < 250f || acilisGerilim > 450f) return;
        ipucuYazildi = true;
        // Voltages from 345 to 360 V (exclusive) are logged as ambiguous.
        String imza = acilisGerilim >= 360f ? "NMC (Luxury) gibi"
                : acilisGerilim <= 345f ? "LFP (Comfort) gibi" : "belirsiz";
        // "%%" prints a literal percent sign before the SOC. Locale.US keeps a dot as the decimal
        // separator.
        Kutuk.yaz(String.format(Locale.US,
                "kapasite ipucu: %%%.0f'de %.1f V → %s · seçili: %s%s",
                acilisSoc, acilisGerilim, imza, ad(), profilden ? " (Profilim)" : ""), true);
    }
}
