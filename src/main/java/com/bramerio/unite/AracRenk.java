package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Aracın seçili rengini tutar ve araç fotoğrafını bu renge boyar. Seçim elle
 * yapılabilir ya da Profilim'deki renk adından çıkarılır; elle seçim her zaman
 * önceliklidir. Kırmızıda (varsayılan) fotoğraf olduğu gibi kalır.
 */
final class AracRenk {

    /**
     * KOD, AD, ORNEK and RENK are parallel arrays indexed by secili. esle() returns literal
     * indexes (5 means orange), so all four must keep the same length and order.
     */
    static final String[] KOD  = {"kirmizi", "beyaz", "siyah", "gri", "mavi", "turuncu"};
    static final String[] AD   = {"Kırmızı", "Beyaz", "Siyah", "Gri", "Mavi", "Turuncu"};
    /** Panelde gösterilecek renk örneği. */
    static final int[] ORNEK = {0xFFC41E2E, 0xFFF1F2F4, 0xFF1A1A1C, 0xFF8C9096,
            0xFF2F66C4, 0xFFF07A12};

    /** {ton (negatifse gri), doygunluk çarpanı, parlaklık ofseti 0-255, parlaklık çarpanı} */
    private static final float[][] RENK = {
            null,                        // kırmızı: fotoğrafın kendi boyası kalır
            {-1f,  0f, 140f, 0.60f},     // beyaz
            {-1f,  0f,   6f, 0.24f},     // siyah
            {-1f,  0f,  28f, 0.66f},     // gri
            {216f, 0.80f, 0f, 0.92f},    // mavi
            {24f, 1f, 20f, 1f},          // turuncu
    };

    private static SharedPreferences ayar;
    static volatile int secili = 0;
    /** Renk Profilim'den çıkarıldıysa true. */
    static volatile boolean profilden = false;
    /** Kullanıcı elle seçtiyse true: Profilim'deki renk ona müdahale etmesin. */
    static volatile boolean elle = false;
    /** Seçim her değiştiğinde artar. */
    static volatile int surum = 0;

    static void hazirla(Context c) {
        try {
            ayar = c.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
            // An unknown or missing stored code falls back to index 0, which is red and leaves the
            // photo unpainted.
            secili = sira(ayar.getString("arac_renk", "kirmizi"));
            profilden = ayar.getBoolean("arac_renk_profilden", false);
            elle = ayar.getBoolean("arac_renk_elle", false);
        } catch (Throwable ignore) { secili = 0; }
        // This is bumped even when nothing changed, so anything keyed on surum redraws once after
        // loading.
        surum++;
    }

    static int sira(String kod) {
        for (int i = 0; i < KOD.length; i++) if (KOD[i].equals(kod)) return i;
        return 0;
    }

    static String ad() { return AD[secili]; }

    /** Kullanıcı elle seçti: kaydedilir, Profilim artık rengi değiştirmez. */
    static void sec(int i) {
        // An out-of-range index is ignored silently: nothing is saved and nothing is logged.
        if (i < 0 || i >= KOD.length) return;
        boolean degisti = i != secili;
        // This claims manual ownership even when the same colour is picked again, which blocks
        // later profile() calls. Only surum depends on an actual change.
        secili = i; profilden = false; elle = true;
        if (ayar != null) ayar.edit()
                .putString("arac_renk", KOD[i]).putBoolean("arac_renk_profilden", false)
                .putBoolean("arac_renk_elle", true).apply();
        if (degisti) surum++;
        Kutuk.yaz("araç rengi seçildi: " + AD[i], true);
    }

    /**
     * Renk adından (Türkçe ya da İngilizce) renk sırasını çıkarır; null ya da
     * tanınmayan adda -1 döner.
     */
    static int esle(String renkAdi) {
        if (renkAdi == null) return -1;
        // The Turkish locale lowercases "KIRMIZI" to "kırmızı" and "GRİ" to "gri"; 'ı' is then folded
        // to 'i', so ASCII upper case ("WHITE", "SIYAH") matches the literals below too.
        String m = renkAdi.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
        // Sıra önemli: ilk eşleşen renk kazanır.
        if (m.contains("turuncu") || m.contains("orange") || m.contains("portakal")) return 5;
        if (m.contains("beyaz") || m.contains("white") || m.contains("inci")) return 1;
        if (m.contains("siyah") || m.contains("black") || m.contains("kara")) return 2;
        if (m.contains("gri") || m.contains("gümüş") || m.contains("gumus") || m.contains("füme")
                || m.contains("fume") || m.contains("gray") || m.contains("grey")
                || m.contains("silver") || m.contains("antrasit")) return 3;
        if (m.contains("mavi") || m.contains("lacivert") || m.contains("blue")) return 4;
        if (m.contains("kırmızı") || m.contains("kirmizi") || m.contains("bordo") || m.contains("red")) return 0;
        return -1;
    }

    static void profil(String renkAdi) {
        if (elle) return;                       // elle seçim kesin öncelik
        int r = esle(renkAdi);
        if (r < 0) {
            // Tanınmayan renk: Profilim kaynağı bırakılır, mevcut renk korunur.
            if (profilden) {
                profilden = false;
                if (ayar != null) ayar.edit().putBoolean("arac_renk_profilden", false).apply();
            }
            return;
        }
        // If the colour is the same but was not profile-owned, this still counts as a change. The
        // source flag then gets saved and logged.
        boolean degisti = r != secili || !profilden;
        secili = r; profilden = true;
        if (degisti && ayar != null)
            ayar.edit().putString("arac_renk", KOD[r]).putBoolean("arac_renk_profilden", true).apply();
        if (degisti) {
            surum++;
            Kutuk.yaz("araç rengi Profilim'den: " + AD[r] + " (\"" + renkAdi + "\")", true);
        }
    }

    /** Bitmap'in piksellerini ARGB dizisi olarak döndürür; null bitmap'te null. */
    static int[] pikseller(Bitmap kaynak) {
        if (kaynak == null) return null;
        // The array length is width*height, which is exactly what boya() checks for the piksel
        // array.
        int[] p = new int[kaynak.getWidth() * kaynak.getHeight()];
        kaynak.getPixels(p, 0, kaynak.getWidth(), 0, 0, kaynak.getWidth(), kaynak.getHeight());
        return p;
    }

    /**
     * Orijinal pikselleri, maskenin kırmızı kanalı oranında seçili renge boyayıp
     * bitmap'e yazar. Renk parametresi ya da uygun maske yoksa orijinal pikseller
     * yazılır; piksel dizisi bitmap'e uymuyorsa hiçbir şey yapılmaz.
     */
    static void boya(Bitmap foto, int[] piksel, int[] maske) {
        int w = foto.getWidth(), h = foto.getHeight();
        if (piksel == null || piksel.length != w * h) {
            return;
        }
        float[] rp = RENK[secili];
        if (rp == null || maske == null || maske.length != piksel.length) {
            foto.setPixels(piksel, 0, w, 0, 0, w, h);
            return;
        }
        int[] cikti = new int[piksel.length];
        float[] rgb = new float[3];
        for (int i = 0; i < piksel.length; i++) {
            int c = piksel[i];
            // Only the mask's red channel is used as the paint strength (0-255).
            int m = (maske[i] >> 16) & 0xFF;
            if (m == 0 || (c >>> 24) == 0) { cikti[i] = c; continue; }   // maske dışı ya da saydam
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
            // The mx==0 guard avoids dividing by zero on pure black pixels. Saturation is
            // (max-min)/max, so (200,100,50) gives 0.75.
            float y = mx, doy = (mx == 0) ? 0f : (float) (mx - mn) / mx;
            // Yeni parlaklık: ofset + çarpan * orijinal parlaklık, 0-255'e sıkıştırılır.
            float yy = Math.min(255f, Math.max(0f, rp[2] + rp[3] * y));
            int nr, ng, nb;
            if (rp[0] < 0f || rp[1] == 0f) {
                nr = ng = nb = Math.round(yy);                 // saf gri
            } else {
                // The target saturation scales the photo's own saturation, so shading survives.
                // For blue, 0.75*0.80=0.6.
                hsvRgb(rp[0], doy * rp[1], yy / 255f, rgb);
                nr = Math.round(rgb[0]); ng = Math.round(rgb[1]); nb = Math.round(rgb[2]);
            }
            // Maskenin şiddeti kadar karıştır.
            float k = m / 255f;
            // Alpha is always copied from the source. With m=128 (k≈0.502), r=200 and nr=54, the
            // result is 200+(54-200)*0.502≈127.
            cikti[i] = (c & 0xFF000000)
                    | (Math.round(r + (nr - r) * k) << 16)
                    | (Math.round(g + (ng - g) * k) << 8)
                    | Math.round(b + (nb - b) * k);
        }
        foto.setPixels(cikti, 0, w, 0, 0, w, h);
    }

    /** HSV → RGB; ton derece cinsinden, doygunluk ve parlaklık 0-1. */
    private static void hsvRgb(float h, float s, float v, float[] out) {
        float c = v * s;
        // h is expected in 0-360. Example: h=216, s=0.8, v=0.9 gives c=0.72, x=0.288, m=0.18. That
        // falls in the 180-240 branch, so RGB ≈ (46, 119, 230).
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = v - c;
        float r, g, b;
        if (h < 60)       { r = c; g = x; b = 0; }
        else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; }
        else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; }
        else              { r = c; g = 0; b = x; }
        out[0] = (r + m) * 255f; out[1] = (g + m) * 255f; out[2] = (b + m) * 255f;
    }
}
