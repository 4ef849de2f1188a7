package com.bramerio.unite;

import android.graphics.Bitmap;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

/** Aracı izleme paylaşımları: yeni paylaşım açar, paneldeki açık
 *  paylaşımlardan birini karekoduyla gösterir, durumu tazeler ve
 *  bütün paylaşımları kapatır. */
final class Yolcu {

    static final String SAYFA = "https://paylasim.example/yolcu/?k=";

    // neden = ekrana yazılacak son hata
    static volatile String durum = "", neden = "";
    static volatile Bitmap karekod;
    static volatile String kod = "";
    static volatile long bitisMs, sonOkuMs;
    // panele son soru gittiği an; tazele en çok 30 sn'de bir sorar
    static volatile long sorulanEl;

    // süre seçenekleri: kod — görünen ad
    static final String[] SURE      = {"varis", "15", "60", "480"};
    static final String[] SURE_AD   = {"Varınca", "15 dk", "1 sa", "8 sa"};
    // sure = yeni paylaşım için seçilen; kodSure = gösterilen kodun süresi
    static volatile String sure = "varis", kodSure = "varis";

    // açık paylaşım sayısı
    static volatile int acikSay = 0;

    // izleyen sayısı: -1 = panel bilmiyor; 0 = kimse; n = şu an n kişi
    static volatile int izleyenSimdi = -1, izleyenToplam = 0;

    static String sureAd(String kod) {
        // An unknown code falls back to the first label, "Varınca".
        for (int i = 0; i < SURE.length; i++) if (SURE[i].equals(kod)) return SURE_AD[i];
        return SURE_AD[0];
    }

    static void ac(boolean yeni, final Runnable bitince) {
        // istek sürerken ikinci dokunuş yeni istek açmasın
        if ("yolda".equals(durum)) return;
        // Setting sorulanEl here makes tazele() wait 30 s after this request.
        durum = "yolda"; neden = ""; sorulanEl = SystemClock.elapsedRealtime();
        new Thread(new Runnable() { public void run() {
            try {
                if (!yeni) {
                    // With yeni false, this only asks for the current state and opens nothing.
                    if (!listedenSec(new JSONObject(Bulut.yolcuIstek("durum")))) {
                        kod = ""; karekod = null; durum = "bos";
                    }
                    Kutuk.yaz("yolcu: panel · açık paylaşım " + acikSay, false);
                } else {
                    // YENİ paylaşım: seçilen süreyle
                    JSONObject is = new JSONObject(); is.put("yeni", true);
                    is.put("sure", sure); is.put("ad", "Araç ekranı");
                    is.put("bas", "bastan");
                    JSONObject o = new JSONObject(Bulut.yolcuIstek("ac", is));
                    if (!o.optBoolean("ok")) {
                        String n = o.optString("neden");
                        // ekrana düz dil — panelin kodunu göstermeyelim
                        neden = "pro-yok".equals(n) ? "Pro süresi dolmuş görünüyor"
                              : "unite-yok".equals(n) ? "Bu ünite bir Pro hesabına bağlı değil"
                              : "cok".equals(n) ? "En çok 10 kişiyle paylaşılır — önce birini kapat"
                              : "Paylaşım açılamadı";
                        durum = "hata";
                        Kutuk.yaz("yolcu: açılamadı · " + n, true);
                    } else {
                        goster(o.optString("kod"), o.optLong("bitisMs"), 0, o.optString("sure", sure));
                        // yeni paylaşımda izleyen yok — sayaç sıfırdan
                        izleyenSimdi = 0; izleyenToplam = 0;
                        // liste geldiyse sayı onun uzunluğu; gelmediyse +1
                        JSONArray liste = o.optJSONArray("liste");
                        // Example: a list of 3 gives acikSay 3. With no list, 2 becomes 3.
                        acikSay = liste != null ? liste.length() : acikSay + 1;
                        Kutuk.yaz("yolcu: YENİ paylaşım · " + sureAd(kodSure)
                            + " · açık " + acikSay + " · karekod "
                            + (karekod != null ? "çizildi" : "ÇİZİLEMEDİ"), true);
                    }
                }
            } catch (Throwable e) {
                // Any network or parse failure ends here, so durum never stays "yolda".
                neden = "İnternet yok ya da sunucu cevap vermedi (" + Arac.kok(e) + ")";
                durum = "hata";
                Kutuk.yaz("yolcu: açılamadı · " + Arac.kok(e), true);
            }
            if (bitince != null) bitince.run();
        }}, "yolcu-ac").start();
    }

    private static void goster(String kodS, long bitisS, long sonOkuS, String sureS) {
        // The QR bitmap is redrawn only when the code changes or none has been drawn yet.
        if (!kodS.equals(kod) || karekod == null)
            karekod = TvGonder.karekod(SAYFA + kodS, 480);
        kod = kodS; bitisMs = bitisS; sonOkuMs = sonOkuS;
        // An empty or missing duration is shown as "varis".
        kodSure = (sureS == null || sureS.isEmpty()) ? "varis" : sureS;
        durum = "acik";
    }

    /** Panel cevabını iki biçimde karşıla: {liste[]} geliyorsa
     *  gösterileni tut (kapanmışsa listedeki sonuncuyu); yalnız {aktif}
     *  geliyorsa onu. true = şu an açık paylaşım var. */
    private static boolean listedenSec(JSONObject o) {
        JSONArray l = o.optJSONArray("liste");
        if (l == null) {
            JSONObject a = o.optJSONObject("aktif");
            // In the older single-share reply, "aktif" means exactly one open share or none. No
            // viewer counts come with it.
            acikSay = a != null ? 1 : 0;
            if (a == null) return false;
            goster(a.optString("kod"), a.optLong("bitisMs"), a.optLong("sonOkuMs"), "varis");
            return true;
        }
        acikSay = l.length();
        if (acikSay == 0) return false;
        // gösterilen hâlâ listedeyse o, değilse listedeki sonuncu
        JSONObject pick = l.optJSONObject(acikSay - 1);
        for (int i = 0; i < acikSay; i++) {
            JSONObject e = l.optJSONObject(i);
            if (e != null && e.optString("kod").equals(kod)) pick = e;
        }
        goster(pick.optString("kod"), pick.optLong("bitisMs"), pick.optLong("sonOkuMs"), pick.optString("sure"));
        // sayaç gelmezse -1 kalır ve izleyenVar sonOkuMs'e bakar
        izleyenSimdi = pick.optInt("izleyenSimdi", -1);
        izleyenToplam = pick.optInt("izleyenToplam", 0);
        return true;
    }

    /** Paylaşım açıksa ve son sorudan beri 30 sn geçtiyse durumu
     *  yeniden sor — başka yerden kapandıysa ekran da toparlansın. */
    static void tazele(final Runnable bitince) {
        if (!"acik".equals(durum)) return;
        // Even if the check fails, durum and the last request time are not touched, so the next
        // call can try again.
        if (SystemClock.elapsedRealtime() - sorulanEl < 30000L) return;
        sorulanEl = SystemClock.elapsedRealtime();
        new Thread(new Runnable() { public void run() {
            try {
                // The previous code is kept to notice when the panel moved to another share.
                String once = kod;
                if (!listedenSec(new JSONObject(Bulut.yolcuIstek("durum")))) {
                    kod = ""; karekod = null; durum = "bos";
                    Kutuk.yaz("yolcu: paylaşım başka yerden kapanmış", true);
                } else if (!once.equals(kod))
                    Kutuk.yaz("yolcu: gösterilen paylaşım kapanmış, en yenisine geçildi", true);
            } catch (Throwable ignored) {}
            if (bitince != null) bitince.run();
        }}, "yolcu-durum").start();
    }

    static void kapat(final Runnable bitince) {
        new Thread(new Runnable() { public void run() {
            try {
                Bulut.yolcuIstek("kapat");
                // Local state is cleared only after the close request succeeds. On failure the old
                // code stays on screen.
                kod = ""; karekod = null; durum = "bos"; acikSay = 0;
                Kutuk.yaz("yolcu: bütün paylaşımlar ünitede sonlandırıldı", true);
            } catch (Throwable e) {
                neden = "Kapatılamadı (" + Arac.kok(e) + ")";
                durum = "hata";
            }
            if (bitince != null) bitince.run();
        }}, "yolcu-kapat").start();
    }

    /** Şu an izleyen var mı: panel sayıyı veriyorsa (izleyenSimdi >= 0)
     *  ona bakılır; vermiyorsa son okumanın 180 sn içinde olmasına. */
    static boolean izleyenVar() {
        if (izleyenSimdi >= 0) return izleyenSimdi > 0;
        // 3 × 60 × 1000 = 180000 ms. sonOkuMs is compared with wall-clock time, and 0 means never
        // read.
        return sonOkuMs > 0 && System.currentTimeMillis() - sonOkuMs < 3L * 60 * 1000;
    }
    static String izleyenYazi() {
        if (izleyenSimdi < 0) return izleyenVar() ? "şu an izleyen var" : "";
        // Example: 2 now and 5 total gives "şu an 2 kişi izliyor · toplam 5 kişi açtı". 0 now and
        // 5 total gives just the total part.
        String a = izleyenSimdi > 0 ? "şu an " + izleyenSimdi + " kişi izliyor" : "";
        return izleyenToplam > 0
            ? a + (a.isEmpty() ? "" : " · ") + "toplam " + izleyenToplam + " kişi açtı"
            : a;
    }

    private Yolcu() {}
}
