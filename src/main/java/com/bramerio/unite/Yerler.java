package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Koordinatı okunur bir yer adına çevirir:
 *  • `ad(enlem,boylam)` — 150 m içindeki kayıtlı yerin adı; yoksa
 *    daha önce çözülmüş adres; o da yoksa "X, Y" koordinatı.
 *  • `kayitliGeldi` — gelen kayıtlı yer listesini yükler ve saklar.
 *  • `adresSor` — bilinmeyen kareleri cihazın adres servisiyle
 *    (Geocoder) sırayla çözdürür. Servis yoksa ya da çalışmazsa
 *    kapatılır ve kayıtlı olmayan yerler koordinatla kalır. */
final class Yerler {

    private static final class Yer {
        final String ad; final double lat, lon;
        Yer(String a, double la, double lo) { ad = a; lat = la; lon = lo; }
    }

    /** 150 m içinde kayıtlı bir yer varsa adı o olur. */
    static final double YAKIN_M = 150.0;

    private static SharedPreferences ayar;
    private static Context baglam;
    // liste her yüklemede bütünüyle yenisiyle değiştiriliyor
    private static volatile List<Yer> kayitli = new ArrayList<Yer>();
    private static JSONObject adresler = new JSONObject();
    private static final List<String> sorulacak = new ArrayList<String>();
    static volatile String durum = "kayıtlı yer yok";

    /** Adres servisi var mı — başta Geocoder.isPresent(); sorgu
     *  servis yok diye düşerse false olur ve kareler artık sorulmaz. */
    static volatile boolean adresServisi = Geocoder.isPresent();

    private Yerler() {}

    /** Depoyu kur, saklanan kayıtlı yerleri ve çözülmüş adresleri
     *  yükle. Yalnız ilk çağrıda çalışır. */
    static synchronized void hazirla(Context baglam) {
        if (ayar != null) return;
        Yerler.baglam = baglam.getApplicationContext();
        ayar = baglam.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
        // Corrupt stored JSON is ignored and the empty defaults stay.
        try { kayitliYukle(new JSONArray(ayar.getString("yerler", "[]"))); }
        catch (Throwable ignored) {}
        try { adresler = new JSONObject(ayar.getString("adresler", "{}")); }
        catch (Throwable ignored) {}
    }

    /** Kayıtlı yerler geldi — yükle ve sakla. */
    static synchronized void kayitliGeldi(JSONArray liste) {
        kayitliYukle(liste);
        SharedPreferences p = ayar;
        // Before hazirla() there is no store, so the list is kept in memory only.
        if (p != null) p.edit().putString("yerler", liste.toString()).apply();
    }

    private static void kayitliYukle(JSONArray liste) {
        List<Yer> y = new ArrayList<Yer>();
        for (int i = 0; i < liste.length(); i++) {
            JSONObject j = liste.optJSONObject(i);
            // Entries without a name are skipped. A missing lat or lon becomes NaN, and a NaN
            // distance never passes the <= test.
            if (j == null || j.optString("ad").length() == 0) continue;
            y.add(new Yer(j.optString("ad"), j.optDouble("lat"), j.optDouble("lon")));
        }
        // The whole list is swapped in one assignment, so a loop in ad() keeps reading the old
        // list.
        kayitli = y;
        durum = y.size() + " kayıtlı yer";
    }

    /** Koordinatın adı: kayıtlı yer → çözülmüş adres → koordinat. */
    static synchronized String ad(double enlem, double boylam) {
        // A 0,0 coordinate is treated as no position fix, so it gets a dash and is never queued.
        if (enlem == 0 && boylam == 0) return "—";
        Yer enIyi = null;
        // Starting at YAKIN_M means only places within 150 m can match, and the nearest one wins;
        // a tie keeps the later entry.
        double enIyiM = YAKIN_M;
        for (Yer p : kayitli) {
            double d = mesafe(enlem, boylam, p.lat, p.lon);
            if (d <= enIyiM) { enIyiM = d; enIyi = p; }
        }
        if (enIyi != null) return enIyi.ad;
        // Example: 41.01234, 28.97654 becomes the key "41.012,28.977". One thousandth of a degree
        // of latitude is about 111 m.
        String kare = kare(enlem, boylam);
        // The null fallback tells an unasked square (null) apart from one asked with no result
        // (""). Only null squares get queued.
        String a = adresler.optString(kare, null);
        if (a != null && !a.isEmpty()) return a;
        // bilinmiyor — sorulacaklar kuyruğuna bir kez ekle. Boş sonuç da
        // saklandığı için aynı kare yeniden sorulmaz.
        if (a == null && adresServisi && !sorulacak.contains(kare)
                && sorulacak.size() < 50) sorulacak.add(kare);
        return String.format(Locale.US, "%.4f, %.4f", enlem, boylam);
    }

    /** Kuyruğun başındaki kareyi sor; sonucu sakla ve kuyruktan düş. */
    static void adresSor() {
        String k;
        // The lock is held only while reading the queue, because the Geocoder call blocks and ad()
        // must not wait on it.
        synchronized (Yerler.class) {
            if (sorulacak.isEmpty() || baglam == null) return;
            k = sorulacak.get(0);
        }
        String a;
        try {
            // Splitting on "," works only because kare() formats with Locale.US, which uses a
            // decimal point.
            String[] pa = k.split(",");
            List<Address> l = new Geocoder(baglam, new Locale("tr", "TR"))
                    .getFromLocation(Double.parseDouble(pa[0]), Double.parseDouble(pa[1]), 1);
            a = (l == null || l.isEmpty()) ? "" : adresAdi(l.get(0));
        } catch (Throwable e) {
            String n = Arac.kok(e);
            // G/Ç dışı bir hata ya da "Service not Available": servis yok,
            // bundan sonra hiç sorulmaz. Hangi hata olursa olsun kare düşülür.
            if (!(e instanceof IOException) || n.contains("Service not Available")) {
                adresServisi = false;
                Kutuk.yaz("adres servisi ünitede YOK: " + n
                        + " — kayıtlı olmayan yerler koordinatla yazılacak", true);
            }
            synchronized (Yerler.class) { sorulacak.remove(k); }
            return;
        }
        synchronized (Yerler.class) {
            // The item is removed by value, since ad() may have changed the queue while the lookup
            // ran.
            sorulacak.remove(k);
            try { adresler.put(k, a); } catch (Throwable ignored) {}
            SharedPreferences p = ayar;
            if (p != null) p.edit().putString("adresler", adresler.toString()).apply();
        }
        // This runs only when the stored result is the only entry, so the success message is
        // logged at most once.
        if (!a.isEmpty() && adresler.length() == 1)
            Kutuk.yaz("adres servisi çalışıyor: " + k + " → " + a, true);
    }

    private static String adresAdi(Address a) {
        // Uses the district, else the street, then the subregion, else the city. Example: "A, B".
        // If both are null, the result is "".
        String mahalle = a.getSubLocality() != null ? a.getSubLocality() : a.getThoroughfare();
        String il = a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getLocality();
        return (mahalle != null ? mahalle : "")
                + (mahalle != null && il != null ? ", " : "")
                + (il != null ? il : "");
    }

    /** ~110 m ızgara — yakın koordinatlar aynı kareye düşer. */
    private static String kare(double enlem, double boylam) {
        return String.format(Locale.US, "%.3f,%.3f", enlem, boylam);
    }

    /** İki koordinat arası uçuş mesafesi (haversine). */
    static double mesafe(double la1, double lo1, double la2, double lo2) {
        double R = 6371000, f1 = la1 * Math.PI / 180, f2 = la2 * Math.PI / 180;
        double df = (la2 - la1) * Math.PI / 180, dl = (lo2 - lo1) * Math.PI / 180;
        double a = Math.sin(df / 2) * Math.sin(df / 2)
                + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // R is in metres, so the result is in metres.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
