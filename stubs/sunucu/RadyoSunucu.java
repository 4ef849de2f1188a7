/*
 * STAND-IN (stubs/sunucu): the radio catalogue server, catalog.example.
 * GET /unite/radyo/katalog.json      → <veri>/radyo/katalog.json
 * GET /unite/radyo/logo/<id>.webp    → <veri>/radyo/logo/<id>.webp
 * GET /unite/radyo/yayin/<ad>        → endless stream of <veri>/radyo/yayin/<ad>, looped, paced to the
 *     station's "kb" (128 if none); "icy-name" is the name of the catalogue station that names this
 *     URL; with "Icy-MetaData: 1" an ICY StreamTitle follows every 8192 bytes: line n of
 *     <ad>.sarki on the n-th pass through the file.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

final class RadyoSunucu implements HttpHandler {
    static final int METAINT = 8192;

    @Override
    public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        File f = yol.startsWith("/unite/radyo/") ? Sunucu.dosya("radyo/" + yol.substring(13)) : null;
        if (f == null || !f.isFile() || !"GET".equals(x.getRequestMethod())) {
            Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            return;
        }
        if (yol.endsWith("katalog.json")) Sunucu.yaz(x, 200, "application/json", Files.readAllBytes(f.toPath()));
        else if (yol.startsWith("/unite/radyo/logo/")) Sunucu.yaz(x, 200, "image/webp", Files.readAllBytes(f.toPath()));
        else if (yol.startsWith("/unite/radyo/yayin/")) yayin(x, f);
        else Sunucu.yaz(x, 404, "text/plain", new byte[0]);
    }

    private static void yayin(HttpExchange x, File f) throws IOException {
        byte[] ses = Files.readAllBytes(f.toPath());
        String adres = (x instanceof HttpsExchange ? "https://" : "http://")
                + x.getRequestHeaders().getFirst("Host") + x.getRequestURI().getPath();
        JSONObject ist = istasyon(adres);
        File sarkiDosya = new File(f.getPath() + ".sarki");
        List<String> sarkilar = sarkiDosya.isFile()
                ? Files.readAllLines(sarkiDosya.toPath(), StandardCharsets.UTF_8) : List.of();
        boolean icy = "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"));
        int kb = ist == null ? 0 : ist.optInt(adres.equals(ist.optString("uh")) ? "kbh" : "kb", 0);
        if (kb <= 0) kb = 128;
        if (ses.length == 0) { Sunucu.yaz(x, 404, "text/plain", new byte[0]); return; }
        x.getResponseHeaders().set("Content-Type", tur(f.getName()));
        x.getResponseHeaders().set("icy-br", String.valueOf(kb));
        if (ist != null) x.getResponseHeaders().set("icy-name", ist.optString("ad"));
        if (icy) x.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        // Length 0 makes the JDK server send this endless body with chunked transfer encoding,
        // whereas Icecast and SHOUTcast servers send the stream unchunked and end it only by
        // closing the connection.
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        int hiz = Math.max(1000, kb * 125 / 10);   // 100 ms'de gönderilen bayt
        int i = 0, gecis = 0, metaKalan = METAINT;
        try {
            while (true) {
                for (int n = hiz; n > 0; ) {
                    int parca = Math.min(n, ses.length - i);
                    if (icy) parca = Math.min(parca, metaKalan);
                    out.write(ses, i, parca);
                    i += parca;
                    n -= parca;
                    if (i == ses.length) { i = 0; gecis++; }
                    if (icy && (metaKalan -= parca) == 0) {
                        out.write(meta(sarkilar.isEmpty() ? "" : sarkilar.get(gecis % sarkilar.size())));
                        metaKalan = METAINT;
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The catalogue station whose "u" or "uh" is this address, or null. */
    private static JSONObject istasyon(String adres) {
        try {
            File k = Sunucu.dosya("radyo/katalog.json");
            JSONArray ist = new JSONObject(new String(Files.readAllBytes(k.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("ist");
            for (int i = 0; i < ist.length(); i++) {
                JSONObject o = ist.getJSONObject(i);
                if (adres.equals(o.optString("u")) || adres.equals(o.optString("uh"))) return o;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** One ICY metadata block: a length byte (×16) and StreamTitle='…'; padded with zeros. */
    static byte[] meta(String baslik) {
        byte[] m = ("StreamTitle='" + baslik.replace("'", "’") + "';").getBytes(StandardCharsets.UTF_8);
        int blok = Math.min(255, (m.length + 15) / 16);
        byte[] b = new byte[1 + blok * 16];
        b[0] = (byte) blok;
        System.arraycopy(m, 0, b, 1, Math.min(m.length, blok * 16));
        return b;
    }

    private static String tur(String ad) {
        String a = ad.toLowerCase();
        return a.endsWith(".mp3") ? "audio/mpeg" : a.endsWith(".aac") ? "audio/aac"
                : a.endsWith(".ogg") ? "audio/ogg" : a.endsWith(".m4a") ? "audio/mp4"
                : a.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }
}
