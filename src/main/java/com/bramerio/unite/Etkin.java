package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Etkinleştirme: yeni kurulumlarda altı haneli kodu sunucuda doğrulatır;
 * önceden kurulu görünen uygulamalarda gerekmez.
 */
final class Etkin {

    /**
     * Set only by hazirla. dogrula writes through it and sends cihaz, so hazirla must run first.
     */
    private static SharedPreferences ayar;
    // Cihaz özeti: SHA-256, 64 onaltılık hane.
    private static String cihaz = "";
    // Doğrulama isteği sürerken true; aynı anda ikinci istek gönderilmez.
    static volatile boolean yolda;
    static volatile String durum = "";

    // Etkinleştirme kodu sorulmalı mı.
    static volatile boolean gerekli;

    /** Ayarları yükler, etkinleştirme gereğini ve cihaz özetini belirler. */
    static void hazirla(Context baglam) {
        try {
            ayar = baglam.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
            // Değer hiç yazılmamışsa ilk açılıştır: önceden kurulu
            // görünüyorsa etkinleştirme gerekmez.
            if (!ayar.contains("etkin")) {
                // The install counts as pre-existing if "sartlar" exists or Bulut.gomulu() returns
                // true.
                boolean eskiMi = ayar.contains("sartlar") || Bulut.gomulu();
                // Decided once. Later launches read the stored value and never re-evaluate it.
                ayar.edit().putInt("etkin", eskiMi ? 1 : 0).apply();
                Kutuk.yaz("etkinleştirme: " + (eskiMi
                        ? "gerekmiyor (önceden kurulu)"
                        : "BEKLENİYOR (yeni kurulum)"), true);
            }
            // Only a stored 1 clears the requirement.
            gerekli = ayar.getInt("etkin", 0) != 1;
            String kok = null;
            try {
                kok = Settings.Secure.getString(
                        baglam.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {
            }
            // android_id alınamazsa kaydedilmiş yedek kimlik kullanılır,
            // yoksa üretilip saklanır.
            if (kok == null || kok.isEmpty()) {
                kok = ayar.getString("etkin_yedek_id", "");
                if (kok.isEmpty()) {
                    kok = UUID.randomUUID().toString();
                    ayar.edit().putString("etkin_yedek_id", kok).apply();
                }
            }
            // The same source always gives the same 64-character digest. The fallback ID keeps it
            // stable while preferences survive.
            cihaz = ozet("evb-etkin:" + kok);
        } catch (Throwable hata) {
            // If preparation throws, no code is asked for during this run.
            gerekli = false;
            Kutuk.yaz("etkinleştirme hazırlanamadı: " + Arac.kok(hata), true);
        }
    }

    /** Hesaplanmış cihaz özeti; yoksa boş metin. */
    static String cihaz() { return cihaz == null ? "" : cihaz; }

    /** Cihaz özeti henüz hesaplanmadıysa hesaplar ve döndürür. */
    static synchronized String cihaz(Context baglam) {
        // Recomputes when the digest isn't 64 characters, for example after hazirla failed.
        // Synchronized, so concurrent callers don't compute it at the same time.
        if (cihaz == null || cihaz.length() != 64) {
            try {
                SharedPreferences ayar = baglam.getSharedPreferences(
                        "nabiz", Context.MODE_PRIVATE);
                String kok = null;
                try {
                    kok = Settings.Secure.getString(
                            baglam.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Throwable ignored) {
                }
                if (kok == null || kok.isEmpty()) {
                    kok = ayar.getString("etkin_yedek_id", "");
                    if (kok.isEmpty()) {
                        kok = UUID.randomUUID().toString();
                        ayar.edit().putString("etkin_yedek_id", kok).apply();
                    }
                }
                cihaz = ozet("evb-etkin:" + kok);
            } catch (Throwable hata) {
                Kutuk.yaz("sayaç: cihaz özeti hesaplanamadı · " + Arac.kok(hata), false);
            }
        }
        return cihaz();
    }

    static void dogrula(final String kod) {
        // Codes that aren't exactly six characters are ignored, as are calls made while a request
        // is running.
        if (yolda || kod.length() != 6) {
            return;
        }
        yolda = true;
        durum = "Doğrulanıyor…";
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection baglanti = null;
                try {
                    JSONObject govde = new JSONObject();
                    govde.put("kod", kod);
                    govde.put("cihaz", cihaz);
                    baglanti = (HttpURLConnection) new URL(
                            "https://etkin.example/uniteCanli?etkin=onayla").openConnection();
                    baglanti.setConnectTimeout(8000);
                    baglanti.setReadTimeout(12000);
                    baglanti.setRequestMethod("POST");
                    baglanti.setDoOutput(true);
                    baglanti.setRequestProperty("Content-Type", "application/json");
                    OutputStream yaz = baglanti.getOutputStream();
                    yaz.write(govde.toString().getBytes("UTF-8"));
                    yaz.close();
                    int kod2 = baglanti.getResponseCode();
                    // Statuses of 400 and above carry their body on the error stream. oku turns a
                    // null stream into "".
                    String cevap = oku(kod2 < 400
                            ? baglanti.getInputStream() : baglanti.getErrorStream());
                    // Reached whenever any HTTP response arrives, even an error status. Only the
                    // catch path skips it.
                    Ag.basari();
                    // Only 200 counts as activation; every other status is treated as a failure.
                    if (kod2 == 200) {
                        ayar.edit().putInt("etkin", 1).apply();
                        gerekli = false;
                        durum = "";
                        // Only the last two digits of the code are logged.
                        Kutuk.yaz("etkinleştirme: TAMAM (kod …" + kod.substring(4) + ")", true);
                        return;
                    }
                    String hata = "";
                    try {
                        // A body that isn't JSON, or has no "error" field, leaves hata empty and
                        // shows the generic message with the status.
                        hata = new JSONObject(cevap).optString("error");
                    } catch (Throwable ignored) {
                    }
                    durum = hata.isEmpty()
                            ? "Sunucu cevap vermedi (" + kod2 + ") — biraz sonra yeniden deneyin" : hata;
                    Kutuk.yaz("etkinleştirme: olmadı (" + kod2 + ") " + hata, true);
                } catch (Throwable hata) {
                    durum = "İnternete ulaşılamadı — telefonunuzun internet paylaşımını açıp yeniden deneyin";
                    Kutuk.yaz("etkinleştirme: internet yok · " + Arac.kok(hata), true);
                    if (baglanti != null) {
                        baglanti.disconnect();
                    }
                } finally {
                    // Runs on every path, including the early return on success, so a new attempt
                    // is possible afterwards.
                    yolda = false;
                }
            }
        }, "etkin").start();
    }

    private static String oku(InputStream akis) throws Exception {
        if (akis == null) {
            return "";
        }
        ByteArrayOutputStream cikis = new ByteArrayOutputStream();
        byte[] tampon = new byte[4096];
        int n;
        // Stops on −1 at end of stream, and also on 0.
        while ((n = akis.read(tampon)) > 0) {
            cikis.write(tampon, 0, n);
        }
        akis.close();
        return cikis.toString("UTF-8");
    }

    private static String ozet(String metin) throws Exception {
        MessageDigest sindir = MessageDigest.getInstance("SHA-256");
        StringBuilder c = new StringBuilder();
        for (byte b : sindir.digest(metin.getBytes("UTF-8"))) {
            // Two lowercase hex digits per byte. 32 bytes give the 64 characters that
            // cihaz(Context) checks for.
            c.append(String.format("%02x", b & 0xff));
        }
        return c.toString();
    }
}
