/*
 * STAND-IN (stubs/sunucu): the app's servers, run inside the test/start JVM.
 * 127.0.0.1:443 (TLS, stubs/sunucu.p12) and 127.0.0.1:80; the request goes to the handler
 * registered for its Host header (or for "host/path-prefix", the longest prefix wins).
 * Handlers answer from files the test or run puts in the data folder (veri()).
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Sunucu {
    private static final Map<String, HttpHandler> ISLEYICI = new ConcurrentHashMap<>();
    private static File veri;
    private static FileLock kilit;   // JVM boyunca tutulur: aynı makinedeki öteki JVM'ler sırayla

    private Sunucu() {}

    /** Starts once per JVM: 127.0.0.1:443 (TLS) and 127.0.0.1:80, dispatching by Host header; returns the data folder. */
    public static synchronized File baslat(File veriKlasoru) {
        if (veri != null) return veri;
        // Robolectric'in başka bir kum havuzu (başka sınıf yükleyici) bu JVM'de sunucuyu zaten
        // açtıysa o klasör kullanılır; işleyiciler durumlarını bu yüzden dosyada tutar.
        String acik = System.getProperty("unite.sunucu.veri");
        if (acik != null) return veri = new File(acik);
        try {
            veriKlasoru.mkdirs();
            // Ana makine işleyicileri (her biri bir satır):
            ekle("catalog.example", new RadyoSunucu());
            ekle("sunucu.example", new HaritaSunucu());
            ekle("etkin.example", new EtkinSunucu());
            ekle("functions.sayac-sunucu.example", new KayitSunucu("sayac"));
            ekle("telemetry.example", new KayitSunucu("kesif"));
            ekle("connectivitycheck.gstatic.com/generate_204", new AgSunucu());
            ekle("bulut.example/unite/uygulama/", new AgSunucu());
            ekle("updates.example", new GuncelleSunucu());
            ekle("bulut.example", new BulutSunucu());
            ekle("paylasim.example", new BulutSunucu());
            ekle("devstreaming-cdn.apple.com", new OrnekSunucu());

            java.nio.channels.FileChannel kanal = new RandomAccessFile("/tmp/unite-sunucu.kilit", "rw").getChannel();
            kilit = kanal.tryLock();
            if (kilit == null) {
                System.err.println("sunucu: kapılar bu makinedeki başka bir JVM'de, o bitene dek bekleniyor");
                kilit = kanal.lock();
            }
            // Kilidi tutmayan biri kapıları bırakana dek (en çok 2 dk) yeniden denenir.
            HttpServer[] h = new HttpServer[3];
            DatagramSocket dns = null;
            for (int deneme = 1; dns == null; deneme++) {
                try {
                    h[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                    h[1] = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                    h[2] = HttpServer.create(new InetSocketAddress("127.0.0.1", XtreamSunucu.PORT), 50);
                    dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
                } catch (BindException e) {
                    for (HttpServer s : h) if (s != null) s.stop(0);
                    Arrays.fill(h, null);
                    if (deneme == 120 || !String.valueOf(e.getMessage()).contains("in use")) throw e;
                    Thread.sleep(1000);
                }
            }
            ((HttpsServer) h[1]).setHttpsConfigurator(new HttpsConfigurator(tlsBaglami()));
            h[0].createContext("/", Sunucu::dagit);
            h[1].createContext("/", Sunucu::dagit);
            XtreamSunucu.baslat(h[2]);
            for (HttpServer s : h) {
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "sunucu");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            DnsSunucu.baslat(dns);
            veri = veriKlasoru;
            System.setProperty("unite.sunucu.veri", veri.getPath());
            return veri;
        } catch (Exception e) {
            try { if (kilit != null) kilit.channel().close(); } catch (IOException ignored) {}
            kilit = null;
            throw new IllegalStateException("sunucu başlamadı: " + e, e);
        }
    }

    /** Registers a handler for a host ("bulut.example") or a host and path prefix ("bulut.example/unite/x"). */
    public static synchronized void ekle(String host, HttpHandler isleyici) {
        ISLEYICI.put(host.toLowerCase(), isleyici);
    }

    /** The data folder the test or run fills. */
    public static File veri() {
        return veri;
    }

    private static SSLContext tlsBaglami() throws Exception {
        String yol = System.getProperty("javax.net.ssl.trustStore", "stubs/sunucu.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(yol)) {
            ks.load(in, "sunucu".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "sunucu".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    private static void dagit(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
            String yol = host + x.getRequestURI().getPath();
            HttpHandler h = null;
            int en = -1;
            for (Map.Entry<String, HttpHandler> e : ISLEYICI.entrySet()) {
                String k = e.getKey();
                boolean uyar = k.indexOf('/') < 0 ? k.equals(host) : yol.startsWith(k);
                if (uyar && k.length() > en) { h = e.getValue(); en = k.length(); }
            }
            if (h == null) yaz(x, 404, "text/plain", ("bilinmeyen: " + yol).getBytes("UTF-8"));
            else h.handle(x);
        } catch (Exception e) {
            try { yaz(x, 500, "text/plain", String.valueOf(e).getBytes("UTF-8")); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    /** A file under the data folder (null if the name would leave it). */
    public static File dosya(String yol) {
        if (yol.contains("..")) return null;
        return new File(veri, yol);
    }

    /** Reads a whole stream. */
    public static byte[] oku(InputStream in) throws IOException {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    /** Sends bytes, honouring "Range: bytes=a-[b]" with 206 (416 when it starts past the end). */
    public static void parcali(HttpExchange x, byte[] govde, String tur) throws IOException {
        String r = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        java.util.regex.Matcher m = r == null ? null
                : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.trim());
        if (m == null || !m.matches()) { yaz(x, 200, tur, govde); return; }
        long a = Long.parseLong(m.group(1));
        long b = m.group(2).isEmpty() ? govde.length - 1 : Math.min(Long.parseLong(m.group(2)), govde.length - 1);
        if (a >= govde.length || a > b) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + govde.length);
            yaz(x, 416, tur, new byte[0]);
            return;
        }
        x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + govde.length);
        yaz(x, 206, tur, java.util.Arrays.copyOfRange(govde, (int) a, (int) b + 1));
    }

    /** Sends a whole answer. */
    public static void yaz(HttpExchange x, int kod, String tur, byte[] govde) throws IOException {
        if (tur != null) x.getResponseHeaders().set("Content-Type", tur);
        x.sendResponseHeaders(kod, govde.length == 0 ? -1 : govde.length);
        if (govde.length > 0) x.getResponseBody().write(govde);
    }
}
