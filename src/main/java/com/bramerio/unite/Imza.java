package com.bramerio.unite;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Güncelleme imzası: sürüm dosyasının imzası (SHA256withECDSA, P-256) pakete gömülü açık anahtarla doğrulanır. */
final class Imza {
    private Imza() {}

    /** Açık anahtar (X.509, Base64). Bu yapıda güncelleme yerine geçen sunucunun (stubs/sunucu) anahtarı;
     *  özel yarısı yalnız stubs/ içinde. Üreticinin gerçek anahtarı elde olmadığından onunla değiştirilmeli. */
    private static final String ACIK =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEapW5lPBtwYR5Vls9HvBmugic78oNGjBwE3k9dP+0aCymLXWhDMMqV5uUQYu0myS9RCPRDc5lpwRwDhu/U4Y+5g==";

    /** İmzalanan tek metin: her alan "ad=uzunluk:değer" satırı — notlarda satır sonu ya da "=" olsa da karışmaz. */
    static String mesaj(int vc, String surum, String apk, long boy, String sha256, String notlar) {
        StringBuilder s = new StringBuilder("bramerio-unite-guncelleme\n");
        alan(s, "vc", String.valueOf(vc));
        alan(s, "surum", surum);
        alan(s, "apk", apk);
        alan(s, "boy", String.valueOf(boy));
        alan(s, "sha256", sha256);
        alan(s, "notlar", notlar);
        return s.toString();
    }

    private static void alan(StringBuilder s, String ad, String deger) {
        if (deger == null) deger = "";
        s.append(ad).append('=').append(deger.length()).append(':').append(deger).append('\n');
    }

    /** Base64 imzayı mesajın UTF-8 baytları üzerinde doğrular; boş, bozuk ya da yanlış imzada false (atmaz). */
    static boolean dogrula(String mesaj, String imza) {
        try {
            if (mesaj == null || imza == null || imza.isEmpty()) return false;
            PublicKey anahtar = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(ACIK, Base64.DEFAULT)));
            Signature d = Signature.getInstance("SHA256withECDSA");
            d.initVerify(anahtar);
            d.update(mesaj.getBytes("UTF-8"));
            return d.verify(Base64.decode(imza, Base64.DEFAULT));
        } catch (Throwable t) {
            return false;
        }
    }
}
