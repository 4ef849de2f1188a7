/*
 * STAND-IN (stubs/sunucu): the map server, sunucu.example/unite/harita4/.
 * The run puts EVBH map parts as <veri>/harita4/<ad>.bin. surum.json is worked out from them:
 * "tarih" is the newest part's header date, and each part is listed with its size and SHA-256,
 * its gzip file "<ad>.bin.gz" and that file's size. GET <ad>.bin.gz gzips the part (same bytes
 * every time, so a Range resume fits) and honours Range with 206.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

final class HaritaSunucu implements HttpHandler {
    private static final String KOK = "/unite/harita4/";

    @Override
    public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        File klasor = Sunucu.dosya("harita4");
        if (!"GET".equals(x.getRequestMethod()) || !yol.startsWith(KOK)) {
            Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            return;
        }
        String ad = yol.substring(KOK.length());
        try {
            if (ad.equals("surum.json")) {
                Sunucu.yaz(x, 200, "application/json", defter(klasor).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File bin = ad.endsWith(".bin.gz") && !ad.contains("/") ? new File(klasor, ad.substring(0, ad.length() - 3)) : null;
            if (bin == null || !bin.isFile()) {
                Sunucu.yaz(x, 404, "text/plain", new byte[0]);
                return;
            }
            Sunucu.parcali(x, gz(Files.readAllBytes(bin.toPath())), "application/gzip");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The manifest of the parts in the folder. */
    static JSONObject defter(File klasor) throws Exception {
        File[] binler = klasor.listFiles((d, n) -> n.endsWith(".bin"));
        if (binler == null) binler = new File[0];
        Arrays.sort(binler);
        JSONArray dosyalar = new JSONArray();
        int tarih = 0;
        for (File f : binler) {
            byte[] b = Files.readAllBytes(f.toPath());
            // Başlık: "EVBH", sürüm, 4 int, 2 short, tarih (25. bayttan int)
            if (b.length < 33 || b[0] != 'E' || b[1] != 'V' || b[2] != 'B' || b[3] != 'H') continue;
            tarih = Math.max(tarih, ByteBuffer.wrap(b, 25, 4).getInt());
            String ad = f.getName().substring(0, f.getName().length() - 4);
            dosyalar.put(new JSONObject().put("ad", ad).put("gz", ad + ".bin.gz").put("boy", b.length)
                    .put("sha256", sha256(b)).put("gzBoy", gz(b).length));
        }
        return new JSONObject().put("tarih", tarih).put("dosyalar", dosyalar);
    }

    static byte[] gz(byte[] b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bo)) { g.write(b); }
        return bo.toByteArray();
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte c : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", c));
        return s.toString();
    }
}
