/*
 * STAND-IN (stubs/ag): the unit's network, a device. The unit's network stack is the host: this
 * Robolectric shadow of android.net.Network resolves and connects through the JVM, so the hosts
 * setting (-Djdk.net.hosts.file) applies as everywhere else. AgTeshis calls getAllByName and
 * openConnection (Robolectric's need Android's own resolver) and bindSocket, which stays Robolectric's
 * (the JVM has one network; the binding is only recorded). arabaAgi() makes the default network the
 * car's: validated, Ethernet, interface tbox0. ag() changes it as the start's `ag` command does: validated,
 * connected without internet (not validated) or gone; while it is not validated nothing answers the app: the JVM's
 * proxy selector gives every HTTP(S) request a proxy whose name does not resolve, and getAllByName/openConnection
 * here fail the same way. Test and start class path only; robolectric.properties turns the shadow on for both.
 */
package ag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import static org.robolectric.Shadows.shadowOf;

@Implements(Network.class)
public class UniteAgi extends ShadowNetwork {

    private static volatile boolean yolYok;   // ag internetsiz|yok: istekler yol bulamaz
    private static final ProxySelector VARSAYILAN = ProxySelector.getDefault();
    private static final ProxySelector YOL_YOK = new ProxySelector() {
        @Override public List<Proxy> select(URI u) {
            return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("yol-yok", 80)));
        }
        @Override public void connectFailed(URI u, SocketAddress a, IOException e) { }
    };
    private static Network araba;
    private static NetworkInfo arabaBilgi;

    @Implementation
    protected InetAddress[] getAllByName(String ad) throws IOException { yol(ad); return InetAddress.getAllByName(ad); }

    @Implementation
    protected URLConnection openConnection(URL u) throws IOException { yol(u.getHost()); return u.openConnection(); }

    @Implementation
    protected URLConnection openConnection(URL u, Proxy vekil) throws IOException { yol(u.getHost()); return u.openConnection(vekil); }

    private static void yol(String ad) throws UnknownHostException { if (yolYok) throw new UnknownHostException(ad); }

    /** Aracın ağı: "tamam" doğrulanmış, "internetsiz" bağlı ama doğrulanmamış, "yok" ağ gitmiş. */
    public static void ag(Context c, String durum) {
        if (!List.of("tamam", "internetsiz", "yok").contains(durum)) throw new IllegalArgumentException("ag tamam|internetsiz|yok");
        ShadowConnectivityManager s = shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (durum.equals("yok")) { s.removeNetwork(araba); s.setActiveNetworkInfo(null); }
        else { s.addNetwork(araba, arabaBilgi); s.setActiveNetworkInfo(arabaBilgi); yetenek(s, durum.equals("tamam")); }
        yolYok = !durum.equals("tamam");
        ProxySelector.setDefault(yolYok ? YOL_YOK : VARSAYILAN);
    }

    private static void yetenek(ShadowConnectivityManager s, boolean dogrulanmis) {
        NetworkCapabilities.Builder b = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (dogrulanmis) b.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        s.setNetworkCapabilities(araba, b.build());
    }

    /** Varsayılan ağ aracın ağı: doğrulanmış internet, Ethernet, arayüz tbox0. */
    public static void arabaAgi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        araba = cm.getActiveNetwork();
        arabaBilgi = cm.getActiveNetworkInfo();
        yetenek(shadowOf(cm), true);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("tbox0");
        shadowOf(cm).setLinkProperties(araba, lp);
    }
}
