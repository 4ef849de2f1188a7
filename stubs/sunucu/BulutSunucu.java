/*
 * STAND-IN (stubs/sunucu): bulut.example, the cloud that Bulut pairs with and pushes to, and
 * paylasim.example, the passenger-share page. Per-unit state (pairing code and token, account,
 * live values, route, TV link, ledgers, shares) is kept in veri()/bulut.json, so every Robolectric
 * sandbox of the JVM sees the same; log uploads go to veri()/bulut-kutuk/. The phone app's part is
 * a few requests on bulut.example/telefon?is=… Every unit stays unpaid (proBitisMs 0); nothing here
 * sets a unit paid (only test code, by writing bulut.json).
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BulutSunucu implements HttpHandler {

    /** İstek reddi: HTTP kodu ve "error" metni. */
    static final class Red extends Exception {
        final int kod;
        Red(int kod, String m) { super(m); this.kod = kod; }
    }

    // bütün kum havuzlarında aynı kilit (sabit metinler JVM genelinde tek); durum dosyasını yazan test de tutar
    public static final Object KILIT = "bulut.example durum";
    private static final SecureRandom RASTGELE = new SecureRandom();
    private static final int EN_COK_PAYLASIM = 10;
    private static JSONObject durum;     // bu istek için okunan durum

    @Override
    public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        Map<String, String> q = sorgu(x.getRequestURI().getRawQuery());
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase();
        int kod = 200;
        JSONObject c;
        try {
            boolean post = "POST".equals(x.getRequestMethod());
            JSONObject g = null;
            try {
                if (post) g = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Red(400, "gövde JSON değil");
            }
            synchronized (KILIT) {
                durum = oku();
                if (host.startsWith("paylasim.example") && yol.startsWith("/yolcu")) c = izle(q.get("k"), q.get("i"));
                else if (post && yol.equals("/uniteCanli")) c = unite(q.get("etkin"), g);
                else if (post && yol.equals("/telefon")) c = telefon(q.get("is"), g);
                else throw new Red(404, "bilinmeyen: " + yol);
                kaydet();
            }
        } catch (Red r) {
            kod = r.kod;
            c = new JSONObject();
            try { c.put("error", r.getMessage()); } catch (Exception ignored) {}
        } catch (Exception e) {
            // sunucunun kendi arızası (ör. durum dosyası okunamadı)
            kod = 500;
            c = new JSONObject();
            try { c.put("error", String.valueOf(e)); } catch (Exception ignored) {}
        }
        Sunucu.yaz(x, kod, "application/json; charset=utf-8", c.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject oku() throws Exception {
        File f = new File(Sunucu.veri(), "bulut.json");
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("birim", new JSONObject());
    }

    private static void kaydet() throws Exception {
        File f = new File(Sunucu.veri(), "bulut.json"), yeni = new File(Sunucu.veri(), "bulut.json.yeni");
        Files.write(yeni.toPath(), durum.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(yeni.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- ünitenin istekleri: POST /uniteCanli?etkin=<işlem> ----

    private static JSONObject unite(String islem, JSONObject g) throws Exception {
        String cihaz = g.optString("cihaz");
        if (!cihaz.matches("[0-9a-f]{64}")) throw new Red(400, "cihaz yok");
        JSONObject b = birim(cihaz);
        long simdi = System.currentTimeMillis();
        if ("esle".equals(islem)) {
            if (b.optBoolean("kodBagli")) {
                // telefon kodu bağladı: jeton ve hesap
                b.put("kodBagli", false).put("kod", "").put("jeton", rastgele("0123456789abcdef", 32));
                return hesap(b).put("jeton", b.getString("jeton"));
            }
            if (b.optString("kod").isEmpty() || b.optLong("kodBitisMs") < simdi) {
                String k;
                do k = rastgele("0123456789", 6); while (kodlu(k) != null);
                b.put("kod", k).put("kodBitisMs", simdi + 10 * 60_000L);
            }
            return tamam().put("kod", b.getString("kod")).put("bitisMs", b.getLong("kodBitisMs"));
        }
        // kütük eşlemesiz de gelir (ünitenin teşhisi)
        if ("kutuk".equals(islem)) return kutuk(cihaz, g);
        if (b.optString("jeton").isEmpty() || !b.optString("jeton").equals(g.optString("jeton")))
            return new JSONObject().put("ok", false).put("neden", "unite-yok");
        switch (String.valueOf(islem)) {
            case "hesap":
                return hesap(b);
            case "canli": {
                b.put("canli", g).put("canliMs", simdi);
                JSONObject c = hesap(b);
                JSONObject r = b.optJSONObject("rota");
                // ünitedekinden yeni rota varsa
                if (r != null && r.optLong("surum") > g.optLong("rota")) c.put("rota", r);
                if (b.has("tv")) c.put("tv", b.get("tv"));
                return c;
            }
            case "defter":
                return defter(b, g);
            case "yolcu":
                return yolcu(b, g, simdi);
            default:
                throw new Red(400, "bilinmeyen işlem: " + islem);
        }
    }

    private static JSONObject hesap(JSONObject b) throws Exception {
        JSONObject c = tamam().put("proBitisMs", b.optLong("proBitisMs")).put("kanal", b.optString("kanal", "genel"));
        for (String k : new String[]{"obd", "profil", "yerler", "plan", "komut"})
            if (b.has(k)) c.put(k, b.get(k));
        return c;
    }

    /** Defter: gelen satırları saklar (aynı t'de ilki kalır); "bilinen" geldiyse
     *  ünitede olmayan satırları ve bizde eksik t'leri söyler. */
    private static JSONObject defter(JSONObject b, JSONObject g) throws Exception {
        String ad = g.optString("defter");
        if (!ad.equals("yolculuk") && !ad.equals("sarj")) throw new Red(400, "defter yok: " + ad);
        JSONObject defterler = b.optJSONObject("defter");
        if (defterler == null) b.put("defter", defterler = new JSONObject());
        JSONObject d = defterler.optJSONObject(ad);
        if (d == null) defterler.put(ad, d = new JSONObject());
        JSONArray gelen = g.optJSONArray("satirlar");
        for (int i = 0; gelen != null && i < gelen.length(); i++) {
            String s = gelen.getString(i), t = String.valueOf(new JSONObject(s).getLong("t"));
            if (!d.has(t)) d.put(t, s);
        }
        JSONObject c = tamam();
        JSONArray bilinen = g.optJSONArray("bilinen");
        if (bilinen != null) {
            Set<String> onda = new HashSet<>();
            JSONArray eksik = new JSONArray(), satirlar = new JSONArray();
            for (int i = 0; i < bilinen.length(); i++) {
                long t = bilinen.getLong(i);
                onda.add(String.valueOf(t));
                if (!d.has(String.valueOf(t))) eksik.put(t);
            }
            TreeMap<Long, String> sirali = new TreeMap<>();
            for (Iterator<String> i = d.keys(); i.hasNext(); ) {
                String t = i.next();
                if (!onda.contains(t)) sirali.put(Long.parseLong(t), d.getString(t));
            }
            for (String s : sirali.values()) satirlar.put(s);
            c.put("eksik", eksik).put("satirlar", satirlar);
        }
        return c;
    }

    /** Kütük: metni veri()/bulut-kutuk/<cihaz>/<dosya> içine "bas" baytından yazar. */
    private static JSONObject kutuk(String cihaz, JSONObject g) throws Exception {
        String dosya = g.optString("dosya");
        if (!dosya.matches("EVB-NABIZ-[A-Za-z0-9._-]+\\.txt")) throw new Red(400, "dosya adı");
        File kl = new File(Sunucu.veri(), "bulut-kutuk/" + cihaz.substring(0, 16));
        kl.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(kl, dosya), "rw")) {
            f.setLength(Math.min(f.length(), Math.max(0, g.optLong("bas"))));
            f.seek(f.length());
            f.write(g.optString("metin").getBytes(StandardCharsets.UTF_8));
            return tamam().put("boy", f.length());
        }
    }

    /** Yolcu paylaşımı: durum / ac / kapat. */
    private static JSONObject yolcu(JSONObject b, JSONObject g, long simdi) throws Exception {
        JSONArray eski = b.optJSONArray("paylasim"), l = new JSONArray();
        // süresi dolanlar düşer
        for (int i = 0; eski != null && i < eski.length(); i++)
            if (eski.getJSONObject(i).getLong("bitisMs") > simdi) l.put(eski.get(i));
        b.put("paylasim", l);
        String islem = g.optString("islem");
        switch (islem) {
            case "durum":
                return tamam().put("liste", liste(l, simdi));
            case "kapat":
                b.put("paylasim", new JSONArray());
                return tamam();
            case "ac": {
                if (b.optLong("proBitisMs") <= simdi) return new JSONObject().put("ok", false).put("neden", "pro-yok");
                if (l.length() >= EN_COK_PAYLASIM) return new JSONObject().put("ok", false).put("neden", "cok");
                JSONObject is = g.optJSONObject("is");
                String sure = is == null ? "varis" : is.optString("sure", "varis");
                long bitis;
                if (sure.equals("varis")) {
                    // varışa kadar (rota yoksa 8 saat)
                    JSONObject r = b.optJSONObject("rota");
                    long v = r == null ? 0 : r.optLong("varisMs");
                    bitis = v > simdi ? v + 10 * 60_000L : simdi + 480 * 60_000L;
                } else {
                    bitis = simdi + Long.parseLong(sure) * 60_000L;
                }
                String kod;
                do kod = rastgele("abcdefghjkmnpqrstuvwxyz23456789", 8); while (paylasim(kod) != null);
                l.put(new JSONObject().put("kod", kod).put("sure", sure).put("bitisMs", bitis)
                        .put("ad", is == null ? "" : is.optString("ad")).put("izleyen", new JSONObject()));
                return tamam().put("kod", kod).put("bitisMs", bitis).put("sure", sure).put("liste", liste(l, simdi));
            }
            default:
                throw new Red(400, "bilinmeyen yolcu işlemi: " + islem);
        }
    }

    private static JSONArray liste(JSONArray l, long simdi) throws Exception {
        JSONArray c = new JSONArray();
        for (int i = 0; i < l.length(); i++) {
            JSONObject p = l.getJSONObject(i), iz = p.getJSONObject("izleyen");
            int simdiki = 0;
            // son 3 dakikada okuyan, şu an izliyor sayılır
            for (Iterator<String> k = iz.keys(); k.hasNext(); ) if (simdi - iz.getLong(k.next()) < 180_000L) simdiki++;
            c.put(new JSONObject().put("kod", p.getString("kod")).put("bitisMs", p.getLong("bitisMs"))
                    .put("sonOkuMs", p.optLong("sonOkuMs")).put("sure", p.getString("sure"))
                    .put("ad", p.optString("ad")).put("izleyenSimdi", simdiki).put("izleyenToplam", iz.length()));
        }
        return c;
    }

    /** Paylaşım sayfası (GET paylasim.example/yolcu/?k=<kod>[&i=<izleyen>]): izleyeni sayar,
     *  aracın son konumunu, şarjını ve hedefini verir. */
    private static JSONObject izle(String kod, String izleyen) throws Exception {
        long simdi = System.currentTimeMillis();
        JSONObject b = kod == null ? null : paylasim(kod);
        JSONObject p = null;
        JSONArray l = b == null ? new JSONArray() : b.getJSONArray("paylasim");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("kod").equals(kod)) p = l.getJSONObject(i);
        if (p == null || p.getLong("bitisMs") <= simdi) throw new Red(404, "paylaşım yok");
        if (izleyen == null || izleyen.isEmpty()) izleyen = rastgele("0123456789abcdef", 12);
        p.getJSONObject("izleyen").put(izleyen, simdi);
        p.put("sonOkuMs", simdi);
        JSONObject c = tamam().put("kod", kod).put("bitisMs", p.getLong("bitisMs")).put("izleyen", izleyen);
        JSONObject canli = b.optJSONObject("canli");
        if (canli != null) {
            c.put("canliMs", b.optLong("canliMs")).put("konum", canli.opt("konum"));
            JSONArray d = canli.optJSONArray("deger");
            if (d != null) c.put("soc", d.opt(0));
        }
        JSONObject r = b.optJSONObject("rota");
        if (r != null) c.put("hedef", r.optString("hedef")).put("varisMs", r.optLong("varisMs"));
        return c;
    }

    // ---- telefonun istekleri: POST /telefon?is=<iş> ----

    private static JSONObject telefon(String is, JSONObject g) throws Exception {
        if ("esle".equals(is)) {
            JSONObject b = kodlu(g.optString("kod"));
            if (b == null || b.optLong("kodBitisMs") < System.currentTimeMillis()) throw new Red(404, "kod yok");
            b.put("kodBagli", true);
            return tamam().put("cihaz", b.getString("cihaz"));
        }
        JSONObject b = durum.getJSONObject("birim").optJSONObject(g.optString("cihaz"));
        if (b == null || (b.optString("jeton").isEmpty() && !b.optBoolean("kodBagli")))
            throw new Red(404, "unite-yok");
        switch (String.valueOf(is)) {
            case "rota": {
                JSONObject r = new JSONObject().put("surum", yeniSurum()).put("hedef", g.optString("hedef"))
                        .put("geo", cizgi(g.getJSONArray("noktalar")))
                        .put("manevra", g.has("manevra") ? g.getJSONArray("manevra") : new JSONArray());
                for (String k : new String[]{"varisMs", "varisSoc", "molaSoc", "molaMs", "molaTur",
                        "trafik", "trafKes", "trafSurum"})
                    if (g.has(k)) r.put(k, g.get(k));
                b.put("rota", r);
                return tamam().put("surum", r.getLong("surum"));
            }
            case "tv":
                if (g.optString("link").isEmpty()) throw new Red(400, "link yok");
                b.put("tv", new JSONObject().put("surum", yeniSurum()).put("link", g.getString("link"))
                        .put("ad", g.optString("ad")));
                return tamam().put("surum", b.getJSONObject("tv").getLong("surum"));
            case "profil":
                b.put("profil", new JSONObject().put("renk", g.optString("renk")).put("arac", g.optString("arac")));
                return tamam();
            case "yerler":
                b.put("yerler", g.getJSONArray("yerler"));
                return tamam();
            case "obd":
                b.put("obd", new JSONObject().put("aktif", g.optBoolean("aktif")).put("aliskanlik", g.optBoolean("aliskanlik")));
                return tamam();
            case "plan":
                b.put("plan", g.optJSONObject("plan")).put("komut", g.optJSONObject("komut"));
                return tamam();
            case "canli":
                return tamam().put("canli", b.has("canli") ? b.get("canli") : JSONObject.NULL)
                        .put("canliMs", b.optLong("canliMs"));
            default:
                throw new Red(400, "bilinmeyen iş: " + is);
        }
    }

    // ---- yardımcılar ----

    private static JSONObject birim(String cihaz) throws Exception {
        JSONObject hepsi = durum.getJSONObject("birim"), b = hepsi.optJSONObject(cihaz);
        if (b == null) hepsi.put(cihaz, b = new JSONObject().put("cihaz", cihaz));
        return b;
    }

    private static JSONObject kodlu(String kod) throws Exception {
        JSONObject hepsi = durum.getJSONObject("birim");
        for (Iterator<String> i = hepsi.keys(); i.hasNext(); ) {
            JSONObject b = hepsi.getJSONObject(i.next());
            if (!kod.isEmpty() && kod.equals(b.optString("kod"))) return b;
        }
        return null;
    }

    /** Bu kodlu paylaşımı tutan ünite. */
    private static JSONObject paylasim(String kod) throws Exception {
        JSONObject hepsi = durum.getJSONObject("birim");
        for (Iterator<String> i = hepsi.keys(); i.hasNext(); ) {
            JSONObject b = hepsi.getJSONObject(i.next());
            JSONArray l = b.optJSONArray("paylasim");
            for (int k = 0; l != null && k < l.length(); k++)
                if (l.getJSONObject(k).getString("kod").equals(kod)) return b;
        }
        return null;
    }

    private static long yeniSurum() throws Exception {
        long s = Math.max(durum.optLong("sonSurum") + 1, System.currentTimeMillis());
        durum.put("sonSurum", s);
        return s;
    }

    /** [[enlem, boylam], …] derece → çoklu çizgi, 1e5 hassasiyet. */
    static String cizgi(JSONArray noktalar) throws Exception {
        StringBuilder s = new StringBuilder();
        long ola = 0, olo = 0;
        for (int i = 0; i < noktalar.length(); i++) {
            JSONArray n = noktalar.getJSONArray(i);
            long la = Math.round(n.getDouble(0) * 1e5), lo = Math.round(n.getDouble(1) * 1e5);
            kodla(s, la - ola);
            kodla(s, lo - olo);
            ola = la;
            olo = lo;
        }
        return s.toString();
    }

    private static void kodla(StringBuilder s, long d) {
        long v = d < 0 ? ~(d << 1) : d << 1;
        while (v >= 0x20) {
            s.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        s.append((char) (v + 63));
    }

    private static String rastgele(String harf, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(harf.charAt(RASTGELE.nextInt(harf.length())));
        return s.toString();
    }

    private static JSONObject tamam() throws Exception { return new JSONObject().put("ok", true); }

    private static Map<String, String> sorgu(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
        }
        return m;
    }
}
