/*
 * Static cloud client whose state is loaded by hazirla; every round method returns at once until
 * hazirla has set baglam. Each round entry (esleTur, belki, defter, kutuk) checks its own
 * in-flight flag and interval on the calling thread. It then builds the request body and starts
 * one worker thread, which posts through istek and, for pairing and live data, applies the reply
 * with uygula. basarili and basarisiz record the last exchange for ozet and count consecutive
 * failures. The token, Pro end time, channel, habit flag and log send offsets persist in the
 * "nabiz" preferences.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bulut istemcisi: üniteyi telefondaki hesaba eşler, araç değerlerini telefona
 * gönderir; gelen Pro süresini, kanalı, OBD durumunu, profili, kayıtlı yerleri,
 * rotayı, TV kaynağını ve planı uygular; defterleri ve kütüğü eşitler.
 * Servisin turundan çağrılanlar hemen döner; ağ işi ayrı iş parçacığında.
 */
final class Bulut {
    private Bulut() {}

    /**
     * The operation name, such as "esle" or "canli", is appended to this base for each request.
     */
    static final String ADRES = "https://bulut.example/uniteCanli?etkin=";

    // son cevap alınan isteğin anı (elapsedRealtime); Ag buna bakar
    static volatile long sonBasariEl;
    // kütük beklemeden gönderilsin (güncelleme kurulmadan önce)
    static volatile boolean kutukSimdi;
    // eşleme ekranı açıkken true; ekran kodu esleKod'dan okur
    static volatile boolean esleEkrani;
    // bulutun verdiği güncelleme kanalı: "deneme" ya da "genel"
    static volatile String kanal = "genel";
    /** Eşleme ekranında gösterilecek kod; eşli ünitede ya da kod gelmeden boş. */
    static volatile String esleKod = "";

    private static Context baglam;
    private static SharedPreferences ayar;
    private static volatile String jeton = "";
    private static volatile long proBitisMs;
    /**
     * gomulu is fixed at hazirla. obdAktif is not persisted and comes only from cloud replies.
     * obdAliskanlik is persisted.
     */
    private static volatile boolean gomulu, obdAktif, obdAliskanlik;

    // iş başına: sürüyor mu ve son deneme anı (elapsedRealtime, 0 = hiç)
    private static volatile boolean canliYolda, esleYolda, defterYolda, kutukYolda;
    /**
     * These start true, so the first retry waits the shorter success interval.
     */
    private static volatile boolean canliIyi = true, defterIyi = true;
    /**
     * sonFixMs holds the time of the last location fix passed to the route, so the same fix is not
     * fed twice.
     */
    private static long canliEl, esleEl, defterEl, kutukEl, sonFixMs;

    // özet için son alışveriş
    private static volatile long sonEl;
    private static volatile boolean sonIyi;
    private static volatile String sonIs = "", sonHata = "";
    private static volatile int ardisikHata;
    // aynı profil/yer listesi her cevapta yeniden uygulanmasın
    private static String sonProfil = "", sonYerler = "";

    /** Kaydedilmiş durumu yükler; Etkin, AracSurum ve AracRenk'i hazırlar. */
    static void hazirla(Context c) {
        // Everything is in one try, so a failure is logged and the Etkin, AracSurum and AracRenk
        // setup below still runs.
        try {
            baglam = c.getApplicationContext();
            ayar = baglam.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
            // sistemle gelen (önceden kurulu) uygulama
            int bayrak = baglam.getApplicationInfo().flags;
            // A system app, or an update of one, counts as built in.
            gomulu = (bayrak & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            jeton = ayar.getString("bulutJeton", "");
            proBitisMs = ayar.getLong("proBitisMs", 0);
            // Any stored value other than "deneme" becomes "genel".
            kanal = "deneme".equals(ayar.getString("kanal", "")) ? "deneme" : "genel";
            obdAliskanlik = ayar.getBoolean("obdAliskanlik", false);
            // yeni açılış: bütün işler ilk turda denenebilir
            canliEl = esleEl = defterEl = kutukEl = sonEl = 0;
            esleKod = "";
            sonProfil = sonYerler = "";
            ardisikHata = 0;
            Kutuk.yaz("bulut: " + (jeton.isEmpty() ? "eşli değil" : "eşli") + " · " + kanal
                    + (proAcik() ? " · Pro" : "") + (gomulu ? " · gömülü" : ""), true);
        } catch (Throwable t) {
            Kutuk.yaz("bulut hazırlanamadı: " + Arac.kok(t), true);
        }
        // Etkin gomulu()'ya baktığı için ondan sonra
        try { Etkin.hazirla(c); } catch (Throwable ignored) {}
        // Each preparation has its own try, so one failing does not stop the rest.
        try { AracSurum.hazirla(c); } catch (Throwable ignored) {}
        try { AracRenk.hazirla(c); } catch (Throwable ignored) {}
    }

    static boolean gomulu() { return gomulu; }

    /** Telefonla eşli mi (jeton var). */
    static boolean esli() { return !jeton.isEmpty(); }

    /** Pro, bulutun bildirdiği bitiş anı gelene kadar açık. */
    static boolean proAcik() { return proBitisMs > System.currentTimeMillis(); }

    static boolean obdAktif() { return obdAktif; }

    static boolean obdAliskanlik() { return obdAliskanlik; }

    /** Eşleme turu: eşli değilse kod ister ve telefonun bağlamasını bekler;
     *  eşliyse hesap durumunu arada bir (Pro yokken daha sık) tazeler. */
    static void esleTur() {
        try {
            if (baglam == null || esleYolda) return;
            long simdi = SystemClock.elapsedRealtime();
            // Intervals: 5 s while the pairing card is shown, 60 s while unpaired, 30 min with
            // Pro, and 5 min otherwise.
            long ara = esleEkrani ? 5_000 : jeton.isEmpty() ? 60_000
                    : proAcik() ? 30 * 60_000 : 5 * 60_000;
            if (esleEl != 0 && simdi - esleEl < ara) return;
            esleEl = simdi;
            esleYolda = true;
            // Paired state is captured before the thread starts, so the operation name and reply
            // branch agree even if jeton changes meanwhile.
            final boolean esli = !jeton.isEmpty();
            final JSONObject g = govde();
            new Thread(() -> {
                try {
                    JSONObject a = new JSONObject(istek(esli ? "hesap" : "esle", g));
                    if (!esli) {
                        String j = a.optString("jeton");
                        // No token in the reply means pairing is still pending, so the code is
                        // shown. A token ends pairing and is saved for later launches.
                        if (j.isEmpty()) {
                            esleKod = a.optString("kod");
                        } else {
                            jeton = j;
                            esleKod = "";
                            ayar.edit().putString("bulutJeton", j).apply();
                            Kutuk.yaz("bulut: telefonla eşlendi", true);
                        }
                    }
                    uygula(a);
                    basarili(esli ? "hesap" : "eşleme");
                } catch (Throwable t) {
                    basarisiz(esli ? "hesap" : "eşleme", t, false);
                } finally {
                    esleYolda = false;
                }
            }, "bulut-esle").start();
        } catch (Throwable t) {
            // Reached only if building the body or starting the thread fails; clearing the flag
            // lets the next round try again.
            esleYolda = false;
        }
    }

    /** Araç aktifken: konumu rotaya işler, rota bekçisini çalıştırır,
     *  vakti geldiyse canlı değerleri gönderip cevabı uygular. */
    static void belki(Location konum) {
        try {
            if (baglam == null) return;
            long simdi = SystemClock.elapsedRealtime();
            Rota r = Rota.aktif;
            // A fix is fed to the active route only if its timestamp differs from the last one
            // fed.
            if (r != null && konum != null && konum.getTime() != sonFixMs) {
                sonFixMs = konum.getTime();
                r.konum(konum.getLatitude(), konum.getLongitude(), simdi);
            }
            Float hiz = Arac.sayi(5);
            // When the vehicle gives no speed, GPS speed in m/s is converted to km/h: 10 m/s
            // becomes 36.
            if (hiz == null && konum != null && konum.hasSpeed()) hiz = konum.getSpeed() * 3.6f;
            // The route watcher runs on every call, paired or not, with 0 when no speed is known.
            String birak = Rota.bekci(simdi, hiz == null ? 0f : hiz);
            if (birak != null) Kutuk.yaz("rota bırakıldı: " + birak, true);

            // eşli değilse gidecek telefon yok
            if (canliYolda || jeton.isEmpty()) return;
            // Live values go every 5 s, or every 15 s after a failed attempt.
            if (canliEl != 0 && simdi - canliEl < (canliIyi ? 5_000 : 15_000)) return;
            canliEl = simdi;
            canliYolda = true;
            final JSONObject g = canliGovde(konum);
            new Thread(() -> {
                try {
                    uygula(new JSONObject(istek("canli", g)));
                    canliIyi = true;
                    basarili("canlı");
                } catch (Throwable t) {
                    canliIyi = false;
                    // Only live failures pass acil=true to the network diagnosis.
                    basarisiz("canlı", t, true);
                } finally {
                    canliYolda = false;
                }
            }, "bulut-canli").start();
        } catch (Throwable t) {
            canliYolda = false;
        }
    }

    private static JSONObject canliGovde(Location konum) throws Exception {
        JSONObject g = govde();
        boolean yerTutucu = Arac.lastikYerTutucu();
        JSONArray d = new JSONArray();
        for (int i = 0; i < Arac.DEGERLER.length; i++) {
            // lastikler 220 yer tutucuysa gönderilmez
            d.put(yerTutucu && i >= 8 && i <= 11 ? JSONObject.NULL : sayi(Arac.sayi(i)));
        }
        g.put("deger", d);
        g.put("guc", sayi(Nabiz.guc()));
        // Rounded to one decimal place: 12.345 becomes round(123.45)=123, giving 12.3.
        g.put("whCek", Math.round(Nabiz.whCek * 10) / 10.0);
        g.put("whRej", Math.round(Nabiz.whRej * 10) / 10.0);
        g.put("dis", sayi(Arac.disSicaklik()));
        if (konum != null) {
            JSONObject k = new JSONObject();
            k.put("lat", konum.getLatitude());
            k.put("lon", konum.getLongitude());
            k.put("dog", Math.round(konum.getAccuracy()));
            // m/s to km/h with one decimal place: 10.2 m/s gives round(367.2)=367, so 36.7.
            if (konum.hasSpeed()) k.put("hiz", Math.round(konum.getSpeed() * 36) / 10.0);
            if (konum.hasBearing()) k.put("yon", Math.round(konum.getBearing()));
            k.put("t", konum.getTime());
            k.put("uydu", Nabiz.uydu);
            k.put("kullanilan", Nabiz.uyduKullanilan);
            g.put("konum", k);
        }
        g.put("bt", Bt.json());
        g.put("turMs", Nabiz.turMsOrtSifirla());
        g.put("arac", AracSurum.surum);
        // elimizdeki (ya da bırakılan) rotanın sürümü: bulut daha yenisini yollar
        Rota r = Rota.aktif;
        // Sending the dropped route's version too keeps the cloud from resending that route.
        g.put("rota", r != null ? r.surum : Rota.birakilanSurum);
        g.put("zaman", System.currentTimeMillis());
        return g;
    }

    private static Object sayi(Float f) {
        // org.json rejects non-finite doubles, so NaN and infinity become JSON null, just as null
        // values do.
        return f == null || f.isNaN() || f.isInfinite() ? JSONObject.NULL : f.doubleValue();
    }

    /** Bulut cevabında gelenleri uygular. İş parçacığından çağrılır. */
    private static void uygula(JSONObject a) throws Exception {
        // bulut bu üniteyi tanımıyor: eşleme baştan
        if (!a.optBoolean("ok", true) && "unite-yok".equals(a.optString("neden"))) {
            // Clearing the token makes the next esleTur request a new pairing code. Without a
            // token there is nothing to clear.
            if (!jeton.isEmpty()) {
                jeton = "";
                proBitisMs = 0;
                obdAktif = false;
                ayar.edit().remove("bulutJeton").putLong("proBitisMs", 0).apply();
                Kutuk.yaz("bulut: ünite hesapta yok — yeniden eşlenecek", true);
            }
            return;
        }
        // Preference changes from this reply are collected and written in a single apply.
        SharedPreferences.Editor e = ayar.edit();
        if (a.has("proBitisMs")) {
            long p = a.optLong("proBitisMs");
            if (p != proBitisMs) {
                proBitisMs = p;
                e.putLong("proBitisMs", p);
                Kutuk.yaz("bulut: Pro " + (proAcik() ? "açık · bitiş " + new java.util.Date(p) : "yok"), true);
            }
        }
        String k = a.optString("kanal");
        // Only the two known channels are accepted; anything else leaves the current channel as it
        // is.
        if (("deneme".equals(k) || "genel".equals(k)) && !k.equals(kanal)) {
            kanal = k;
            e.putString("kanal", k);
            Kutuk.yaz("bulut: kanal " + k, true);
        }
        JSONObject obd = a.optJSONObject("obd");
        if (obd != null) {
            obdAktif = obd.optBoolean("aktif");
            boolean al = obd.optBoolean("aliskanlik");
            if (al != obdAliskanlik) { obdAliskanlik = al; e.putBoolean("obdAliskanlik", al); }
        }
        e.apply();
        JSONObject p = a.optJSONObject("profil");
        // The serialized text is compared so an unchanged profile is not reapplied on every reply.
        if (p != null && !p.toString().equals(sonProfil)) {
            sonProfil = p.toString();
            AracRenk.profil(p.optString("renk", null));
            AracSurum.profil(p.optString("arac", null));
        }
        JSONArray y = a.optJSONArray("yerler");
        if (y != null && !y.toString().equals(sonYerler)) {
            sonYerler = y.toString();
            Yerler.kayitliGeldi(y);
        }
        JSONObject r = a.optJSONObject("rota");
        if (r != null) rotaGeldi(r);
        JSONObject tv = a.optJSONObject("tv");
        if (tv != null) Tv.uzaktan(tv.optLong("surum"), tv.optString("link"), tv.optString("ad"));
        JSONObject plan = a.optJSONObject("plan");
        if (plan != null) Plan.plan = plan;
        JSONObject komut = a.optJSONObject("komut");
        // A command runs only when its id is non-empty and differs from the last accepted one, so
        // a repeated reply does not trigger it again.
        if (komut != null && !komut.optString("id").isEmpty() && !komut.optString("id").equals(Plan.komutId)) {
            Plan.komutEl = SystemClock.elapsedRealtime();
            Plan.komutAd = komut.optString("ad");
            Plan.imza = komut.optString("imza");
            Plan.komutId = komut.optString("id");
            Kutuk.yaz("bulut: komut " + Plan.komutAd + " (" + Plan.komutId + ")", true);
        }
    }

    /** Telefondan gelen rota: geometri 1e5 çoklu çizgi, manevralar {i, tip, yon, ad, cikis}. */
    private static void rotaGeldi(JSONObject r) throws Exception {
        long surum = r.optLong("surum");
        Rota eski = Rota.aktif;
        // bırakılan rota yeniden kurulmaz
        if (surum <= 0 || surum == Rota.birakilanSurum || (eski != null && eski.surum == surum)) return;
        int[][] geo = cizgiCoz(r.optString("geo"));
        // A route needs at least two points.
        if (geo[0].length < 2) return;
        JSONArray m = r.optJSONArray("manevra");
        int n = m == null ? 0 : m.length();
        int[] aI = new int[n], aCikis = new int[n];
        String[] aTip = new String[n], aYon = new String[n], aAd = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject o = m.getJSONObject(i);
            aI[i] = o.optInt("i");
            aTip[i] = o.optString("tip");
            aYon[i] = o.optString("yon");
            aAd[i] = o.optString("ad");
            aCikis[i] = o.optInt("cikis");
        }
        Rota yeni = new Rota(surum, r.optString("hedef"), geo[0], geo[1], aI, aTip, aYon, aAd, aCikis);
        // Left null when the field is missing, so it stays distinct from 0.
        Rota.molaSoc = r.has("molaSoc") ? r.optInt("molaSoc") : null;
        Rota.varisSoc = r.has("varisSoc") ? r.optInt("varisSoc") : null;
        Rota.molaMs = r.optLong("molaMs");
        Rota.varisMs = r.optLong("varisMs");
        Rota.molaTur = r.optString("molaTur");
        Rota.trafik = r.optInt("trafik");
        JSONArray tk = r.optJSONArray("trafKes");
        int[] kes = null;
        if (tk != null) {
            kes = new int[tk.length()];
            for (int i = 0; i < kes.length; i++) kes[i] = tk.optInt(i);
        }
        Rota.trafKes = kes;
        Rota.trafSurum = r.optLong("trafSurum");
        // The new route becomes active only after its companion fields are set.
        Rota.aktif = yeni;
        Rota.durum = "rota geldi · " + yeni.hedef;
        Kutuk.yaz("bulut: telefondan rota → " + yeni.hedef + " · "
                + Math.round(yeni.toplamM() / 100) / 10.0 + " km · " + n + " manevra", true);
    }

    /** Çoklu çizgi (1e5 hassasiyet) → {enlem[], boylam[]} e5 tam sayı. */
    static int[][] cizgiCoz(String s) {
        // Decodes the encoded-polyline text format. Each value is a run of 5-bit groups offset by
        // 63, a set 0x20 bit means another group follows, and each point stores deltas from the
        // previous one.
        int[] la = new int[16], lo = new int[16];
        int n = 0, i = 0, ela = 0, elo = 0;
        while (i < s.length()) {
            int[] d = new int[2];
            for (int k = 0; k < 2; k++) {
                int sonuc = 0, kay = 0, b;
                do {
                    b = s.charAt(i++) - 63;
                    sonuc |= (b & 0x1f) << kay;
                    kay += 5;
                } while (b >= 0x20);
                // The lowest bit carries the sign: sonuc 4 decodes to 2, and sonuc 5 decodes to ~2
                // = −3.
                d[k] = (sonuc & 1) != 0 ? ~(sonuc >> 1) : (sonuc >> 1);
            }
            ela += d[0];
            elo += d[1];
            // Capacity doubles from 16 whenever it fills up.
            if (n == la.length) { la = Arrays.copyOf(la, n * 2); lo = Arrays.copyOf(lo, n * 2); }
            la[n] = ela;
            lo[n++] = elo;
        }
        return new int[][] {Arrays.copyOf(la, n), Arrays.copyOf(lo, n)};
    }

    /** Yolculuk ve şarj defterlerini eşitler: bulutta olmayan satırları gönderir,
     *  bizde olmayanları birleştirir. */
    static void defter() {
        try {
            if (baglam == null || defterYolda || jeton.isEmpty()) return;
            long simdi = SystemClock.elapsedRealtime();
            // Syncs every 10 min after success, or every 2 min after a failure.
            if (defterEl != 0 && simdi - defterEl < (defterIyi ? 10 * 60_000 : 2 * 60_000)) return;
            defterEl = simdi;
            defterYolda = true;
            new Thread(() -> {
                try {
                    defterEsitle("yolculuk", Yolculuk.YOL_DOSYA);
                    defterEsitle("sarj", Yolculuk.SARJ_DOSYA);
                    defterIyi = true;
                    basarili("defter");
                } catch (Throwable t) {
                    defterIyi = false;
                    basarisiz("defter", t, false);
                } finally {
                    defterYolda = false;
                }
            }, "bulut-defter").start();
        } catch (Throwable t) {
            defterYolda = false;
        }
    }

    /**
     * Two exchanges per ledger: first send the known timestamps and merge the lines the cloud
     * returns, then send the lines the cloud reports missing.
     */
    private static void defterEsitle(String ad, String dosya) throws Exception {
        Map<Long, String> bizde = new HashMap<>();
        JSONArray bilinen = new JSONArray();
        for (String s : Yolculuk.satirlar(dosya)) {
            try {
                long t = new JSONObject(s).optLong("t");
                // Lines are keyed by their t field, and unparseable lines are skipped. A repeated
                // t is listed once, and the map keeps the last line seen for it.
                if (bizde.put(t, s) == null) bilinen.put(t);
            } catch (Throwable ignored) {}
        }
        JSONObject g = govde();
        g.put("defter", ad);
        g.put("bilinen", bilinen);
        // kabul throws when the reply has ok false, which aborts this ledger and the next in the
        // same run.
        JSONObject a = kabul(istek("defter", g));
        JSONArray gelen = a.optJSONArray("satirlar");
        if (gelen != null && gelen.length() > 0) {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < gelen.length(); i++) l.add(gelen.getString(i));
            int n = Yolculuk.birlestir(dosya, l);
            Kutuk.yaz("bulut: " + ad + " defterine " + n + " kayıt eklendi", true);
        }
        JSONArray eksik = a.optJSONArray("eksik");
        if (eksik != null && eksik.length() > 0) {
            JSONArray giden = new JSONArray();
            for (int i = 0; i < eksik.length(); i++) {
                // Only missing timestamps that exist locally are sent.
                String s = bizde.get(eksik.getLong(i));
                if (s != null) giden.put(s);
            }
            JSONObject g2 = govde();
            g2.put("defter", ad);
            g2.put("satirlar", giden);
            kabul(istek("defter", g2));
            Kutuk.yaz("bulut: " + ad + " defterinden " + giden.length() + " kayıt gönderildi", false);
        }
    }

    /** Kütüğün yeni satırlarını arada bir (kutukSimdi ise hemen) gönderir. */
    static void kutuk() {
        try {
            if (baglam == null || kutukYolda) return;
            long simdi = SystemClock.elapsedRealtime();
            // Every 30 min, unless kutukSimdi asks for an immediate send; the flag is consumed
            // here.
            if (!kutukSimdi && kutukEl != 0 && simdi - kutukEl < 30 * 60_000) return;
            kutukSimdi = false;
            kutukEl = simdi;
            kutukYolda = true;
            new Thread(() -> {
                try {
                    int n = kutukGonder();
                    basarili("kütük" + (n > 0 ? " " + n / 1024 + " KB" : ""));
                } catch (Throwable t) {
                    basarisiz("kütük", t, false);
                } finally {
                    kutukYolda = false;
                }
            }, "bulut-kutuk").start();
        } catch (Throwable t) {
            kutukYolda = false;
        }
    }

    /**
     * Resumes each log file from the byte offset stored in "kutukGiden". It sends only whole lines
     * and saves the new offset after every chunk the cloud accepts, so a restart does not resend.
     */
    private static int kutukGonder() throws Exception {
        File kl = Kutuk.klasor();
        if (kl == null) return 0;
        File[] dosyalar = kl.listFiles((d, ad) -> ad.startsWith(Kutuk.ON_EK) && ad.endsWith(".txt"));
        if (dosyalar == null) return 0;
        // Sorting by name sends the files in name order.
        Arrays.sort(dosyalar);
        // dosya adı → gönderilmiş bayt
        JSONObject giden = new JSONObject(ayar.getString("kutukGiden", "{}"));
        JSONObject kalan = new JSONObject();
        int toplam = 0;
        for (File f : dosyalar) {
            long bas = giden.optLong(f.getName());
            // yalnız bütün satırlar, parça parça (en çok 256 KB)
            while (f.length() > bas && toplam < 4 << 20) {
                byte[] b = new byte[(int) Math.min(f.length() - bas, 256 * 1024)];
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(bas);
                    raf.readFully(b);
                }
                // The chunk is trimmed back to its last newline, so a line still being written
                // waits for a later round. A chunk with no newline at all stops this file.
                int son = b.length;
                while (son > 0 && b[son - 1] != '\n') son--;
                if (son == 0) break;
                JSONObject g = govde();
                g.put("dosya", f.getName());
                g.put("bas", bas);
                g.put("metin", new String(b, 0, son, "UTF-8"));
                kabul(istek("kutuk", g));
                bas += son;
                toplam += son;
                giden.put(f.getName(), bas);
                ayar.edit().putString("kutukGiden", giden.toString()).apply();
            }
            // Only files that have sent something are kept, so offsets for files no longer listed
            // drop out.
            if (bas > 0) kalan.put(f.getName(), bas);
        }
        // silinen dosyaların kaydı düşer
        ayar.edit().putString("kutukGiden", kalan.toString()).apply();
        return toplam;
    }

    /** Tek satırlık durum: son alışveriş iyiyse ✓, kötüyse ✗, daha yoksa -. */
    static String ozet() {
        try {
            StringBuilder s = new StringBuilder("bulut: ");
            long el = sonEl;
            if (el == 0) s.append("-");
            else {
                s.append(sonIyi ? "✓ " : "✗ ").append(sonIs);
                if (!sonIyi) s.append(" · ").append(sonHata);
                // The age of the last exchange is shown in whole seconds.
                s.append(" (").append((SystemClock.elapsedRealtime() - el) / 1000).append(" sn önce)");
            }
            s.append(jeton.isEmpty() ? " · eşli değil" : " · eşli");
            s.append(proAcik() ? " · Pro" : " · TEMEL").append(" · ").append(kanal);
            if (obdAktif) s.append(" · obd");
            return s.toString();
        } catch (Throwable t) {
            return "bulut: -";
        }
    }

    /** Yolcu paylaşımı isteği ("durum", "ac", "kapat"): cevabın gövdesi;
     *  ağ hatasında ya da 2xx dışı cevapta fırlatır. */
    static String yolcuIstek(String islem) throws Exception { return yolcuIstek(islem, null); }

    /**
     * Runs synchronously on the caller's thread, unlike the round methods, and rethrows after
     * recording the failure.
     */
    static String yolcuIstek(String islem, JSONObject is) throws Exception {
        if (baglam == null) throw new IllegalStateException("bulut hazır değil");
        JSONObject g = govde();
        g.put("islem", islem);
        if (is != null) g.put("is", is);
        try {
            String c = istek("yolcu", g);
            basarili("yolcu " + islem);
            return c;
        } catch (Exception e) {
            basarisiz("yolcu " + islem, e, false);
            throw e;
        }
    }

    /**
     * Device id and app version go with every request, and the token is added only once paired.
     */
    private static JSONObject govde() throws Exception {
        JSONObject g = new JSONObject();
        g.put("cihaz", Etkin.cihaz(baglam));
        g.put("surum", BuildConfig.VERSION_NAME);
        g.put("vc", BuildConfig.VERSION_CODE);
        if (!jeton.isEmpty()) g.put("jeton", jeton);
        return g;
    }

    /** POST JSON; 2xx'te gövdeyi döner, değilse fırlatır. */
    private static String istek(String islem, JSONObject govde) throws Exception {
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(ADRES + islem).openConnection();
            // Waits up to 8 s to connect and 12 s for the reply.
            h.setConnectTimeout(8000);
            h.setReadTimeout(12000);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream o = h.getOutputStream();
            o.write(govde.toString().getBytes("UTF-8"));
            o.close();
            int kod = h.getResponseCode();
            // Bodies of status 400 and above come from the error stream, so any reply counts as
            // connectivity before the status is checked.
            String cevap = oku(kod < 400 ? h.getInputStream() : h.getErrorStream());
            // cevap geldi: internet var
            sonBasariEl = SystemClock.elapsedRealtime();
            // Any status outside 2xx throws after the body has been read.
            if (kod / 100 != 2) throw new java.io.IOException("sunucu " + kod);
            return cevap;
        } finally {
            // The connection is released on success and failure alike.
            if (h != null) h.disconnect();
        }
    }

    /** Cevap "ok": false ise (ünite tanınmıyorsa eşlemeyi bırakıp) fırlatır. */
    private static JSONObject kabul(String cevap) throws Exception {
        JSONObject a = new JSONObject(cevap);
        if (a.optBoolean("ok", true)) return a;
        // uygula clears the pairing when the reason is "unite-yok", then the reply is still
        // treated as a failure.
        uygula(a);
        throw new java.io.IOException("bulut: " + a.optString("neden"));
    }

    private static String oku(InputStream akis) throws Exception {
        // A missing stream is read as an empty body.
        if (akis == null) return "";
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reading stops when read returns 0 or less.
        for (int n; (n = akis.read(b)) > 0; ) c.write(b, 0, n);
        akis.close();
        return c.toString("UTF-8");
    }

    private static void basarili(String is) {
        sonIs = is;
        sonIyi = true;
        sonEl = SystemClock.elapsedRealtime();
        ardisikHata = 0;
    }

    private static void basarisiz(String is, Throwable t, boolean acil) {
        sonIs = is;
        sonIyi = false;
        sonHata = Arac.kok(t);
        sonEl = SystemClock.elapsedRealtime();
        // Only the first failure in a run is logged, so a long outage does not flood the log.
        if (++ardisikHata == 1) Kutuk.yaz("bulut: " + is + " olmadı · " + sonHata, false);
        // art arda düşüyorsa ağa bakılsın (kendisi seyreltir)
        if (ardisikHata >= 3 && baglam != null) AgTeshis.belki(baglam, acil);
    }
}
