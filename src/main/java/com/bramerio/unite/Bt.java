/*
 * Keeps a live set of connected phone-class Bluetooth devices, keyed by a 12-hex-character id
 * hashed from each device address, for the panel to show. baslat registers one broadcast receiver
 * for connect, disconnect, name-change and adapter-state events, then calls tara, which finds
 * devices already connected through bonded devices and the HFP/A2DP profile proxies. Every path
 * feeds baglandi, koptu or adGuncelle, which change BAGLI under a lock on the map itself. sayi and
 * json read that same map, and sonOlay holds the last connect or disconnect text.
 */
package com.bramerio.unite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bağlı Bluetooth cihazlarını izler. Cihazlar adresleriyle değil, adresin
 * SHA-256 özetinden türetilen kısa bir kimlikle tutulur; yalnızca telefon
 * sınıfındaki (ya da sınıfı bilinmeyen) cihazlar sayılır.
 */
final class Bt {

    /** Sayılan cihazlar: kimlik → cihaz adı. */
    private static final Map<String, String> BAGLI = new LinkedHashMap<>();

    /**
     * Set before the receiver is registered, so a registration that throws is not retried by a
     * later baslat call.
     */
    private static volatile boolean kuruldu = false;

    /** Eşli cihaz bulunamadığında yapılan yeniden tarama sayısı (en çok 4). */
    private static volatile int tekrar = 0;

    /** Panelde gösterilecek son olay metni. */
    static volatile String sonOlay = "";

    static void baslat(final Context c) {
        if (kuruldu) return;
        kuruldu = true;
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            f.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registering on the application context keeps the receiver tied to the app, not to
            // the passed context.
            c.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    try {
                        String a = i.getAction();
                        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(a)) {
                            // Adaptör açılınca bağlı cihazları yeniden tara.
                            if (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                                Kutuk.yaz("bt: adaptör açıldı · yeniden tarama", true);
                                tara(ctx);
                            }
                            // Adapter-state broadcasts carry no EXTRA_DEVICE, so they stop here
                            // and never reach the device handling below.
                            return;
                        }
                        BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (d == null) return;
                        // Of the filtered actions, only ACL_CONNECTED falls through to baglandi,
                        // tagged "acl", which baglandi always logs even for a known device.
                        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(a)) koptu(d, "acl");
                        else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(a)) adGuncelle(d);
                        else baglandi(d, "acl");
                    } catch (Throwable t) {
                        Kutuk.yaz("bt: olay okunamadı " + Arac.kok(t), true);
                    }
                }
            }, f);
            Kutuk.yaz("bt: dinleniyor (ACL)", true);
        } catch (Throwable t) {
            Kutuk.yaz("bt: dinlenemedi " + Arac.kok(t), true);
        }
        // Runs even when registration failed, so devices already connected are still counted.
        tara(c);
    }

    /** Zaten bağlı olan cihazları bulur; yeniden çalıştırmak güvenlidir. */
    static void tara(final Context c) {
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) { Kutuk.yaz("bt: adaptör yok", true); return; }
            int esli = 0;
            // Cleared after the first reflection failure, so the error is logged once and the
            // remaining devices are only counted.
            boolean gizli = true;
            for (BluetoothDevice d : a.getBondedDevices()) {
                esli++;
                if (!gizli) continue;   // okunamadıysa kalanlar yalnız sayılır
                // isConnected gizli API; yansımayla çağrılır.
                try {
                    Object s = BluetoothDevice.class.getMethod("isConnected").invoke(d);
                    if (Boolean.TRUE.equals(s)) { baglandi(d, "açılış"); }
                } catch (Throwable gizliYok) {
                    Kutuk.yaz("bt: isConnected okunamadı " + Arac.kok(gizliYok), true);
                    gizli = false;   // hata bir kez yazılır
                }
            }
            // The count here reflects only the isConnected results; the profile-proxy callbacks
            // below arrive later and may add more.
            Kutuk.yaz("bt: eşli cihaz " + esli + " · açılışta bağlı " + sayi()
                    + (tekrar>0 ? " · yeniden deneme "+tekrar : ""), true);
            // Eşli cihaz görünmezse 30 sn sonra yeniden dene.
            // At most 4 delayed rescans, 30 s apart, while no bonded devices are visible. The
            // counter resets only once a scan finds some.
            if (esli == 0 && tekrar < 4) {
                // Worked example with no bonded devices: tekrar goes 0→1→2→3→4 across scans at 0,
                // 30, 60, 90 and 120 s, and the fifth scan schedules nothing. An adapter-on rescan
                // shares the same counter.
                tekrar++;
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() { @Override public void run() { tara(c); } }, 30000L);
            } else if (esli > 0) tekrar = 0;

            // 16: HFP (el serbest istemci), 11: A2DP (alıcı) profilleri.
            for (final int profil : new int[]{16, 11}) {
                try {
                    a.getProfileProxy(c.getApplicationContext(), new BluetoothProfile.ServiceListener() {
                        @Override public void onServiceConnected(int p, BluetoothProfile svc) {
                            try {
                                List<BluetoothDevice> liste = svc.getConnectedDevices();
                                StringBuilder sb = new StringBuilder();
                                for (BluetoothDevice d : liste) {
                                    // Profile 16 tags the device "hfp" and 11 tags it "a2dp"; a
                                    // device seen through both reaches baglandi twice but is
                                    // logged only once, when it is new.
                                    baglandi(d, p == 16 ? "hfp" : "a2dp");
                                    sb.append(ad(d)).append(' ');
                                }
                                Kutuk.yaz("bt: profil "+(p==16?"HFP":"A2DP")
                                        +" bağlı "+liste.size()+(liste.isEmpty()?"":" · "+sb.toString().trim()), true);
                            } catch (Throwable t) {
                                Kutuk.yaz("bt: profil "+p+" okunamadı "+Arac.kok(t), true);
                            }
                            // Closed inside the callback after the list is read; the next tara
                            // requests a fresh proxy.
                            a.closeProfileProxy(p, svc);   // liste okundu; vekil her taramada yeniden alınır
                        }
                        @Override public void onServiceDisconnected(int p) { }
                    }, profil);
                } catch (Throwable t) {
                    Kutuk.yaz("bt: profil "+profil+" yok "+Arac.kok(t), true);
                }
            }
        } catch (Throwable t) {
            Kutuk.yaz("bt: açılış taraması olmadı " + Arac.kok(t), true);
        }
    }

    /** Kayıtlı bir cihazın adı değiştiyse kaydı günceller. */
    static void adGuncelle(BluetoothDevice d) {
        String id = ozet(d), ad = ad(d);
        synchronized (BAGLI) {
            // Only ids already in BAGLI are updated, so a name change never adds a device that was
            // not counted.
            if (!BAGLI.containsKey(id) || ad.equals(BAGLI.get(id))) return;
            BAGLI.put(id, ad);
        }
        Kutuk.yaz("bt: ad güncellendi · " + ad + " · " + id, true);
    }

    private static String ad(BluetoothDevice d) {
        try {
            String ad = d.getName();
            // A null or whitespace-only name becomes "(adsız)", and names are trimmed, so baglandi
            // compares stable strings.
            return (ad == null || ad.trim().isEmpty()) ? "(adsız)" : ad.trim();
        } catch (Throwable t) { return "(ad okunamadı)"; }
    }

    /** Cihaz adresinin SHA-256 özetinin ilk 6 baytı (onaltılık). */
    private static String ozet(BluetoothDevice d) {
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            // The fixed prefix is hashed together with the address; the device address itself is
            // never stored.
            byte[] h = m.digest(("evb-bt|" + d.getAddress()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x on a byte prints negative values as two unsigned hex digits, so the id is
            // always 12 characters, e.g. bytes 0x0a,0xff,… give "0aff…".
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Throwable t) { return "000000000000"; }
    }

    /**
     * Cihaz telefon sınıfında mı? Sınıf okunamazsa ya da bilinmiyorsa telefon
     * sayılır; yalnızca başka sınıf bildiren cihazlar dışarıda kalır.
     */
    private static boolean telefonMu(BluetoothDevice d) {
        try {
            BluetoothClass sinif = d.getBluetoothClass();
            // A null class counts as a phone; only a reported major class other than PHONE
            // excludes the device.
            if (sinif != null && sinif.getMajorDeviceClass()
                    != BluetoothClass.Device.Major.PHONE)
                return false;
        } catch (Throwable yok) { }
        return true;
    }

    static void baglandi(BluetoothDevice d, String kanal) {
        String id = ozet(d);
        String yeniAd = ad(d);
        boolean telefon = telefonMu(d);
        boolean yeni;
        synchronized (BAGLI) {
            // Removing rather than skipping drops a device that was counted earlier but now
            // reports a non-phone class.
            if (!telefon) {
                // Telefon olmayan cihaz sayılmaz.
                BAGLI.remove(id);
                yeni = false;
            } else {
                // True when the id is absent or its name changed: "Telefon" stored and "Telefon 2"
                // arriving gives true; the same name gives false.
                yeni = !yeniAd.equals(BAGLI.get(id));
                BAGLI.put(id, yeniAd);
            }
        }
        // Aynı cihaz birden çok kanaldan gelebilir; ACL dışında yalnız yeni kayıtlar loglanır.
        if (!yeni && !"acl".equals(kanal)) return;
        sonOlay = "bağlandı " + yeniAd;
        Kutuk.yaz("bt: bağlandı · " + yeniAd + " · " + id + " · " + kanal
                + (telefon ? "" : " · telefon değil, sayılmaz"), true);
    }

    static void koptu(BluetoothDevice d, String ignore) {
        String id = ozet(d), ad = ad(d);
        // Removes the id whether or not it was counted, and the disconnect is still logged and
        // shown.
        synchronized (BAGLI) { BAGLI.remove(id); }
        sonOlay = "koptu " + ad;
        Kutuk.yaz("bt: koptu · " + ad + " · " + id, true);
    }

    static int sayi() { synchronized (BAGLI) { return BAGLI.size(); } }

    /** En çok 4 cihaz: kimlik ve en çok 40 karakterlik ad. */
    static JSONArray json() {
        synchronized (BAGLI) {
            JSONArray a = new JSONArray();
            try {
                for (Map.Entry<String, String> e : BAGLI.entrySet()) {
                    // LinkedHashMap keeps first-insertion order and put on an existing key keeps
                    // its place, so these are the four earliest counted devices still connected.
                    if (a.length() >= 4) return a;
                    a.put(new JSONObject()
                            .put("id", e.getKey())
                            .put("ad", e.getValue().length() > 40 ? e.getValue().substring(0,40) : e.getValue()));
                }
            } catch (Throwable ignore) { }
            // If building an entry throws, the entries added so far are still returned.
            return a;
        }
    }
}
