/*
 * Manages a TV source: an Xtream account, category and item listings fetched from player_api.php
 * and cached in memory, and local lists (playlist, favourites, nine numbered slots, last item with
 * its position, dead-channel marks). The account fields and these lists are kept in the "tv"
 * SharedPreferences, the lists as JSON strings. Items travel as Oge values, and the favourite,
 * number, dead and position lookups compare them by their tur|id key. Every network request goes
 * through baglan, which follows redirects by hand and rejects non-2xx replies. api builds URLs
 * from the current account fields, so girisYap sets them before its first request and restores
 * them on failure.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TV kaynağı: Xtream hesabı, kategoriler, önbellek, liste, beğeniler,
 * numaralar, son kanal, konum ve ölü kanal kaydı.
 */
final class TvKaynak {

    /** Bir Xtream kategorisinden alınacak en çok öğe. */
    private static final int EN_COK = 20_000;

    /**
     * Immutable item record; null ext, ad and kat become "" so callers can call isEmpty on them
     * without null checks.
     */
    static final class Oge {
        final String tur, id, ext, ad, kat;

        Oge(String tur, String id, String ext, String ad, String kat) {
            this.tur = tur;
            this.id = id;
            this.ext = ext != null ? ext : "";
            this.ad = ad != null ? ad : "";
            this.kat = kat != null ? kat : "";
        }

        /**
         * The tur|id key identifies an item across favourites, numbers, dead marks and the saved
         * position; the same id under two types gives two keys.
         */
        String anahtar() {
            return tur + "|" + id;
        }

        /** Film, bölüm ya da yerel dosya ise true. */
        boolean vod() {
            return FILM.equals(tur) || BOLUM.equals(tur)
                    || (LISTE.equals(tur) && id != null
                    && id.startsWith("file://"));
        }

        /**
         * Short JSON keys t, i, e, a, k are the stored format read back by jsondan; any failure
         * here just leaves a partial object.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("t", tur).put("i", id).put("e", ext).put("a", ad).put("k", kat);
            } catch (Throwable ignored) {}
            return o;
        }

        /**
         * Returns null for a missing object or an empty id, which is how every list loader drops
         * broken entries; a missing type defaults to LISTE.
         */
        static Oge jsondan(JSONObject o) {
            if (o == null || o.optString("i").isEmpty()) {
                return null;
            }
            return new Oge(o.optString("t", LISTE), o.optString("i"),
                    o.optString("e"), o.optString("a"), o.optString("k"));
        }
    }

    /**
     * Type tags stored in Oge.tur and in saved JSON, so changing a value orphans already stored
     * items.
     */
    static final String CANLI = "canli", FILM = "film", DIZI = "dizi",
            BOLUM = "bolum", LISTE = "liste";

    /**
     * Count of numbered slots; slots are indexed 1..NUMARA_SAY, never 0.
     */
    static final int NUMARA_SAY = 9;

    private final SharedPreferences p;
    private String sunucu = "", kul = "", sif = "";
    /**
     * Whether live streams are requested as .m3u8 (true) or .ts; set from the server's allowed
     * formats at login.
     */
    private boolean m3u8 = true;
    /**
     * Categories per type, filled by kategoriler and cleared whenever the account changes.
     */
    private final Map<String, List<String[]>> katOnbellek = new HashMap<>();
    /**
     * Item lists keyed by "tur|categoryId" from ogeler and "bolum|seriesId" from bolumler, cleared
     * with the account.
     */
    private final Map<String, List<Oge>> ogeOnbellek = new HashMap<>();

    /** Ölü olarak işaretlenenler (anahtar → zaman). Yedi gün sonra düşer.
     *  ConcurrentHashMap; bir işçi listeyi gezerken başkası ekleyebilir. */
    private static final long OLU_SURE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Dead marks keyed by Oge.anahtar with the time they were added; entries expire only when the
     * constructor reloads them.
     */
    private final Map<String, Long> olu = new ConcurrentHashMap<>();

    /**
     * Loads the saved account, drops dead marks older than seven days, then migrates the old
     * playlist format if present.
     */
    TvKaynak(Context c) {
        p = c.getSharedPreferences("tv", Context.MODE_PRIVATE);
        sunucu = p.getString("xs", "");
        kul = p.getString("xk", "");
        sif = p.getString("xp", "");
        m3u8 = p.getBoolean("xm3u8", true);
        try {
            // Example: a mark stored eight days ago fails simdi - z < OLU_SURE and is not loaded;
            // it disappears from storage on the next oluYaz.
            JSONObject o = new JSONObject(p.getString("olu", "{}"));
            long simdi = System.currentTimeMillis();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                long z = o.optLong(k);
                if (simdi - z < OLU_SURE) {
                    olu.put(k, z); // yaşlıları yanına alma
                }
            }
        } catch (Throwable ignored) {}
        // Runs on every construction, but eskiListeyiTasi deletes its source key, so the migration
        // happens at most once.
        eskiListeyiTasi();
    }

    /* --------------------------- Xtream --------------------------- */

    boolean xtreamVar() {
        // The password is not checked, so an account with an empty password still counts as
        // configured.
        return !sunucu.isEmpty() && !kul.isEmpty();
    }

    String xtreamSunucu() {
        return TvAd.host(sunucu);
    }

    String xtreamAdres() {
        return sunucu;
    }

    String xtreamKul() {
        return kul;
    }

    /**
     * Xtream "get.php" M3U bağlantısını tanır; sunucu + kullanıcı + şifreye ayırır.
     */
    static String[] xtreamLinki(String u) {
        // Cheap lowercase prefilter; the actual username and password are taken from the parsed
        // query below, with their original case.
        String t = u.toLowerCase(Locale.US);
        if (!(t.contains("get.php") || t.contains("player_api.php"))
                || !t.contains("username=") || !t.contains("password=")) {
            return null;
        }
        try {
            URL url = new URL(u);
            String sorgu = url.getQuery();
            String k = null, s = null;
            // Parameters without '=' or with an empty name are skipped; values are URL-decoded,
            // and a later duplicate overrides an earlier one.
            for (String parca : sorgu.split("&")) {
                int e = parca.indexOf('=');
                if (e <= 0) {
                    continue;
                }
                String ad = parca.substring(0, e);
                String deger = URLDecoder.decode(parca.substring(e + 1), "UTF-8");
                if (ad.equalsIgnoreCase("username")) {
                    k = deger;
                } else if (ad.equalsIgnoreCase("password")) {
                    s = deger;
                }
            }
            if (k == null || s == null) {
                return null;
            }
            String sunucu = url.getProtocol() + "://" + url.getAuthority();
            return new String[]{sunucu, k, s};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Kullanıcının yazdığı sunucu adresini tabana çevir:
     * başına şema koyar, "/player_api.php..." ya da "/get.php..." son eklerini atar,
     * sondaki eğik çizgileri siler.
     */
    static String sunucuDuzelt(String ham) {
        // An empty input is returned as is, so callers can detect a blank address.
        String s = ham.trim();
        if (s.isEmpty()) {
            return s;
        }
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = "http://" + s;
        }
        int i = s.indexOf("/player_api.php");
        if (i > 0) {
            s = s.substring(0, i);
        }
        i = s.indexOf("/get.php");
        if (i > 0) {
            s = s.substring(0, i);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Hesabı doğrular, çalışıyorsa kaydeder. Dönen, kutuya basılacak yorumdur
     * (bitiş günü, bağlantı sınırı, yayın biçimi). Hata ise Türkçe bir mesajla çıkar.
     * Ağ işi burada; çağıran kendi iş parçacığından verir.
     */
    String girisYap(String sunucuHam, String k, String s) throws Exception {
        String sunucuN = sunucuDuzelt(sunucuHam);
        // api reads the fields, so the new values must be in place before the request; the old
        // ones are kept to roll back on any exception.
        String eskiSunucu = sunucu, eskiKul = kul, eskiSif = sif;
        sunucu = sunucuN;
        kul = k;
        sif = s;
        try {
            // The call without an action returns the account object with user_info; oku throws
            // IOException on non-2xx or on redirect loops.
            JSONObject kok = new JSONObject(oku(api(null, "")));
            JSONObject u = kok.optJSONObject("user_info");
            // auth must be exactly 1; a missing user_info counts as rejected.
            if (u == null || u.optInt("auth", 0) != 1) {
                throw new IOException("kullanıcı adı ya da şifre kabul edilmedi");
            }
            String durum = u.optString("status", "?");
            if (!durum.equalsIgnoreCase("Active")) {
                throw new IOException("hesap durumu: " + durum);
            }
            JSONArray bicim = u.optJSONArray("allowed_output_formats");
            // A missing format list means m3u8; otherwise m3u8 is used only if the array text
            // mentions it, else live streams use .ts.
            m3u8 = bicim == null || bicim.toString().contains("m3u8");

            // exp_date is in seconds, hence the multiplication by 1000; zero or missing means no
            // expiry and shows "süresiz".
            long bitis = u.optLong("exp_date", 0L);
            String bitisYazi = bitis > 0
                    ? new SimpleDateFormat("d.MM.yyyy", Locale.forLanguageTag("tr"))
              .format(new Date(bitis * 1000L))
                    : "süresiz";
            // Credentials are saved only after all checks pass; the caches are cleared because
            // they belong to the previous account.
            p.edit().putString("xs", sunucu).putString("xk", kul).putString("xp", sif)
                    .putBoolean("xm3u8", m3u8).apply();
            katOnbellek.clear();
            ogeOnbellek.clear();
            return "hesap açık · bitiş " + bitisYazi + " · aynı anda en çok "
                    + u.optString("max_connections", "?") + " bağlantı · yayın "
                    + (m3u8 ? "m3u8" : "ts");
        } catch (Exception hata) {
            // Restores the previous account so a failed attempt leaves the old login working.
            sunucu = eskiSunucu;
            kul = eskiKul;
            sif = eskiSif;
            throw hata;
        }
    }

    /**
     * Removes the stored credentials but keeps the stored m3u8 flag.
     */
    void xtreamSil() {
        p.edit().remove("xs").remove("xk").remove("xp").apply();
        sunucu = kul = sif = "";
        katOnbellek.clear();
        ogeOnbellek.clear();
    }

    /**
     * Username and password are URL-encoded for the query; ek must already start with "&" and be
     * encoded.
     */
    private String api(String komut, String ek) throws Exception {
        return sunucu + "/player_api.php?username=" + URLEncoder.encode(kul, "UTF-8")
                + "&password=" + URLEncoder.encode(sif, "UTF-8")
                + (komut == null ? "" : "&action=" + komut) + ek;
    }

    /** [id, ad] biçiminde kategoriler. get_*_categories yalnız kategorileri verir. */
    List<String[]> kategoriler(String tur) throws Exception {
        // A cached list is returned as the same object, so callers must not modify it.
        List<String[]> cache = katOnbellek.get(tur);
        if (cache != null) {
            return cache;
        }
        String komut = CANLI.equals(tur) ? "get_live_categories"
                : FILM.equals(tur) ? "get_vod_categories" : "get_series_categories";
        List<String[]> sonuc = new ArrayList<>();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                ac(api(komut, "")), "UTF-8"))) {
            // A non-array reply (for example an error object) is skipped and reported as an error;
            // nothing is cached then, so the next call retries.
            if (r.peek() != JsonToken.BEGIN_ARRAY) {
                r.skipValue();
                throw new IOException("sunucu kategori listesi vermedi");
            }
            r.beginArray();
            while (r.hasNext()) {
                r.beginObject();
                String id = "", ad = "";
                while (r.hasNext()) {
                    String alan = r.nextName();
                    if (alan.equals("category_id")) {
                        id = deger(r);
                    } else if (alan.equals("category_name")) {
                        ad = deger(r);
                    } else {
                        r.skipValue();
                    }
                }
                r.endObject();
                // Entries without an id or with a blank name are dropped; names are trimmed.
                if (!id.isEmpty() && !ad.trim().isEmpty()) {
                    sonuc.add(new String[]{id, ad.trim()});
                }
            }
            r.endArray();
        }
        // Empty results are cached too, so an empty category is not fetched again until the caches
        // are cleared.
        katOnbellek.put(tur, sonuc);
        return sonuc;
    }

    /**
     * Bir kategorideki öğeler. Büyük listeleri akış olarak okur, saklar.
     */
    List<Oge> ogeler(String tur, String kategoriId) throws Exception {
        // Cache key matches the categoryId given here, so the same category under another type
        // gets its own entry.
        String anahtar = tur + "|" + kategoriId;
        List<Oge> cache = ogeOnbellek.get(anahtar);
        if (cache != null) {
            return cache;
        }
        String komut = CANLI.equals(tur) ? "get_live_streams"
                : FILM.equals(tur) ? "get_vod_streams" : "get_series";
        List<Oge> sonuc = new ArrayList<>();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                ac(api(komut, "&category_id=" + URLEncoder.encode(kategoriId, "UTF-8"))),
                "UTF-8"))) {
            if (r.peek() != JsonToken.BEGIN_ARRAY) {
                r.skipValue();
                throw new IOException("sunucu liste vermedi");
            }
            r.beginArray();
            while (r.hasNext()) {
                r.beginObject();
                String ad = "", id = "", ext = "";
                while (r.hasNext()) {
                    String alan = r.nextName();
                    switch (alan) {
                        case "stream_id":
                        case "series_id":
                            id = deger(r);
                            break;
                        case "name":
                            ad = deger(r);
                            break;
                        case "container_extension":
                            ext = deger(r);
                            break;
                        default:
                            r.skipValue();
                    }
                }
                r.endObject();
                // Reading continues past the EN_COK limit so the array is consumed to its end;
                // extra items, items without an id and items for which TvAd.ayirac returns true
                // are dropped.
                if (!id.isEmpty() && !TvAd.ayirac(ad) && sonuc.size() < EN_COK) {
                    sonuc.add(new Oge(tur, id, ext, ad.trim(), kategoriId));
                }
            }
            r.endArray();
        }
        // Cached only after the whole array was read; an exception leaves nothing cached.
        ogeOnbellek.put(anahtar, sonuc);
        return sonuc;
    }

    /** Bir dizinin bölümleri. */
    List<Oge> bolumler(Oge dizi) throws Exception {
        // Cached under "bolum|seriesId", a key space separate from the category lists.
        String anahtar = BOLUM + "|" + dizi.id;
        List<Oge> cache = ogeOnbellek.get(anahtar);
        if (cache != null) {
            return cache;
        }
        List<Oge> sonuc = new ArrayList<>();
        JSONObject kok = new JSONObject(oku(api("get_series_info",
                "&series_id=" + URLEncoder.encode(dizi.id, "UTF-8"))));
        // episodes may be an object keyed by season, or an array of seasons or of bare episode
        // objects; any other shape gives an empty list.
        Object ep = kok.opt("episodes");
        List<JSONArray> sezonlar = new ArrayList<>();
        if (ep instanceof JSONObject) {
            JSONObject o = (JSONObject) ep;
            List<String> anahtarlar = new ArrayList<>();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                anahtarlar.add(it.next());
            }
            // Season keys are sorted numerically, so "10" follows "2"; if either key is not a
            // number, plain string order is used.
            Collections.sort(anahtarlar, (a, b) -> {
                try {
                    return Integer.parseInt(a) - Integer.parseInt(b);
                } catch (Throwable t) {
                    return a.compareTo(b);
                }
            });
            for (String a : anahtarlar) {
                JSONArray s = o.optJSONArray(a);
                if (s != null) {
                    sezonlar.add(s);
                }
            }
        } else if (ep instanceof JSONArray) {
            // Each bare episode object becomes its own one-element season, so order is kept.
            JSONArray d = (JSONArray) ep;
            for (int i = 0; i < d.length(); i++) {
                Object eleman = d.opt(i);
                if (eleman instanceof JSONArray) {
                    sezonlar.add((JSONArray) eleman);
                } else if (eleman instanceof JSONObject) {
                    // Sezonu olmayan düz liste: tek sanal sezon.
                    JSONArray tek = new JSONArray();
                    tek.put(eleman);
                    sezonlar.add(tek);
                }
            }
        }
        for (JSONArray sezon : sezonlar) {
            for (int i = 0; i < sezon.length(); i++) {
                JSONObject e = sezon.optJSONObject(i);
                if (e == null || e.optString("id").isEmpty()) {
                    continue;
                }
                // Builds names like "S1 · B3 · Pilot"; a missing season or episode number shows as
                // "?", and the title part appears only when non-blank.
                String ad = "S" + e.optString("season", "?") + " · B"
                        + e.optString("episode_num", "?");
                String baslik = e.optString("title", "").trim();
                if (!baslik.isEmpty()) {
                    ad += " · " + baslik;
                }
                // The series id goes into kat, and a missing extension defaults to mp4.
                sonuc.add(new Oge(BOLUM, e.optString("id"),
                        e.optString("container_extension", "mp4"), ad, dizi.id));
            }
        }
        ogeOnbellek.put(anahtar, sonuc);
        return sonuc;
    }

    /**
     * Bir öğenin oynatılacak adresi. Canlı kanalda yayın biçimi (m3u8/ts) de eklenir.
     */
    String adres(Oge o) {
        // Playlist items keep their full playable address in id, so no account is needed for them.
        if (LISTE.equals(o.tur)) {
            return o.id; // liste öğesinin adresi id'sinde duruyor
        }
        // Any type other than live or film, including episodes, uses the series path.
        String tip = CANLI.equals(o.tur) ? "live" : FILM.equals(o.tur) ? "movie" : "series";
        // Example: a live item 123 with m3u8 on gives sunucu/live/user/pass/123.m3u8; credentials
        // are path-encoded.
        String taban = sunucu + "/" + tip + "/" + Uri.encode(kul) + "/" + Uri.encode(sif) + "/" + o.id;
        if (CANLI.equals(o.tur)) {
            return taban + (m3u8 ? ".m3u8" : ".ts");
        }
        // Films and episodes use their stored extension, or mp4 when it is empty.
        return taban + "." + (o.ext.isEmpty() ? "mp4" : o.ext);
    }

    /**
     * Günlük için metni temizle: kullanıcı adını ve şifreyi (yüzde kodlanmış
     * hâlleriyle birlikte) *** ile değiştir.
     */
    String temiz(String metin) {
        if (metin == null) {
            return "";
        }
        // The password is replaced first, then the username.
        String[] gizli = {sif, kul};
        for (String g : gizli) {
            // Values shorter than two characters are skipped because replacing a single character
            // would mangle unrelated text.
            if (g.length() < 2) {
                continue;
            }
            metin = metin.replace(g, "***");
            try {
                // Also masks the URL-encoded form, which differs when the value has special
                // characters.
                metin = metin.replace(URLEncoder.encode(g, "UTF-8"), "***");
            } catch (Throwable ignored) {}
        }
        // Sorgudaki kimlik bilgileri de sızmasın.
        return metin.replaceAll("(?i)(username|password)=[^&\\s]*", "$1=***");
    }

    /* --------------------------- Liste --------------------------- */

    List<Oge> liste() {
        // Unreadable storage yields an empty list rather than an error.
        List<Oge> sonuc = new ArrayList<>();
        try {
            JSONArray d = new JSONArray(p.getString("liste", "[]"));
            for (int i = 0; i < d.length(); i++) {
                Oge o = Oge.jsondan(d.optJSONObject(i));
                if (o != null) {
                    sonuc.add(o);
                }
            }
        } catch (Throwable ignored) {}
        return sonuc;
    }

    /**
     * Overwrites the whole stored list.
     */
    private void listeYaz(List<Oge> l) {
        JSONArray d = new JSONArray();
        for (Oge o : l) {
            d.put(o.json());
        }
        p.edit().putString("liste", d.toString()).apply();
    }

    /** Yinelemesiz ekler, eklenen sayısını döner. */
    int listeyeEkle(List<Oge> ekle) {
        // Duplicates are judged by id (the address for playlist items), not by the full key;
        // duplicates inside the input are also dropped.
        List<Oge> mevcut = liste();
        Set<String> gor = new HashSet<>();
        for (Oge o : mevcut) {
            gor.add(o.id);
        }
        int eklenen = 0;
        for (Oge o : ekle) {
            // The list is capped at 2000 entries in total; the count returned excludes skipped
            // items.
            if (mevcut.size() < 2000 && gor.add(o.id)) {
                mevcut.add(o);
                eklenen++;
            }
        }
        listeYaz(mevcut);
        return eklenen;
    }

    /**
     * Removes every entry with the same tur|id key and rewrites the list even if nothing matched.
     */
    void listedenSil(Oge o) {
        List<Oge> l = liste();
        for (Iterator<Oge> it = l.iterator(); it.hasNext(); ) {
            if (it.next().anahtar().equals(o.anahtar())) {
                it.remove();
            }
        }
        listeYaz(l);
    }

    /** Eski "ad\turl" düzenini Oge listesine taşı (bir kez). */
    private void eskiListeyiTasi() {
        // The old format stored "name<TAB>url" lines under "kanallar".
        String eski = p.getString("kanallar", null);
        if (eski == null) {
            return;
        }
        List<Oge> l = new ArrayList<>();
        for (String s : eski.split("\n")) {
            int t = s.indexOf('\t');
            // A line needs a tab after at least one character and something after it; one fixed
            // sample address is skipped.
            if (t > 0 && t < s.length() - 1 && !s.substring(t + 1).equals(
                    "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_ts/master.m3u8")) {
                l.add(new Oge(LISTE, s.substring(t + 1).trim(), "",
                        s.substring(0, t), ""));
            }
        }
        listeyeEkle(l);
        // The old keys are deleted so the migration does not run again.
        p.edit().remove("kanallar").remove("sira").apply();
    }

    /** #EXTINF satırındaki group-title değeri. */
    private static final Pattern GRUP =
            Pattern.compile("group-title=\"([^\"]*)\"");

    /**
     * Akıştan M3U oku, bulunan kanalları listeye ekle (en çok 2000).
     * Diğer etiketler sessizce atlanır.
     */
    static void m3uOku(InputStream i, List<Oge> hedef) throws Exception {
        // The reader is not closed here; the caller owns the stream.
        BufferedReader r = new BufferedReader(new InputStreamReader(i, "UTF-8"));
        String s, ad = null, kat = null;
        // The 2000 limit counts everything already in hedef, not only items added by this call.
        while ((s = r.readLine()) != null && hedef.size() < 2000) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (s.startsWith("#EXTINF")) {
                // The name is whatever follows the last comma of the #EXTINF line; it applies to
                // the next address line only.
                int v = s.lastIndexOf(',');
                ad = v >= 0 ? s.substring(v + 1).trim() : null;
                // group-title kanalın kategorisi olur.
                Matcher gm = GRUP.matcher(s);
                kat = gm.find() ? gm.group(1).trim() : null;
                continue;
            }
            if (s.startsWith("#")) {
                continue;
            }
            // "Ad|url" düzeni.
            int bar = s.indexOf('|');
            // "Name|url" lines set the name themselves, overriding a preceding #EXTINF name.
            if (bar > 0 && s.substring(bar + 1).trim().startsWith("http")) {
                ad = s.substring(0, bar).trim();
                s = s.substring(bar + 1).trim();
            }
            // Only http and https addresses are taken; without a name the host from TvAd.host is
            // used, and a name for which TvAd.ayirac returns true drops the entry.
            if ((s.startsWith("http://") || s.startsWith("https://"))
                    && (ad == null || !TvAd.ayirac(ad))) {
                hedef.add(new Oge(LISTE, s, "",
                        ad == null || ad.isEmpty() ? TvAd.host(s) : ad,
                        kat == null ? "" : kat));
            }
            // Name and group are reset after every non-comment line, so an #EXTINF never leaks
            // onto a later address.
            ad = null;
            kat = null;
        }
    }

    /**
     * Adres bir M3U ise listeye ekler ve true döner; değilse dokunmadan
     * false döner.
     */
    static boolean listeMi(String adres, List<Oge> hedef) throws Exception {
        // Throws if the address is unreachable or returns a non-2xx code.
        HttpURLConnection c = baglan(adres, 10000, 20000);
        try (BufferedInputStream gir = new BufferedInputStream(
                c.getInputStream(), 65536)) {
            // The mark limit (64 KB) exceeds the 16 KB sampled, so reset below is always valid.
            gir.mark(65536);
            byte[] bas = new byte[16384];
            int n = 0;
            while (n < bas.length) {
                int k = gir.read(bas, n, bas.length - n);
                if (k <= 0) {
                    break;
                }
                n += k;
            }
            // Example: a body starting with #EXTM3U and #EXT-X-STREAM-INF but no #EXTINF is an HLS
            // playlist and returns false; a bare list of http lines returns true.
            String baslik = new String(bas, 0, Math.max(0, n), "UTF-8");
            // #EXTINF yoksa: HLS çalma listesi ya da adresle başlamayan gövde liste değildir.
            if (!baslik.contains("#EXTINF")
                    && (baslik.contains("#EXT-X-") || !baslik.trim().startsWith("http"))) {
                return false;
            }
            // Rewinds to the start so m3uOku parses the sampled part too.
            gir.reset();
            m3uOku(gir, hedef);
            return true;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Adres yanıt veriyor mu, kısa zaman aşımıyla yokla.
     */
    static boolean yokla(String adres) {
        // Any failure, including a non-2xx reply or a timeout, yields false.
        HttpURLConnection c = null;
        try {
            c = baglan(adres, 6000, 6000);
            try (InputStream i = c.getInputStream()) {
                // True only if at least one byte arrives; an empty body counts as dead.
                return i.read(new byte[2048]) > 0;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /* ---- Ölü kanal kaydı ---- */

    boolean olu(Oge o) {
        // An expired mark still counts here until the next construction drops it.
        return olu.containsKey(o.anahtar());
    }

    int oluSay() {
        return olu.size();
    }

    /**
     * Re-marking refreshes the time, restarting the seven-day period.
     */
    void oluEkle(Oge o) {
        olu.put(o.anahtar(), System.currentTimeMillis());
        oluYaz();
    }

    void oluTemizle() {
        olu.clear();
        oluYaz();
    }

    /**
     * The whole map is written on each change as key to milliseconds.
     */
    private void oluYaz() {
        p.edit().putString("olu", new JSONObject(olu).toString()).apply();
    }

    /* ---- Beğeniler ---- */

    List<Oge> favoriler() {
        // Same stored format as the playlist, under the "fav" key.
        List<Oge> sonuc = new ArrayList<>();
        try {
            JSONArray d = new JSONArray(p.getString("fav", "[]"));
            for (int i = 0; i < d.length(); i++) {
                Oge o = Oge.jsondan(d.optJSONObject(i));
                if (o != null) {
                    sonuc.add(o);
                }
            }
        } catch (Throwable ignored) {}
        return sonuc;
    }

    /**
     * Reads and parses storage on every call.
     */
    boolean favori(Oge o) {
        for (Oge f : favoriler()) {
            if (f.anahtar().equals(o.anahtar())) {
                return true;
            }
        }
        return false;
    }

    /** Varsa çıkarır, yoksa ekler. Sonraki hâli döner. */
    boolean favoriDegistir(Oge o) {
        // Every entry with the same key is removed, so stored duplicates are cleaned too.
        List<Oge> l = favoriler();
        boolean vardi = false;
        for (Iterator<Oge> it = l.iterator(); it.hasNext(); ) {
            if (it.next().anahtar().equals(o.anahtar())) {
                it.remove();
                vardi = true;
            }
        }
        if (!vardi) {
            l.add(o);
        }
        JSONArray d = new JSONArray();
        for (Oge x : l) {
            d.put(x.json());
        }
        p.edit().putString("fav", d.toString()).apply();
        // Returns true when the item is now a favourite, false when it was removed.
        return !vardi;
    }

    /* ---- 9'lu kanal numaraları ---- */

    private Oge[] numaralar;

    /**
     * Loads once and caches; numaraAta keeps this cache in step with storage.
     */
    private Oge[] numaraOku() {
        if (numaralar != null) {
            return numaralar;
        }
        // One extra slot so numbers map directly to indexes; index 0 stays null.
        Oge[] n = new Oge[NUMARA_SAY + 1];
        try {
            JSONObject o = new JSONObject(p.getString("numara", "{}"));
            for (int i = 1; i <= NUMARA_SAY; i++) {
                n[i] = Oge.jsondan(o.optJSONObject(String.valueOf(i)));
            }
        } catch (Throwable ignored) {}
        // Unreadable storage leaves all slots empty but is still cached.
        return numaralar = n;
    }

    Oge numara(int n) {
        // Out-of-range numbers return null without touching storage.
        return n >= 1 && n <= NUMARA_SAY ? numaraOku()[n] : null;
    }

    /** Kanalın taşıdığı numara, yoksa 0. */
    int numarasi(Oge o) {
        if (o == null) {
            return 0;
        }
        Oge[] n = numaraOku();
        for (int i = 1; i <= NUMARA_SAY; i++) {
            if (n[i] != null && n[i].anahtar().equals(o.anahtar())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Numara ata. Aynı kanal başka numaradaydıysa oradan sökülür (bir kanalın
     * tek numarası olsun). o == null boşaltmak demek.
     */
    void numaraAta(int n, Oge o) {
        if (n < 1 || n > NUMARA_SAY) {
            return;
        }
        // Works on a copy so the cache changes only after the new state is built.
        Oge[] yeni = numaraOku().clone();
        if (o != null) {
            // Example: a channel on 3 assigned to 5 leaves 3 empty, keeping each channel on one
            // number.
            for (int i = 1; i <= NUMARA_SAY; i++) {
                if (yeni[i] != null && yeni[i].anahtar().equals(o.anahtar())) {
                    yeni[i] = null;
                }
            }
        }
        yeni[n] = o;
        JSONObject j = new JSONObject();
        try {
            for (int i = 1; i <= NUMARA_SAY; i++) {
                if (yeni[i] != null) {
                    j.put(String.valueOf(i), yeni[i].json());
                }
            }
        } catch (Throwable ignored) {}
        p.edit().putString("numara", j.toString()).apply();
        // The cache is replaced after the write, so numara and numarasi see the new slots at once.
        numaralar = yeni;
    }

    /* ---- Kaldığı yer ---- */

    Oge son() {
        // Returns null when nothing is stored, since the empty object has no id.
        try {
            return Oge.jsondan(new JSONObject(p.getString("son", "{}")));
        } catch (Throwable t) {
            return null;
        }
    }

    void sonYaz(Oge o) {
        p.edit().putString("son", o.json().toString()).apply();
    }

    /**
     * Only one position is stored, for the last item written; any other item starts at 0.
     */
    long konum(Oge o) {
        return o.anahtar().equals(p.getString("konumA", ""))
                ? p.getLong("konum", 0L) : 0L;
    }

    /**
     * Writing for one item overwrites the position of the previous one.
     */
    void konumYaz(Oge o, long konum) {
        p.edit().putString("konumA", o.anahtar()).putLong("konum", konum).apply();
    }

    /* --------------------------- Ağ --------------------------- */

    /**
     * Bağlantı açar; yönlendirmeleri elle izler (en çok dört kez).
     * 2xx dışındaki yanıtlarda hata atar.
     */
    static HttpURLConnection baglan(String adres, int baglanmaMs, int okumaMs) throws IOException {
        String u = adres;
        // At most four requests: three redirects can be followed, and a fourth redirect ends in an
        // exception.
        for (int deneme = 0; deneme < 4; deneme++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(baglanmaMs);
            c.setReadTimeout(okumaMs);
            // Redirects are handled below so that a change of scheme can also be followed.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "TV-PLAYER/" + BuildConfig.VERSION_NAME);
            int kod = c.getResponseCode();
            // A relative Location is resolved against the current address; a 3xx without Location
            // falls through to the error below.
            if (kod >= 300 && kod < 400 && c.getHeaderField("Location") != null) {
                u = new URL(new URL(u), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            // The connection is closed before throwing, so callers receive only successful
            // connections.
            if (kod < 200 || kod >= 300) {
                c.disconnect();
                throw new IOException("sunucu " + kod + " döndü");
            }
            return c;
        }
        // Reached when all four attempts were redirects.
        throw new IOException("çok fazla yönlendirme");
    }

    /**
     * The caller must close the stream; the connection itself is not disconnected here.
     */
    private static InputStream ac(String adres) throws IOException {
        return baglan(adres, 10000, 30000).getInputStream();
    }

    /**
     * Reads the whole body into memory; used for small replies such as account and series info.
     */
    private static String oku(String adres) throws IOException {
        try (InputStream i = ac(adres)) {
            ByteArrayOutputStream cikis = new ByteArrayOutputStream();
            byte[] t = new byte[8192];
            int k;
            // Stops on end of stream (-1); read never returns 0 for a non-empty buffer.
            while ((k = i.read(t)) > 0) {
                cikis.write(t, 0, k);
            }
            return cikis.toString("UTF-8");
        }
    }

    /** Bir alanı dize, sayı ya da mantıksal değer olarak oku; öyle değilse atla. */
    private static String deger(JsonReader r) throws IOException {
        // Numbers come back as their text, e.g. 42 gives "42"; booleans give "true" or "false".
        JsonToken t = r.peek();
        if (t == JsonToken.STRING || t == JsonToken.NUMBER) {
            return r.nextString();
        }
        if (t == JsonToken.BOOLEAN) {
            return String.valueOf(r.nextBoolean());
        }
        if (t == JsonToken.NULL) {
            r.nextNull();
        } else {
            r.skipValue();
        }
        // Null, objects and arrays are consumed and yield "", which callers treat as missing.
        return "";
    }
}
