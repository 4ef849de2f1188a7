package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yolculuk ve şarj defteri. Araç Ready iken (şarjda değilken) süren yolculuk kaydedilir; şarjda ayrı bir
 * şarj oturumu tutulur. Saat atlarsa süren zaman çizelgesi toplu kaydırılır (saatKaydir); eski yazılmış
 * kayıtlar defterde olduğu gibi kalır.
 */
final class Yolculuk {
    static final String YOL_DOSYA = "EVB-NABIZ-yolculuklar.jsonl";

    /** Saat doğruluk eşiği — bu tarihten öncesi "saat bilinmiyor". */
    static final long SAAT_ALT = 1735689600000L;

    static boolean saatDogru(long ms) {
        return ms >= SAAT_ALT;
    }

    /**
     * Bir yolculuk kaydının başlama zamanı (ms). Asıl 't'; o bozuksa ama 'bit' doğruysa 'bit' eksi süre.
     * Hiçbiri doğru değilse 't' olduğu gibi döner.
     */
    static long basZaman(JSONObject r) {
        long t = r.optLong("t");
        long bit = r.optLong("bit");
        // Start is rebuilt only when 't' is below the threshold but 'bit' is above it. For
        // example, bit 1,800,000,000,000 and a duration of 600,000 give a start of
        // 1,799,999,400,000.
        return (!saatDogru(t) && saatDogru(bit)) ? (bit - sureMs(r)) : t;
    }

    private static long sonTurMs = 0; // saat atlama tespiti için önceki tur damgası

    /** Yolculuğun süresi (ms): 't'→'bit' arası makulse o, yoksa hareket süresi ('hs'). */
    static long sureMs(JSONObject j) {
        long span = j.optLong("bit") - j.optLong("t");
        long hs = Math.round(j.optDouble("hs", 0) * 1000);
        // The t→bit span is trusted only if it is positive, at most 24 h and not shorter than the
        // moving time. For example, a span of 600,000 ms with hs 500 gives 600,000. A zero or
        // negative span falls back to hs·1000.
        if (span > 0 && span <= 24L * 3600_000 && span >= hs) return span;
        return Math.max(0, hs);
    }

    /** Saat atlaması sonrası süren yolculuğun ve şarjın zaman damgalarını kaydırır. */
    private static void saatKaydir(long fark) {
        if (var) {
            // sonKayitMs and sonIzMs are shifted only when nonzero, since 0 means "not yet".
            basMs += fark; sonAktifMs += fark; ornekBasMs += fark;
            if (sonKayitMs > 0) sonKayitMs += fark;
            if (sonIzMs > 0) sonIzMs += fark;
        }
        if (sarjVar) { sarjBasMs += fark; sarjSonMs += fark; }
        Kutuk.yaz(String.format(Locale.US, "saat atladı: %+d sn · yolculuk %s · şarj %s", fark / 1000,
                var ? "kaydırıldı" : "yok", sarjVar ? "kaydırıldı" : "yok"), true);
    }
    static final String SARJ_DOSYA = "EVB-NABIZ-sarjlar.jsonl";
    static final long ORNEK_MS = 20_000;          // güç tarihçesi örnek aralığı
    static final long ARA_MS = 300_000;           // araç 5 dk susarsa yolculuk biter

    // Süren yolculuk. Birikimli → defter şişmez.
    static volatile boolean var;
    static volatile long basMs, sonAktifMs;
    static volatile double km, cekWh, rejWh, durWh, hareketSn, maxHiz, maxGuc, maxRejen; // rejWh POZİTİF
    static volatile float socBas = -1, socSon = -1, odoBas = -1, odoSon = -1;
    private static double basLat, basLon, sonLat, sonLon;
    private static double ornekWh = 0, ornekSn = 0;
    private static long ornekBasMs = 0, sonKayitMs = 0;

    // Süren yolculuğun güç tarihçesi (kW, ~20 sn'de bir örnek) ve rota noktaları. İkisi de süren özete
    // eklenir — yolculuk bitince eğriye/rotaya dönüşür.
    static final List<Float> guc = new ArrayList<>();
    static final List<int[]> iz = new ArrayList<>();   // konum e5 cinsinden (1e-5 ≈ 1.1 m), tam sayı saklanır
    private static long sonIzMs = 0;

    static volatile boolean sarjVar = false;
    static volatile String sarjTur = "";
    static volatile long sarjBasMs, sarjSonMs;
    static volatile double sarjWh, sarjMaxKw, sarjKw;
    static volatile float sarjSocBas = -1, sarjSocSon = -1;
    private static double sarjLat, sarjLon;

    private static long okunanYol = -1, okunanSarj = -1;
    private static List<JSONObject> yolOnbellek = new ArrayList<>();
    private static List<JSONObject> sarjOnbellek = new ArrayList<>();

    private static SharedPreferences ayar;

    /**
     * Ayarları açar ve yarım kalmış süren yolculuğu geri yükler; ünite saati yanlışsa ya da araç uzun
     * süredir susmuşsa onu bitirir.
     */
    static synchronized void yukle(Context ctx) {
        ayar = ctx.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
        String s = ayar.getString("suren", "");
        if (s.isEmpty()) return;
        try {
            JSONObject j = new JSONObject(s);
            // Set before parsing, and reset if any required field fails.
            var = true;
            basMs = j.getLong("t"); sonAktifMs = j.getLong("bit");
            km = j.getDouble("km"); cekWh = j.getDouble("cek"); rejWh = j.getDouble("rej");
            durWh = j.optDouble("dur", 0);
            hareketSn = j.getDouble("hs"); maxHiz = j.getDouble("mh");
            maxGuc = j.getDouble("mg"); maxRejen = j.getDouble("mr");
            socBas = (float) j.getDouble("sb"); socSon = (float) j.getDouble("ss");
            odoBas = (float) j.optDouble("ob", -1); odoSon = (float) j.optDouble("os", -1);
            basLat = j.optDouble("la", 0); basLon = j.optDouble("lo", 0);
            sonLat = j.optDouble("sla", 0); sonLon = j.optDouble("slo", 0);
            guc.clear();
            JSONArray g = j.optJSONArray("g");
            // Power is stored as tenths of a kW. For example, 12.34 kW is written as 123 and read
            // back as 12.3.
            if (g != null) for (int i = 0; i < g.length(); i++) guc.add((float) (g.getInt(i) / 10.0));
            iz.clear();
            iz.addAll(izCoz(j.optJSONArray("iz")));
            Kutuk.yaz("yolculuk geri yüklendi · " + Kutuk.saat(basMs) + " başlamıştı · "
                    + String.format(Locale.US, "%.1f km", km), true);
        } catch (Throwable e) {
            var = false;
            Kutuk.yaz("süren yolculuk okunamadı: " + Arac.kok(e), true);
        }
        long simdi = System.currentTimeMillis();
        // A clock below the threshold or a silence longer than ARA_MS ends the restored trip at
        // once.
        if (var && !saatDogru(simdi)) {
            bitir("ünite saati yanlış açıldı (" + Kutuk.saat(simdi) + ") — önceki yolculuk kapatıldı");
        } else if (var && simdi - sonAktifMs > ARA_MS) {
            bitir("servis kapalıyken bitti");
        }
    }

    private static void surenYaz() {
        if (ayar == null) return;
        // apply() writes asynchronously, and failures are ignored.
        try { ayar.edit().putString("suren", surenJson().toString()).apply(); } catch (Throwable ignore) {}
    }

    /** Süren yolculuğun özeti (JSON). */
    private static JSONObject surenJson() throws Exception {
        JSONObject j = new JSONObject();
        j.put("t", basMs); j.put("bit", sonAktifMs);
        j.put("km", yuvarla(km, 3)); j.put("cek", yuvarla(cekWh, 1)); j.put("rej", yuvarla(rejWh, 1));
        j.put("dur", yuvarla(durWh, 1));
        j.put("hs", Math.round(hareketSn));
        j.put("mh", yuvarla(maxHiz, 1)); j.put("mg", yuvarla(maxGuc, 1)); j.put("mr", yuvarla(maxRejen, 1));
        j.put("sb", socBas); j.put("ss", socSon);
        j.put("ob", odoBas); j.put("os", odoSon);
        j.put("la", basLat); j.put("lo", basLon); j.put("sla", sonLat); j.put("slo", sonLon);
        JSONArray g = new JSONArray();
        for (float w : guc) g.put(Math.round(w * 10f));
        j.put("g", g);
        j.put("iz", izYaz(iz));
        return j;
    }

    /**
     * Rota noktalarını ardışık fark çiftlerine sıkıştırır: [dlat_e5, dlon_e5, …]. İlk çift mutlak konumdur.
     */
    static JSONArray izYaz(List<int[]> iz) {
        JSONArray a = new JSONArray();
        int onceLat = 0, onceLon = 0;
        // Each point after the first is stored as a delta from the previous one. For example,
        // (4100000, 2900000) and (4100010, 2900005) give [4100000, 2900000, 10, 5].
        for (int[] p : iz) { a.put(p[0] - onceLat); a.put(p[1] - onceLon); onceLat = p[0]; onceLon = p[1]; }
        return a;
    }

    /** {@link #izYaz} tersi: dizi [dlat_e5, dlon_e5, dlat_e5, dlon_e5, …] → mutlak [lat_e5, lon_e5] noktaları. */
    static List<int[]> izCoz(JSONArray a) {
        List<int[]> iz = new ArrayList<>();
        if (a == null) return iz;
        int lat = 0, lon = 0;
        // A null array gives an empty list, and a trailing unpaired value is ignored.
        for (int i = 0; i + 1 < a.length(); i += 2) {
            lat += a.optInt(i); lon += a.optInt(i + 1);
            iz.add(new int[]{lat, lon});
        }
        return iz;
    }

    static synchronized void tur(long dtMs, boolean kontak, Location fix) {
        // Saat atlama tespiti: geçen süre, önceki tur artı beklenen tur aralığından 1 dk'dan fazla saparsa
        // saat atlamıştır — süren zaman çizelgesi kaydırılır.
        long simdi = System.currentTimeMillis();
        if (sonTurMs > 0 && dtMs > 0) {
            // Expected now is the previous tick plus the reported interval. For example, previous
            // tick 1,000,000 ms, dtMs 1000 and now 1,121,000 give a deviation of +120,000 ms,
            // which is treated as a clock jump. Drift within 60 s is ignored.
            long sapma = simdi - (sonTurMs + dtMs);
            if (Math.abs(sapma) > 60_000) saatKaydir(sapma);
        }
        // Stored after any shift, so the next tick measures from this wall-clock reading.
        sonTurMs = simdi;
        Float soc = Arac.sayi(0), akuV = Arac.sayi(2),
              akuA = Arac.sayi(3), hiz = Arac.sayi(5), odo = Arac.sayi(6), durum = Arac.sayi(7);
        // -1 stands for "no status", so it never matches AC or DC.
        int durumKodu = durum == null ? -1 : Math.round(durum);

        // Şarj: durum 1 (AC) ya da 10 (DC) iken kontak açıksa şarj sayılır.
        boolean sarjda = kontak && (durumKodu == 1 || durumKodu == 10);
        // Energy is counted only for intervals of up to 5 s with a pack voltage of 200–500 V and a
        // current under 600 A in magnitude.
        boolean olcuGecerli = dtMs > 0 && dtMs <= 5000 && akuV != null && akuA != null
                && akuV > 200 && akuV < 500 && Math.abs(akuA) < 600;

        AracSurum.gerilimIpucu(soc, akuV);

        if (sarjda) {
            // ŞARJ: şarjdayken yolculuk kaydedilmez.
            if (!sarjVar) sarjBasla(durumKodu, soc, akuV, akuA, fix);
            sarjSonMs = simdi;
            // Başta bilinmeyen şarj durumu ilk okunan değerle dolar (-1 gürültü elemesini geçmesin).
            if (soc != null) { if (sarjSocBas < 0) sarjSocBas = soc; sarjSocSon = soc; }
            if (olcuGecerli) {
                sarjKw = Math.abs(akuV * akuA) / 1000.0;
                // kW × ms / 3600 gives Wh. For example, 50 kW for 1000 ms adds 13.9 Wh.
                sarjWh += sarjKw * dtMs / 3600.0;
                if (sarjKw > sarjMaxKw) sarjMaxKw = sarjKw;
            }
        } else if (sarjVar) {
            // The charge session ends after 120 s without a charging signal.
            long susma = simdi - sarjSonMs;
            // sarjSonMs son şarj işareti anında güncellendiği için:
            // susma > 120sn demek "120sn boyunca şarj görülmedi" demek.
            if (susma > 120_000) sarjBitir();
        }

        // Checked before the early return, so a silent trip ends even while the ignition is off or
        // the car is charging.
        if (var && simdi - sonAktifMs > ARA_MS) bitir("araç 5 dk'dan uzun sustu");
        // No trip data is gathered with the ignition off, while charging or with SOC unknown.
        if (!kontak || sarjda || soc == null) return;

        // Must run before the updates below, because basla resets all accumulators.
        if (!var) basla(soc, odo, fix);

        sonAktifMs = simdi;
        socSon = soc;
        // Fills the start odometer when the trip began without a reading.
        if (odo != null) { if (odoBas < 0) odoBas = odo; odoSon = odo; }
        if (fix != null) { sonLat = fix.getLatitude(); sonLon = fix.getLongitude();
            // A zero latitude is treated as "start position not yet set".
            if (basLat == 0) { basLat = sonLat; basLon = sonLon; } }

        if (olcuGecerli) {
            // Enerji: Wh = V·A·dt/3.6e6 (dt ms). Deşarj pozitif — rejeneratif frenle doldurulan ayrı akümüle.
            double dWh = akuV * akuA * dtMs / 3_600_000.0;
            if (dWh >= 0) cekWh += dWh; else rejWh += -dWh;
            // dWh is added with its sign, so regeneration while stopped lowers the standstill
            // energy.
            if (hiz != null && hiz >= 0 && hiz <= 0.5f) durWh += dWh; // araç durdayken harcanan
            double kw = akuV * akuA / 1000.0;
            if (kw > maxGuc) maxGuc = kw;
            if (-kw > maxRejen) maxRejen = -kw;
            ornekWh += dWh; ornekSn += dtMs / 1000.0;
        }
        if (dtMs > 0 && dtMs <= 5000 && hiz != null && hiz >= 0 && hiz < 250) {
            // km/h × ms / 3.6e6 gives km. For example, 90 km/h for 1000 ms adds 0.025 km.
            km += hiz * dtMs / 3_600_000.0;
            if (hiz > 0.5f) hareketSn += dtMs / 1000.0;
            if (hiz > maxHiz) maxHiz = hiz;
        }

        // Güç tarihçesi: ~20 sn'de bir örnekle kapat (kW). Yolculuk başına en çok 1080 örnek.
        // Süren özete eklenir → yolculuk bitince eğriye döner.
        if (simdi - ornekBasMs >= ORNEK_MS) {
            if (ornekSn > 0) {
                // Average kW over the window is Wh·3600/s/1000. For example, 5.5 Wh over 20 s
                // gives 0.99 kW. The 1080-sample cap at 20 s covers 6 h.
                if (guc.size() < 1080) guc.add((float) (ornekWh * 3600.0 / ornekSn / 1000.0));
            }
            // The window restarts even when it held no valid measurements.
            ornekWh = 0; ornekSn = 0; ornekBasMs = simdi;
        }

        // Rota noktası: konum tazeyse (≤10 sn) en az 5 sn arayla; yer yeterince değiştiyse ya da 1 dk
        // geçtiyse kaydet. Yolculuk başına en çok 3000 nokta.
        if (fix != null && Math.abs(simdi - fix.getTime()) <= 10_000
                && simdi - sonIzMs >= 5_000 && iz.size() < 3000) {
            int lat = (int) Math.round(fix.getLatitude() * 1e5);
            int lon = (int) Math.round(fix.getLongitude() * 1e5);
            int[] son = iz.isEmpty() ? null : iz.get(iz.size() - 1);
            // The move is measured as Manhattan distance in 1e-5 degree units, with a threshold of
            // 8.
            if (son == null || Math.abs(son[0] - lat) + Math.abs(son[1] - lon) >= 8
                    // sık durma-kalkmada min 5 sn; duruşta hâlâ seyrek örnek
                    || simdi - sonIzMs >= 60_000) {
                iz.add(new int[]{lat, lon});
                sonIzMs = simdi;
            }
        }
        // Diske yedekle (~30 sn'de bir): süreç ölürse kaldığı yerden sürer.
        if (simdi - sonKayitMs >= 30_000) { sonKayitMs = simdi; surenYaz(); }
    }

    private static void basla(float soc, Float odo, Location fix) {
        long simdi = System.currentTimeMillis();
        // Son kaydedilen şarj durumundan bu yana şarj en az 2 puan artmışsa, ünite kapalıyken yapılmış
        // şarjı tahmini kayıt olarak deftere ekle. Ünitenin gördüğü şarj oturumu hâlâ açıksa artış o oturumdur,
        // kapanınca kendisi yazılır.
        float oncekiSoc = ayar == null ? -1f : ayar.getFloat("sonSoc", -1f);
        long oncekiMs = ayar == null ? 0 : ayar.getLong("sonSocMs", 0);
        if (oncekiSoc >= 0 && !sarjVar) {
            float fark = soc - oncekiSoc;
            // A rise of at least 2 points counts as a charge made while the unit was off. For
            // example, a 10-point rise with kwh() of 60 gives 6000 Wh.
            if (fark >= 2f) {
                try {
                    JSONObject r = new JSONObject();
                    r.put("t", oncekiMs);
                    // When the clock is wrong, the end time falls back to the start, so no bad
                    // timestamp is recorded.
                    r.put("bit", saatDogru(simdi) ? simdi : oncekiMs);
                    r.put("tur", "?");
                    r.put("wh", Math.round(fark / 100.0 * AracSurum.kwh() * 1000));
                    r.put("sb", oncekiSoc); r.put("ss", soc);
                    r.put("mk", 0);
                    r.put("tahmin", true);
                    if (fix != null) { r.put("la", fix.getLatitude()); r.put("lo", fix.getLongitude()); }
                    ekle(SARJ_DOSYA, r);
                    Kutuk.yaz(String.format(Locale.US,
                            "ŞARJ (ünite kapalıyken, tahmini): %%%.1f → %%%.1f", oncekiSoc, soc), true);
                } catch (Throwable ignore) {}
            }
        }
        var = true;
        sonAktifMs = basMs = simdi;
        km = cekWh = rejWh = durWh = hareketSn = maxHiz = maxGuc = maxRejen = 0;
        socBas = socSon = soc;
        odoBas = odoSon = odo != null ? odo : -1;
        basLat = fix == null ? 0 : fix.getLatitude();
        basLon = fix == null ? 0 : fix.getLongitude();
        sonLat = basLat; sonLon = basLon;
        guc.clear(); ornekWh = 0; ornekSn = 0; ornekBasMs = simdi;
        // Zero makes the first tick write the backup immediately.
        sonKayitMs = 0;
        iz.clear(); sonIzMs = 0;
        Kutuk.yaz(String.format(Locale.US, "YOLCULUK başladı (Ready) · şarj %%%.1f", soc), true);
    }

    private static void bitir(String neden) {
        if (!var) return;
        // Cleared first, so a repeated call returns at once.
        var = false;
        try {
            JSONObject j = surenJson();
            // Defterde sadece anlamlı olanlar: en az küçük bir yer değişimi ya da hareket süresi.
            boolean hareketliYolculuk = km >= 0.3 || hareketSn >= 60;
            if (hareketliYolculuk) {
                ekle(YOL_DOSYA, j);
                yeniBitti = true;
            }
            Kutuk.yaz(String.format(Locale.US,
                    "YOLCULUK bitti (%s) · %.2f km · %d sn hareket · çekiş %.0f / rejen %.0f Wh · beklerken %.0f Wh · %s",
                    neden, km, Math.round(hareketSn), cekWh, rejWh, durWh,
                    hareketliYolculuk ? "deftere yazıldı" : "çok kısa, yazılmadı"), true);
        } catch (Throwable e) {
            Kutuk.yaz("yolculuk yazılamadı: " + Arac.kok(e), true);
        }
        // Son şarj durumunu, ünite kapalıyken yapılan şarjın tespiti için sakla.
        if (ayar != null) ayar.edit().remove("suren").putFloat("sonSoc", socSon).putLong("sonSocMs", sonAktifMs).apply();
    }

    /** Defterde YENİ bitmiş yolculuk var mı (UI yenilemesi için). */
    static volatile boolean yeniBitti = false;

    private static void sarjBasla(int durum, Float soc, Float akuV, Float akuA, Location fix) {
        sarjVar = true;
        // Status 10 is DC, and any other charging status is AC.
        sarjTur = durum == 10 ? "DC" : "AC";
        sarjBasMs = sarjSonMs = System.currentTimeMillis();
        sarjWh = 0; sarjMaxKw = 0; sarjKw = 0;
        sarjSocSon = sarjSocBas = soc == null ? -1 : soc;
        sarjLat = fix == null ? 0 : fix.getLatitude(); sarjLon = fix == null ? 0 : fix.getLongitude();
        Kutuk.yaz("ŞARJ başladı · " + sarjTur + " · durum " + durum + " · V " + akuV
                + " · A " + akuA + " · ist.A " + Arac.sayi(4) + " · şarj %" + soc, true);
    }

    private static void sarjBitir() {
        sarjVar = false;
        try {
            // Gürültü elemesi: çok kısa/küçük oturumlar defterde yer kaplamasın.
            if (sarjWh >= 50 || sarjSocSon - sarjSocBas >= 1) {
                JSONObject r = new JSONObject();
                r.put("t", sarjBasMs); r.put("bit", sarjSonMs);
                r.put("tur", sarjTur);
                r.put("wh", Math.round(sarjWh));
                r.put("sb", sarjSocBas); r.put("ss", sarjSocSon);
                r.put("mk", yuvarla(sarjMaxKw, 1));
                r.put("la", sarjLat); r.put("lo", sarjLon);
                ekle(SARJ_DOSYA, r);
            }
            Kutuk.yaz(String.format(Locale.US, "ŞARJ bitti · %s · %.0f Wh · en yüksek %.1f kW · %%%.1f → %%%.1f",
                    sarjTur, sarjWh, sarjMaxKw, sarjSocBas, sarjSocSon), true);
        } catch (Throwable e) {
            Kutuk.yaz("şarj yazılamadı: " + Arac.kok(e), true);
        }
        // The last charge SOC becomes the baseline for the next off-unit charge estimate.
        if (ayar != null) ayar.edit().putFloat("sonSoc", sarjSocSon).putLong("sonSocMs", sarjSonMs).apply();
    }

    // ── Depolama ──────────────────────────────────────────────────────────
    // jsonl = bir satır bir kayıt. Yazımlar anında diske sync'lenir.
    private static void ekle(String dosyaAdi, JSONObject r) throws Exception {
        File kl = Kutuk.klasor();
        if (kl == null) return;
        File f = new File(kl, dosyaAdi);
        // If the last byte is not '\n', a newline is prepended so the new record starts on its own
        // line. If the check fails, nothing is prepended.
        boolean basaEkle = f.length() > 0;
        if (basaEkle) { // son satır eksiksiz mi? (kırpılmış satıra yapışmasın)
            basaEkle = false;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(f.length() - 1);
                if (raf.read() != '\n') basaEkle = true;
            } catch (Throwable ignore) {}
        }
        try (FileOutputStream s = new FileOutputStream(f, true)) {
            s.write(((basaEkle ? "\n" : "") + r.toString() + "\n").getBytes("UTF-8"));
            // Each record is forced to disk before returning.
            s.getFD().sync();
        }
    }

    /** Yolculuk kayıtları, en yenisi başta; dosya değişmediyse önbellekten döner. */
    static synchronized List<JSONObject> yolculuklar() {
        okunanYol = oku(YOL_DOSYA, okunanYol, yolOnbellek);
        return yolOnbellek;
    }

    static synchronized List<JSONObject> sarjlar() {
        okunanSarj = oku(SARJ_DOSYA, okunanSarj, sarjOnbellek);
        return sarjOnbellek;
    }

    private static long oku(String dosyaAdi, long okunan, List<JSONObject> onbellek) {
        File kl = Kutuk.klasor();
        if (kl == null) return okunan;
        File f = new File(kl, dosyaAdi);
        // The version is lastModified+length, or 0 if the file is missing. Any change to either
        // triggers a full reread, and the initial -1 forces the first one.
        long ver = f.exists() ? f.lastModified() + f.length() : 0;
        if (ver == okunan) return okunan;
        List<JSONObject> son = new ArrayList<>();
        if (f.exists()) try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String s; (s = r.readLine()) != null; ) {
                s = s.trim();
                if (s.isEmpty()) continue;
                // Inserting at index 0 reverses file order, so the last-written record comes
                // first. Unparseable lines are skipped.
                try { son.add(0, new JSONObject(s)); } catch (Throwable ignore) {}
            }
        } catch (Throwable e) {
            Kutuk.yaz(dosyaAdi + " okunamadı: " + Arac.kok(e), true);
        }
        // The same list object is refilled in place, so callers already holding it see the new
        // contents.
        onbellek.clear(); onbellek.addAll(son);
        return ver;
    }

    /** Dosyanın boş olmayan satırları (kırpılmış). */
    static synchronized List<String> satirlar(String dosyaAdi) {
        List<String> s = new ArrayList<>();
        File kl = Kutuk.klasor();
        if (kl == null) return s;
        File f = new File(kl, dosyaAdi);
        if (!f.exists()) return s;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String in; (in = r.readLine()) != null; ) {
                in = in.trim();
                if (!in.isEmpty()) s.add(in);
            }
        } catch (Throwable e) {
            Kutuk.yaz(dosyaAdi + " okunamadı: " + Arac.kok(e), true);
        }
        return s;
    }

    /** Defteri verilen satırlarla BİRLEŞTİR: aynı 't' zaman damgasına yalnız ilk kayıt saklanır, defter
     * 't'ye göre artan sırada yazılır. Yazım geçici dosyada, sync'te; yeniden adlandırmayla yerine
     * geçirilir. Eklenen kayıt sayısını döndürür. */
    static synchronized int birlestir(String dosyaAdi, List<String> eklenecek) throws Exception {
        TreeMap<Long, String> birlesik = new TreeMap<>();
        for (String s : satirlar(dosyaAdi)) try {
            // Inside the existing file, a later line with the same 't' replaces an earlier one,
            // and a line without 't' maps to 0. Lines that do not parse are not carried into the
            // rewritten file.
            birlesik.put(new JSONObject(s).optLong("t"), s);
        } catch (Throwable ignore) {}
        int once = birlesik.size();
        for (String s : eklenecek) try {
            long t = new JSONObject(s).optLong("t");
            // An incoming line is kept only if no existing line has its 't'.
            if (!birlesik.containsKey(t)) birlesik.put(t, s);
        } catch (Throwable ignore) {}
        int eklenen = birlesik.size() - once;
        // With nothing new, the file is left untouched.
        if (eklenen == 0) return 0;
        File kl = Kutuk.klasor();
        if (kl == null) return 0;
        File gecici = new File(kl, dosyaAdi + ".yeni");
        try (FileOutputStream s = new FileOutputStream(gecici, false)) {
            for (String line : birlesik.values()) s.write((line + "\n").getBytes("UTF-8"));
            s.getFD().sync();
        }
        // The file is swapped in only after the temporary copy is synced. A failed rename throws
        // and leaves the old file in place.
        if (!gecici.renameTo(new File(kl, dosyaAdi)))
            throw new Exception("defter yeniden adlandırılamadı");
        return eklenen;
    }

    /** Süren yolculuğun özeti; yolculuk yoksa ya da özet çıkarılamazsa null. */
    static synchronized JSONObject suren() {
        if (!var) return null;
        try {
            return surenJson();
        } catch (Throwable e) {
            return null;
        }
    }

    private static double yuvarla(double v, int basamak) {
        double k = Math.pow(10, basamak);
        // For example, yuvarla(12.345, 1) gives 12.3.
        return Math.round(v * k) / k;
    }

    private Yolculuk() {}

    /**
     * Yolculuk özetinden SÜRÜŞ tüketimini (kWh/100 km) çıkarır: bekleme enerjisi ('dur', yoksa 0) düşülür.
     * NaN = mesafe en kısa sınırın altında, tüketim ölçülemedi.
     */
    static double surusTuk(JSONObject j, double enKisaKm) {
        if (j == null) return Double.NaN;
        return surusTuk(j.optDouble("cek"), j.optDouble("rej"), j.optDouble("dur", 0),
                j.optDouble("km"), enKisaKm);
    }

    static double surusTuk(double cek, double rej, double dur, double km, double enKisaKm) {
        if (km < enKisaKm) return Double.NaN;
        // Net Wh/km divided by 10 gives kWh/100 km. For example, cek 15000, rej 2000, dur 500 and
        // 80 km give 15.625.
        return (cek - rej - dur) / km / 10.0;
    }
}
