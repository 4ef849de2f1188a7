/*
 * STAND-IN (stubs/ag): the unit's network, a device. The unit's network stack is the host: this
 * Robolectric shadow of android.net.Network resolves and connects through the JVM, so the hosts
 * setting (-Djdk.net.hosts.file) applies as everywhere else. AgTeshis calls getAllByName and
 * openConnection (Robolectric's need Android's own resolver) and bindSocket, which stays Robolectric's
 * (the JVM has one network; the binding is only recorded). arabaAgi() makes the default network the
 * car's: validated, Ethernet, interface tbox0. Test and start class path only; robolectric.properties
 * turns the shadow on for both.
 */
package ag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import static org.robolectric.Shadows.shadowOf;

@Implements(Network.class)
public class UniteAgi extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String ad) throws IOException { return InetAddress.getAllByName(ad); }

    @Implementation
    protected URLConnection openConnection(URL u) throws IOException { return u.openConnection(); }

    @Implementation
    protected URLConnection openConnection(URL u, Proxy vekil) throws IOException { return u.openConnection(vekil); }

    /** Varsayılan ağ aracın ağı: doğrulanmış internet, Ethernet, arayüz tbox0. */
    public static void arabaAgi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(n, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("tbox0");
        shadowOf(cm).setLinkProperties(n, lp);
    }
}
