/*
 * STAND-IN (stubs/sunucu): a DNS server on UDP 127.0.0.1:53, where the run points the DNS probe of
 * AgTeshis (-Dunite.ag.dns=127.0.0.1). It answers A questions from the JVM's hosts file
 * (-Djdk.net.hosts.file); any other name gets NXDOMAIN. It asks no other server.
 */
package sunucu;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class DnsSunucu {
    private DnsSunucu() {}

    static void baslat(DatagramSocket s) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[512];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    s.receive(p);
                    byte[] c = cevap(b, p.getLength());
                    if (c != null) s.send(new DatagramPacket(c, c.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        }, "dns");
        t.setDaemon(true);
        t.start();
    }

    static byte[] cevap(byte[] d, int n) {
        if (n < 17) return null;
        int o = 12;
        StringBuilder ad = new StringBuilder();
        while (o < n && d[o] != 0) {
            int l = d[o] & 0xFF;
            if (o + 1 + l > n) return null;
            if (ad.length() > 0) ad.append('.');
            ad.append(new String(d, o + 1, l, java.nio.charset.StandardCharsets.US_ASCII));
            o += l + 1;
        }
        int tip = ((d[o + 1] & 0xFF) << 8) | (d[o + 2] & 0xFF);
        int soruSon = o + 5;
        if (soruSon > n) return null;
        List<byte[]> adresler = new ArrayList<>();
        if (tip == 1 && System.getProperty("jdk.net.hosts.file") != null) {
            try {
                for (InetAddress a : InetAddress.getAllByName(ad.toString()))
                    if (a instanceof Inet4Address) adresler.add(a.getAddress());
            } catch (Exception ignored) {
            }
        }
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(d, 0, 2);                                   // id
        c.write(0x81 | (d[2] & 0x01));                      // yanıt, RD aynen
        // Any empty answer gets rcode 3 (NXDOMAIN) here, even for a name the hosts file knows that
        // was asked for as a non-A type or has only IPv6 addresses. A DNS server answers NOERROR
        // with no records for a name that exists but has no record of that type. Each answer also
        // carries a fixed 60-second TTL.
        c.write(adresler.isEmpty() ? 0x83 : 0x80);          // RA, NXDOMAIN ya da tamam
        c.write(new byte[]{0, 1, 0, (byte) adresler.size(), 0, 0, 0, 0}, 0, 8);
        c.write(d, 12, soruSon - 12);                       // soru aynen
        for (byte[] a : adresler) {
            c.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            c.write(a, 0, 4);
        }
        return c.toByteArray();
    }
}
