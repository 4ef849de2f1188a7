/*
 * Runs a throttled network diagnosis on a background thread and writes the results to Kutuk. belki
 * decides whether a round may start; tur logs every network's transports, capabilities, addresses,
 * DNS servers, routes and proxy, then runs name-resolution, TCP, raw DNS and HTTPS probes on each
 * non-Wi-Fi network and once more over the default route. Each probe goes through dene, so a
 * failure becomes text with its elapsed time and the round continues. The static fields sonEl,
 * ipYazildi and calisiyor are shared across calls, limiting how often rounds run and making the ip
 * command dump run only once per process.
 */
package com.bramerio.unite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/** Ağ teşhisi: her ağın yeteneklerini ve bağlantı bilgisini günlüğe yazar,
 *  Wi-Fi olmayan ağlarda ad çözme, TCP, DNS ve HTTPS denemeleri yapar. */
final class AgTeshis {

    /**
     * A single probe that returns a short result string or throws; dene times it and turns any
     * exception into text.
     */
    interface Is { String yap() throws Exception; }

    static final String G204 = "http://connectivitycheck.gstatic.com/generate_204";
    static final String HEDEF = "https://bulut.example/unite/uygulama/surum-deneme.json";

    /**
     * Elapsed-realtime of the last accepted start; -1 means no round has started yet.
     */
    private static long sonEl = -1;
    private static boolean ipYazildi;
    private static volatile boolean calisiyor;

    static void belki(Context ctx, boolean acil) {
        long now = SystemClock.elapsedRealtime();
        if (calisiyor) return;
        // An urgent call may start a new round 60 s after the last one, a normal call only after
        // 900 s. sonEl is set before the thread starts, so a round that fails still counts toward
        // the wait.
        if (sonEl >= 0 && now - sonEl < (acil ? 60_000 : 900_000)) return;
        sonEl = now;
        calisiyor = true;
        // Only the application context is captured, so the thread keeps no reference to the
        // caller's context.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // calisiyor is cleared in finally, so a crashed round does not block later rounds.
            try { tur(app); }
            catch (Throwable t) { Kutuk.yaz("ağ teşhis: HATA " + Arac.kok(t), true); }
            finally { calisiyor = false; }
        }, "ag-teshis").start();
    }

    private static void tur(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Kutuk.yaz("ağ teşhis: varsayılan=" + ad(cm, cm.getActiveNetwork())
                + " · süreç bağlı=" + ad(cm, cm.getBoundNetworkForProcess())
                + " · uid=" + android.os.Process.myUid(), true);
        boolean ipAtildi = false;
        // A network whose capabilities are null is not treated as Wi-Fi, so it still gets the
        // probes.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            String iface = lp != null ? lp.getInterfaceName() : "?";
            Kutuk.yaz("ağ teşhis " + iface + ": " + yetenek(c)
                    + " · " + baglanti(lp), true);
            // Denemeler yalnız Wi-Fi olmayan ağlarda yapılır.
            if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            StringBuilder dyn = new StringBuilder("ağ teşhis " + iface + " deneme:");
            dyn.append(" ad-bulut=").append(dene(() -> kisa(n.getAllByName("bulut.example"))));
            dyn.append(" · ad-google=").append(dene(() -> kisa(n.getAllByName("www.google.com"))));
            // tcp needs a dotted IPv4 literal; a value set through the unite.ag.tcp property that
            // is not one fails inside tcp and is logged as a ✗ result.
            dyn.append(" · tcp-1.1.1.1:443=").append(dene(() -> tcp(n, System.getProperty("unite.ag.tcp", "1.1.1.1"), 443)));
            dyn.append(" · dns@8.8.8.8=").append(dene(() ->
                    dns(n, InetAddress.getByName(System.getProperty("unite.ag.dns", "8.8.8.8")), "bulut.example")));
            // The network's first configured DNS server is also queried directly, so its answer
            // can be compared with the fixed-server query above.
            if (lp != null && !lp.getDnsServers().isEmpty()) {
                InetAddress ds = lp.getDnsServers().get(0);
                dyn.append(" · dns@").append(ds.getHostAddress()).append('=')
                        .append(dene(() -> dns(n, ds, "bulut.example")));
            }
            dyn.append(" · https-bulut=").append(dene(() -> https(n, HEDEF, null)));
            dyn.append(" · g204=").append(dene(() -> https(n, G204, null)));
            // Ağın HTTP vekili varsa hedef bir de vekil üzerinden denenir.
            ProxyInfo vekil = lp != null ? lp.getHttpProxy() : null;
            if (vekil != null && vekil.getHost() != null && vekil.getPort() > 0) {
                Proxy px = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(vekil.getHost(), vekil.getPort()));
                dyn.append(" · vekil-bulut=").append(dene(() -> https(n, HEDEF, px)));
            }
            Kutuk.yaz(dyn.toString(), true);
            // Set once any non-Wi-Fi network was probed; the ip command dump below depends on it.
            ipAtildi = true;
        }
        // varsayılan yolla da dene
        Kutuk.yaz("ağ teşhis varsayılan yol: https-bulut="
                + dene(() -> https(null, HEDEF, null)), true);
        // ipYazildi is static and never reset, so the routing-table dump appears at most once per
        // process, and only after a round that probed something.
        if (ipAtildi && !ipYazildi) {
            ipYazildi = true;
            Kutuk.yaz("ağ teşhis ip rule: " + komut("ip", "rule", "show"), true);
            Kutuk.yaz("ağ teşhis ip route tbox0: " + komut("ip", "route", "show", "table", "all", "dev", "tbox0"), true);
            Kutuk.yaz("ağ teşhis ip addr tbox0: " + komut("ip", "addr", "show", "dev", "tbox0"), true);
        }
    }

    private static String dene(Is p) {
        long t0 = SystemClock.elapsedRealtime();
        try {
            // Example: a probe that returns "açıldı" after 120 ms yields "açıldı(120ms)"; a
            // timeout yields "✗" plus Arac.kok's text and the elapsed time.
            return p.yap() + "(" + (SystemClock.elapsedRealtime() - t0) + "ms)";
        } catch (Throwable t) {
            return "✗" + Arac.kok(t) + "(" + (SystemClock.elapsedRealtime() - t0) + "ms)";
        }
    }

    private static String ad(ConnectivityManager cm, Network n) {
        if (n == null) return "yok";
        LinkProperties lp = cm.getLinkProperties(n);
        return lp != null ? lp.getInterfaceName() : "?";
    }

    private static String yetenek(NetworkCapabilities c) {
        if (c == null) return "yetenek ?";
        StringBuilder b = new StringBuilder();
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) b.append("wifi ");
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) b.append("hücresel ");
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) b.append("ethernet ");
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) b.append("vpn ");
        b.append(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? "+INTERNET " : "-INTERNET ");
        b.append(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "+DOĞRULANDI " : "-DOĞRULANDI ");
        b.append(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) ? "+KISITSIZ " : "-KISITSIZ ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) b.append("+GİRİŞ-SAYFASI ");
        // Marked as metered when NOT_METERED is absent, since the platform flags unmetered
        // networks rather than metered ones.
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) b.append("+ÜCRETLİ ");
        return b.toString().trim();
    }

    private static String baglanti(LinkProperties lp) {
        if (lp == null) return "bağlantı bilgisi yok";
        StringBuilder b = new StringBuilder("adres");
        for (LinkAddress a : lp.getLinkAddresses()) b.append(' ').append(a);
        b.append(" · dns");
        if (lp.getDnsServers().isEmpty()) b.append(" YOK");
        for (InetAddress d : lp.getDnsServers()) b.append(' ').append(d.getHostAddress());
        b.append(" · yol");
        for (RouteInfo r : lp.getRoutes()) {
            b.append(' ').append(r.isDefaultRoute() ? "VARSAYILAN→" : "")
                    .append(r.getDestination())
                    .append(r.getGateway() != null ? "@" + r.getGateway().getHostAddress() : "");
        }
        ProxyInfo vekil = lp.getHttpProxy();
        String vekilBilgisi = "vekil ";
        // A non-empty PAC URL is shown in place of the host and port; Uri.EMPTY counts as no PAC.
        if (vekil == null) vekilBilgisi += "yok";
        else if (vekil.getPacFileUrl() != null && !Uri.EMPTY.equals(vekil.getPacFileUrl()))
            vekilBilgisi += "PAC " + vekil.getPacFileUrl();
        else vekilBilgisi += vekil.getHost() + ":" + vekil.getPort();
        b.append(" · ").append(vekilBilgisi);
        b.append(" · özel-dns ").append(lp.isPrivateDnsActive()
                ? (lp.getPrivateDnsServerName() != null ? lp.getPrivateDnsServerName() : "otomatik") : "kapalı");
        return b.toString();
    }

    private static String kisa(InetAddress[] a) {
        // At most the first two addresses are shown; an empty array gives "[]".
        String[] p = new String[Math.min(a.length, 2)];
        for (int i = 0; i < p.length; i++) p[i] = a[i].getHostAddress();
        return Arrays.toString(p);
    }

    private static String tcp(Network n, String ip, int port) throws Exception {
        // The address is parsed by hand and built with getByAddress, so no DNS lookup takes place
        // before connecting. A string without four dot-separated numbers throws here.
        InetAddress adr = InetAddress.getByAddress(new byte[]{
                (byte) Integer.parseInt(ip.split("\\.")[0]), (byte) Integer.parseInt(ip.split("\\.")[1]),
                (byte) Integer.parseInt(ip.split("\\.")[2]), (byte) Integer.parseInt(ip.split("\\.")[3])});
        // The socket comes from the network's own factory, so the connection goes out over that
        // network rather than the default route.
        try (Socket s = n.getSocketFactory().createSocket()) {
            s.connect(new InetSocketAddress(adr, port), 5000);
        }
        return "açıldı";
    }

    /**
     * Builds a UDP DNS query for an A record. The 12-byte header carries a fixed id, a flags word
     * with only the recursion-desired bit set, one question and no other records. Example:
     * "bulut.example" is written as 5 "bulut" 7 "example" 0. Each label length is written as a
     * single byte.
     */
    static byte[] sorgu(String alan) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('N'); b.write('B'); // id
        b.write(1); b.write(0);     // standart sorgu
        b.write(0); b.write(1);     // tek soru
        for (int i = 0; i < 6; i++) b.write(0); // yanıt/yetki/ek bölüm yok
        for (String p : alan.split("\\.")) {
            b.write(p.length());
            byte[] baytlar = p.getBytes();
            b.write(baytlar, 0, baytlar.length);
        }
        b.write(0);                 // son etiket
        b.write(0); b.write(1);     // A
        b.write(0); b.write(1);     // IN
        return b.toByteArray();
    }

    static String cevap(byte[] d, int n) {
        if (n < 12) return "kısa cevap " + n;
        // yanitKodu is RCODE, the low 4 bits of byte 3. cevap is the answer count from bytes 6 and 7.
        // Answers start after the 12-byte header.
        int yanitKodu = d[3] & 0x0F, cevap = ((d[6] & 0xFF) << 8) | (d[7] & 0xFF), o = 12;
        // Skips the question name label by label; it assumes the question name is not compressed.
        for (; o < n && d[o] != 0; o += (d[o] & 0xFF) + 1) { /* soru adı */ }
        // o stands on the name's zero byte; 1 for that byte plus 2 for type and 2 for class gives
        // 5.
        o += 5; // sıfır uzunluklu ad + tip + sınıf
        // o + 12 <= n leaves room for a 2-byte compressed name and the 10 fixed bytes, so the
        // reads of type and length below stay inside the reply.
        for (int i = 0; i < cevap && o + 12 <= n; i++) {
            // A first byte with both top bits set is a 2-byte pointer to an earlier name.
            if ((d[o] & 0xC0) == 0xC0) o += 2;
            else { for (; o < n && d[o] != 0; o += (d[o] & 0xFF) + 1) { /* ad */ } o++; }
            int tip = ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
            // The 10 fixed bytes are type(2), class(2), TTL(4) and data length(2), so the length
            // sits at offset 8.
            int rdn = ((d[o + 8] & 0xFF) << 8) | (d[o + 9] & 0xFF);
            o += 10;
            // Returns the first record of type A with 4 data bytes as dotted text; other records
            // are skipped by their data length.
            if (tip == 1 && rdn == 4 && o + 4 <= n) {
                return (d[o] & 0xFF) + "." + (d[o + 1] & 0xFF) + "." + (d[o + 2] & 0xFF) + "." + (d[o + 3] & 0xFF);
            }
            o += rdn;
        }
        return "A yok (rcode " + yanitKodu + ", " + cevap + " cevap)";
    }

    static String dns(Network n, InetAddress sunucu, String alan) throws Exception {
        byte[] sor = sorgu(alan);
        try (DatagramSocket s = new DatagramSocket()) {
            // With a network the socket is bound to it; with null it follows the default route.
            if (n != null) n.bindSocket(s);
            s.setSoTimeout(4000);
            s.send(new DatagramPacket(sor, sor.length, sunucu, 53));
            // 512 bytes is the classic UDP DNS reply size; a longer reply is cut off at this
            // length.
            byte[] cevap = new byte[512];
            DatagramPacket p = new DatagramPacket(cevap, cevap.length);
            // Blocks at most 4 s; a timeout throws and dene reports it as a failure.
            s.receive(p);
            return cevap(cevap, p.getLength());
        }
    }

    private static String https(Network n, String url, Proxy vekil) throws Exception {
        URL u = new URL(url);
        // A null network uses the default route; a non-null proxy is passed to whichever path is
        // taken.
        HttpURLConnection c = (HttpURLConnection) (n == null
                ? (vekil == null ? u.openConnection() : u.openConnection(vekil))
                : (vekil == null ? n.openConnection(u) : n.openConnection(u, vekil)));
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        // Redirects are not followed, so a 3xx status is reported as it is rather than the final
        // page's status.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        int code;
        long okunan = 0;
        try {
            code = c.getResponseCode();
            // Error statuses have their body in the error stream, which may be null; then the size
            // stays 0.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) try (in) {
                byte[] tampon = new byte[1024];
                // Counting stops once 4096 bytes have been reached, so the reported size is only a
                // rough measure of bodies larger than that.
                for (int n2; (n2 = in.read(tampon)) > 0 && okunan < 4096; ) okunan += n2;
            }
        } finally { c.disconnect(); }
        return "HTTP " + code + " " + okunan + "B";
    }

    private static String komut(String... komut) {
        try {
            // stderr is merged into stdout, so an error message from ip appears in the log text.
            Process p = new ProcessBuilder(komut).redirectErrorStream(true).start();
            StringBuilder b = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // Lines are joined with " | " and collection stops once the text reaches 900
                // characters, keeping the log line short.
                for (String s; (s = r.readLine()) != null && b.length() < 900; ) b.append(s.trim()).append(" | ");
            }
            p.waitFor();
            return b.length() == 0 ? "(boş)" : b.toString();
        } catch (Throwable t) { return "✗" + Arac.kok(t); }
    }

    private AgTeshis() {}
}
