/*
 * STAND-IN (stubs/sunucu): the update server updates.example (the maker's, not to be had).
 *   GET /app/surum-<kanal>.json  — the channel's published version file <veri>/guncelleme/surum-<kanal>.json.
 *                                  It is (re)made and signed whenever surum-<kanal>.properties (vc, surum,
 *                                  apk, notlar; put there by the test or run) is newer than it: boy and
 *                                  sha256 are computed from the APK file it names, the signature with the
 *                                  private key below. Like a real server it then serves the file as it is.
 *   GET /app/<apk>               — the APK file from <veri>/guncelleme/.
 * THE PRIVATE KEY BELOW IS THE STAND-IN'S OWN (EC P-256, PKCS#8). It lives only here in stubs/; the
 * app (Imza.ACIK) holds its public half for this build. It is not the maker's key.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

public final class GuncelleSunucu implements HttpHandler {

    /** Stand-in's private signing key (PKCS#8, Base64). Stand-in only. */
    private static final String OZEL =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgDJ98ggl045a3g+nwxl1y8Hea0pMZLhqcn39egTWPMpah"
            + "RANCAARqlbmU8G3BhHlWWz0e8Ga6CJzvyg0aMHATeT10/7RoLKYtdaEMwypXm5RBi7SbJL1EI9ENzmWnBHAOG79Thj7m";

    @Override public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        String ad = yol.startsWith("/app/") ? yol.substring(5) : "";
        File f = null;
        try {
            if (ad.startsWith("surum-") && ad.endsWith(".json")) f = yayinla(ad.substring(6, ad.length() - 5));
            else if (ad.matches("[A-Za-z0-9._-]+") && !ad.startsWith(".")) f = new File(klasor(), ad);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (f == null || !f.isFile()) { Sunucu.yaz(x, 404, "text/plain", new byte[0]); return; }
        Sunucu.yaz(x, 200, ad.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive",
                Files.readAllBytes(f.toPath()));
    }

    private static File klasor() {
        return new File(Sunucu.veri(), "guncelleme");
    }

    /** The channel's published version file, signed again first if its properties are newer; null if it has none. */
    public static synchronized File yayinla(String kanal) throws Exception {
        if (!kanal.matches("[a-z0-9]+")) return null;
        File ayar = new File(klasor(), "surum-" + kanal + ".properties");
        File json = new File(klasor(), "surum-" + kanal + ".json");
        if (!ayar.isFile() || (json.isFile() && json.lastModified() >= ayar.lastModified())) return json;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(ayar), StandardCharsets.UTF_8)) { p.load(r); }
        int vc = Integer.parseInt(p.getProperty("vc").trim());
        String surum = p.getProperty("surum", ""), apk = p.getProperty("apk", ""), notlar = p.getProperty("notlar", "");
        File f = new File(klasor(), apk);
        long boy = f.length();
        String sha = sha256(f);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(OZEL))));
        s.update(mesaj(vc, surum, apk, boy, sha, notlar).getBytes(StandardCharsets.UTF_8));
        String j = new JSONObject().put("vc", vc).put("surum", surum).put("apk", apk).put("boy", boy)
                .put("sha256", sha).put("notlar", notlar)
                .put("imza", Base64.getEncoder().encodeToString(s.sign())).toString();
        Files.write(json.toPath(), j.getBytes(StandardCharsets.UTF_8));
        return json;
    }

    /** The signed text: a header line, then "name=length:value\n" for the six fields in order. */
    private static String mesaj(int vc, String surum, String apk, long boy, String sha256, String notlar) {
        StringBuilder s = new StringBuilder("bramerio-unite-guncelleme\n");
        String[][] alan = {{"vc", String.valueOf(vc)}, {"surum", surum}, {"apk", apk},
                {"boy", String.valueOf(boy)}, {"sha256", sha256}, {"notlar", notlar}};
        for (String[] a : alan) s.append(a[0]).append('=').append(a[1].length()).append(':').append(a[1]).append('\n');
        return s.toString();
    }

    private static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : d.digest()) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
