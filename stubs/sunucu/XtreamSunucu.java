/*
 * STAND-IN (stubs/sunucu): an Xtream-style TV server on http://127.0.0.1:8080 (the address the user
 * types into the app's login dialog). Everything is worked out from two files the run puts in
 * <veri>/tv/, tab separated, read on every request:
 *   hesaplar.txt: user  password  exp_date(Unix s, 0 = none)  max_connections  formats(e.g. m3u8,ts)
 *   kanallar.txt: type(live|movie|series)  category  name  file(under <veri>/tv/)  [season  episode  title]
 * Ids are line numbers: a stream or episode is its line, a series or category the line it first
 * appears on. player_api.php answers login, categories, items per category and series info;
 * /live|movie|series/<user>/<password>/<id>.<ext> serve the line's file (live .m3u8: a playlist
 * of the .ts). A wrong user/password gets auth 0 (and 401 on streams); a past exp_date is "Expired".
 * Path parts are percent-decoded one by one (a password may hold '/', '?', '#', '%', ' ').
 * /dosya/<name> serves <veri>/tv/<name> as is: a plain link the user adds (an M3U list or one stream).
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XtreamSunucu {
    public static final int PORT = 8080;
    private static final Map<String, String> TUR = Map.of("live", "live", "vod", "movie", "series", "series");

    private XtreamSunucu() {}

    static void baslat(HttpServer s) {
        s.createContext("/", x -> {
            try { isle(x); }
            catch (Exception e) { try { Sunucu.yaz(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {} }
            finally { x.close(); }
        });
    }

    /** The address to type into the app. */
    public static String adres() { return "http://127.0.0.1:" + PORT; }

    private static void isle(HttpExchange x) throws Exception {
        String yol = x.getRequestURI().getPath();
        List<String[]> kanallar = satirlar("kanallar.txt");
        if (yol.equals("/player_api.php")) {
            Map<String, String> q = sorgu(x.getRequestURI().getRawQuery());
            String[] h = hesap(q.get("username"), q.get("password"));
            String action = q.getOrDefault("action", "");
            Object cevap;
            if (h == null || (!action.isEmpty() && !aktif(h))) cevap = new JSONObject().put("user_info", new JSONObject().put("auth", 0));
            else if (action.isEmpty()) cevap = giris(h);
            else if (action.endsWith("_categories")) cevap = kategoriler(kanallar, TUR.get(action.split("_")[1]));
            else if (action.equals("get_series_info")) cevap = dizi(kanallar, q.get("series_id"));
            else if (action.startsWith("get_")) cevap = ogeler(kanallar, action.equals("get_live_streams") ? "live"
                    : action.equals("get_vod_streams") ? "movie" : "series", q.get("category_id"));
            else cevap = new JSONArray();
            Sunucu.yaz(x, 200, "application/json", cevap.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // /<tip>/<kul>/<sif>/<id>.<uzantı>
        String[] p = x.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        if (p.length == 3 && p[1].equals("dosya")) {
            File f = Sunucu.dosya("tv/" + p[2]);
            if (f != null && f.isFile()) Sunucu.parcali(x, Files.readAllBytes(f.toPath()), "application/octet-stream");
            else Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            return;
        }
        String[] h = p.length == 5 ? hesap(p[2], p[3]) : null;
        if (p.length == 5 && (h == null || !aktif(h))) { Sunucu.yaz(x, 401, "text/plain", new byte[0]); return; }
        int nokta = p.length == 5 ? p[4].lastIndexOf('.') : -1;
        String[] k = nokta > 0 ? satir(kanallar, p[4].substring(0, nokta)) : null;
        String uzanti = nokta > 0 ? p[4].substring(nokta + 1) : "";
        if (k == null || !p[1].equals(k[0]) || k[0].equals("series") && k.length < 6) { Sunucu.yaz(x, 404, "text/plain", new byte[0]); return; }
        File f = new File(Sunucu.dosya("tv"), k[3]);
        if (k[0].equals("live") && uzanti.equals("m3u8") && h[4].contains("m3u8")) {
            String liste = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n"
                    + p[4].substring(0, nokta) + ".ts\n";
            Sunucu.yaz(x, 200, "application/vnd.apple.mpegurl", liste.getBytes(StandardCharsets.UTF_8));
        } else if (f.isFile() && uzanti.equals(k[0].equals("live") ? "ts" : uzanti(k[3]))
                && !k[3].contains("..") && (!k[0].equals("live") || h[4].contains("ts"))) {
            Sunucu.parcali(x, Files.readAllBytes(f.toPath()), k[0].equals("live") ? "video/mp2t" : "video/" + uzanti);
        } else {
            Sunucu.yaz(x, 404, "text/plain", new byte[0]);
        }
    }

    private static JSONObject giris(String[] h) throws Exception {
        JSONArray bicim = new JSONArray();
        for (String b : h[4].split(",")) if (!b.trim().isEmpty()) bicim.put(b.trim());
        // active_cons is always "0" and max_connections is only echoed back, never enforced when
        // streams are served, unlike an Xtream panel, which counts open connections against that
        // limit.
        return new JSONObject().put("user_info", new JSONObject().put("username", h[0]).put("password", h[1])
                        .put("auth", 1).put("status", aktif(h) ? "Active" : "Expired").put("exp_date", h[2])
                        .put("max_connections", h[3]).put("active_cons", "0").put("allowed_output_formats", bicim))
                .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(PORT))
                        .put("server_protocol", "http").put("timestamp_now", Instant.now().getEpochSecond()));
    }

    private static JSONArray kategoriler(List<String[]> kanallar, String tur) throws Exception {
        JSONArray a = new JSONArray();
        Map<String, Integer> gor = new LinkedHashMap<>();
        for (int i = 0; i < kanallar.size(); i++) {
            String[] k = kanallar.get(i);
            if (k[0].equals(tur) && gor.putIfAbsent(k[1], i + 1) == null)
                a.put(new JSONObject().put("category_id", String.valueOf(i + 1)).put("category_name", k[1]).put("parent_id", 0));
        }
        return a;
    }

    private static JSONArray ogeler(List<String[]> kanallar, String tur, String kategori) throws Exception {
        JSONArray a = new JSONArray();
        Map<String, Integer> katId = new HashMap<>(), diziId = new HashMap<>();
        for (int i = 0; i < kanallar.size(); i++) {
            String[] k = kanallar.get(i);
            if (!k[0].equals(tur)) continue;
            katId.putIfAbsent(k[1], i + 1);
            // When no category_id is given, the null never matches, so the list comes back empty,
            // unlike an Xtream panel, which returns every item of the type when category_id is
            // left out.
            if (!String.valueOf(katId.get(k[1])).equals(kategori)) continue;
            JSONObject o = new JSONObject().put("num", a.length() + 1).put("name", k[2]).put("category_id", kategori);
            if (tur.equals("series")) {
                if (diziId.putIfAbsent(k[2], i + 1) == null) a.put(o.put("series_id", i + 1));
            } else {
                o.put("stream_type", tur).put("stream_id", i + 1);
                if (tur.equals("movie")) o.put("container_extension", uzanti(k[3]));
                a.put(o);
            }
        }
        return a;
    }

    private static JSONObject dizi(List<String[]> kanallar, String id) throws Exception {
        String[] ilk = satir(kanallar, id);
        if (ilk == null || !ilk[0].equals("series")) return new JSONObject().put("episodes", new JSONArray());
        JSONObject sezonlar = new JSONObject();
        for (int i = 0; i < kanallar.size(); i++) {
            String[] k = kanallar.get(i);
            if (!k[0].equals("series") || !k[1].equals(ilk[1]) || !k[2].equals(ilk[2]) || k.length < 6) continue;
            if (!sezonlar.has(k[4])) sezonlar.put(k[4], new JSONArray());
            sezonlar.getJSONArray(k[4]).put(new JSONObject().put("id", String.valueOf(i + 1)).put("season", k[4])
                    .put("episode_num", k[5]).put("title", k.length > 6 ? k[6] : "")
                    .put("container_extension", uzanti(k[3])));
        }
        // The series info holds only the name and the episodes grouped by season, with no seasons
        // list and none of the cover, plot and other info fields that an Xtream panel returns.
        return new JSONObject().put("info", new JSONObject().put("name", ilk[2])).put("episodes", sezonlar);
    }

    private static String[] satir(List<String[]> kanallar, String id) {
        try {
            int i = Integer.parseInt(id) - 1;
            return i >= 0 && i < kanallar.size() ? kanallar.get(i) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String[] hesap(String kul, String sif) throws IOException {
        for (String[] h : satirlar("hesaplar.txt"))
            if (h.length >= 5 && h[0].equals(kul) && h[1].equals(sif)) return h;
        return null;
    }

    private static boolean aktif(String[] h) {
        long bitis = Long.parseLong(h[2]);
        return bitis <= 0 || bitis > Instant.now().getEpochSecond();
    }

    private static List<String[]> satirlar(String ad) throws IOException {
        File f = new File(Sunucu.dosya("tv"), ad);
        List<String[]> l = new ArrayList<>();
        if (!f.isFile()) return l;
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!s.isEmpty()) l.add(s.split("\t"));
        return l;
    }

    private static Map<String, String> sorgu(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String uzanti(String dosya) {
        int n = dosya.lastIndexOf('.');
        return n < 0 ? "" : dosya.substring(n + 1);
    }
}
