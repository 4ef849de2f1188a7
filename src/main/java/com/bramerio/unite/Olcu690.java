/*
 * Runs a one-off discovery pass on a single low-priority thread, started by repeated tur calls
 * once 40 seconds have passed since the first call and the link state reads "bağlı". The thread
 * first lists matching class names from the dex files of installed packages with a fixed name
 * prefix, then reflects static final constants from up to 12 of those classes, adding some int
 * constants to the watch set. It then polls candidate property ids once a second and logs value
 * changes, plus a summary every five minutes. The shared counter satir caps all output through yaz
 * and also ends the polling loop. sabitler must run before izle, because aday reads adliKimlik,
 * which sabitler fills.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Ölçü 690: bağlantıdan 40 s sonra bir kez, tek iş parçacığında çalışan keşif.
 *  a) saicmotor paketlerinin dex'lerindeki ADAS/advancedassist sınıflarının listesi (iç sınıflar hariç);
 *  b) "...Manager/Constant(s)/Id(s)" adlı sınıfların static final int/long/String sabitleri;
 *  c) aday özellik kimliklerinin saniyede bir okunup değişimlerinin günlüğe yazılması, 5 dk'da bir özet. */
final class Olcu690 {
    private static final int HAK = 40;                 // bir kimlik 10 dk içinde en çok bu kadar değişim bildirir
    private static final int SATIR_EN_COK = 2500;      // bu ölçünün günlüğe yazacağı en çok satır
    /** Günlüğe yazılan parçaların en çok uzunluğu. */
    private static final int SATIR_UZUN = 1200;
    /**
     * Filled by sabitler and read by aday, both on the worker thread and in that order.
     */
    private static final HashSet<Integer> adliKimlik = new HashSet<>();
    private static volatile boolean basladi;
    /**
     * Elapsed time of the first tur call; 0 means it has not been set yet.
     */
    private static long basEl;
    /**
     * Only changed inside synchronized yaz; once it reaches SATIR_EN_COK, yaz drops messages and
     * izle's loop exits.
     */
    private static int satir;

    static void tur(Context context) {
        long simdi = SystemClock.elapsedRealtime();
        if (basEl == 0) basEl = simdi;                         // ilk çağrı; 40 s'i ondan say
        // With a first call at 10000 ms, a call at 45000 gives 35000 < 40000 and returns, while a
        // call at 50001 passes.
        if (basladi || simdi - basEl < 40_000L) return;
        if (!"bağlı".equals(Arac.baglanti)) return;
        // Set before the thread starts so any later call returns at the check above.
        basladi = true;
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            // Each stage is caught on its own, so a failed class scan still lets monitoring run.
            try { siniflar(app); } catch (Throwable hata) { yaz("sınıf taraması HATA " + Arac.kok(hata)); }
            try { izle(); } catch (Throwable hata) { yaz("izleme HATA " + Arac.kok(hata)); }
        }, "olcu690");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void siniflar(Context context) {
        long simdi = SystemClock.elapsedRealtime();
        List<ApplicationInfo> paketler = context.getPackageManager().getInstalledApplications(0);
        int paketSayisi = 0;
        int sayi = 0;
        StringBuilder ad = new StringBuilder();
        List<String[]> sabitSinif = new ArrayList<>();            // {paket, sınıf}
        for (ApplicationInfo paket : paketler) {
            if (paket.packageName == null || !paket.packageName.startsWith("com.saicmotor")
                    || paket.sourceDir == null) continue;
            paketSayisi++;
            try {
                DexFile dex = new DexFile(paket.sourceDir);
                Enumeration<String> girdiler = dex.entries();
                while (girdiler.hasMoreElements()) {
                    String girdi = girdiler.nextElement();
                    String kucuk = girdi.toLowerCase(Locale.ROOT);
                    if (!kucuk.contains("advancedassist") && !kucuk.contains("adas")) continue;
                    if (girdi.contains("$")) continue;        // iç sınıflar atlanır
                    sayi++;
                    // Only the first 200 names join the listing, but sayi counts every match.
                    if (sayi <= 200) ad.append(" · ").append(paket.packageName).append(' ').append(girdi);
                    // sabit okunacak sınıflar: Manager/Constant/Constants/Id/Ids, en çok 12
                    if ((girdi.endsWith("Manager") || girdi.endsWith("Constant")
                            || girdi.endsWith("Constants") || girdi.endsWith("Id")
                            || girdi.endsWith("Ids")) && sabitSinif.size() < 12)
                        sabitSinif.add(new String[] {paket.packageName, girdi});
                }
                dex.close();
            } catch (Throwable hata) {
                // A package whose dex cannot be read adds a note, and the loop goes on to the next
                // package.
                ad.append(" · ").append(paket.packageName).append(" dex okunamadı (").append(Arac.kok(hata)).append(')');
            }
        }
        String ozet = "sınıf taraması: " + paketSayisi + " saicmotor paketi, " + sayi + " ADAS sınıfı, "
                + (SystemClock.elapsedRealtime() - simdi) + " ms";
        String liste = ad.toString();
        // With no names and no errors the loop below would not run, so the summary is written
        // alone here.
        if (liste.isEmpty()) yaz(ozet);
        // Splits the listing into SATIR_UZUN chunks, at most 20. For example, 3000 characters give
        // chunks 0–1200, 1200–2400 and 2400–3000, numbered 1 to 3, each prefixed with the summary.
        for (int i = 1, at = 0; at < liste.length() && i <= 20; i++, at += SATIR_UZUN)
            yaz(ozet + " · " + i + ":" + liste.substring(at, Math.min(liste.length(), at + SATIR_UZUN)));
        // Runs after all packages are scanned, so at most 12 classes are reflected.
        for (String[] sinif : sabitSinif) sabitler(context, sinif[0], sinif[1]);
    }

    /** Sınıfın static final int/long/String sabitlerini yazar; int'ler 8 haneli hex olarak.
     *  Üst dört biti 1 ya da 2 olan int'ler izlenecek kimliklere katılır. */
    private static void sabitler(Context context, String paket, String sinif) {
        try {
            // CONTEXT_INCLUDE_CODE is needed for the returned context to give a class loader for
            // that package's code.
            ClassLoader yukleyici = context.createPackageContext(paket,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE).getClassLoader();
            Class<?> sabit = Class.forName(sinif, false, yukleyici);  // static başlatıcı çalışmasın
            StringBuilder ad = new StringBuilder();
            int tane = 0;
            for (Field field : sabit.getDeclaredFields()) {
                int bayrak = field.getModifiers();
                // Only static fields can be read with get(null) below.
                if (!Modifier.isStatic(bayrak) || !Modifier.isFinal(bayrak)) continue;
                Class<?> tip = field.getType();
                if (tip != int.class && tip != long.class && tip != String.class) continue;
                field.setAccessible(true);
                // Reading a static field initializes the class, so its static initializer runs
                // here even though forName skipped it.
                Object deger = field.get(null);
                tane++;
                if (tip == int.class) {
                    int kimlik = (Integer) deger;
                    ad.append(field.getName()).append(String.format("=0x%08X ", kimlik));
                    // For example, 0x21600A10 masks to 0x20000000 and is added, while 0x30000001
                    // is not.
                    if ((kimlik & 0xF0000000) == 0x10000000 || (kimlik & 0xF0000000) == 0x20000000)
                        adliKimlik.add(kimlik);   // aday() bunları da izler
                } else ad.append(field.getName()).append('=').append(deger).append(' ');
            }
            String liste = ad.toString().trim();
            // A name without a dot stays whole, since lastIndexOf gives -1 and the start becomes
            // 0.
            String kisa = sinif.substring(sinif.lastIndexOf('.') + 1);
            String etiket = "sabitler " + kisa + " (" + tane + ")";
            if (liste.isEmpty()) yaz(etiket + ": yok");
            else for (int i = 1, at = 0; at < liste.length() && i <= 30; i++, at += SATIR_UZUN)
                yaz(etiket + " " + i + ": " + liste.substring(at, Math.min(liste.length(), at + SATIR_UZUN)));
        } catch (Throwable hata) {
            // Any failure (load, access or cast) logs one line with the full class name.
            yaz("sabitler " + sinif + " okunamadı: " + Arac.kok(hata));
        }
    }

    /** İzlenecek kimlik mi: gürültü olmayan, 0x70 baytlı, bilinen dört üst kümeden ya da sabitlerden gelen. */
    private static boolean aday(int kimlik) {
        // Checked first, so the listed ids are skipped even if a mask below matches.
        if (gurultu(kimlik)) return false;
        // For example, 0x2170A105 gives 0x00700000 and is accepted.
        int bayt = kimlik & 0x00FF0000;
        if (bayt == 0x00700000) return true;
        // Drops the low byte, so 0x2140A1FF becomes 0x2140A100 and matches.
        int ust = kimlik & 0xFFFFFF00;
        if (ust == 0x2140A100 || ust == 0x2160A100) return true;
        if (ust == 0x2140B900 || ust == 0x2160B900) return true;
        return adliKimlik.contains(kimlik);
    }

    private static void izle() throws InterruptedException {
        // Each entry is used as {id, second int}; candidates are chosen by the id alone.
        int[][] ozellik = Arac.ozellikler();
        if (ozellik == null) { yaz("özellik listesi alınamadı"); return; }
        List<int[]> adaylar = new ArrayList<>();
        for (int[] simdiki : ozellik) if (aday(simdiki[0])) adaylar.add(simdiki);
        // once holds the last text per key, yanip holds changes in the current 10-minute window,
        // and toplam holds changes over the whole run.
        Map<Long, String> once = new HashMap<>();
        Map<Long, Integer> yanip = new HashMap<>();
        Map<Long, Integer> toplam = new HashMap<>();
        StringBuilder tarama = new StringBuilder();
        int bayt = 0, dolu = 0, bos = 0;
        for (int[] simdiki : adaylar) {
            String deger = deger(simdiki);
            // Baselines are read once here, so the first poll compares against them.
            once.put(anahtar(simdiki), deger);
            // Every candidate is seeded, but only ids with the 0x70 byte go into the startup
            // listing.
            if ((simdiki[0] & 0x00FF0000) != 0x00700000) continue;
            bayt++;
            if ("-".equals(deger)) bos++;
            else { dolu++; tarama.append(String.format("0x%08X@%x=%s ", simdiki[0], simdiki[1], kisalt(deger, 80))); }
        }
        String etiket = "BAYT LİSTESİ " + bayt + " özellik · okunan " + dolu + " · boş " + bos
                + " · izlenecek toplam " + adaylar.size() + ": ";
        String govde = tarama.toString().trim();
        if (govde.isEmpty()) yaz(etiket + "—");
        for (int i = 1, at = 0; at < govde.length() && i <= 12; i++, at += SATIR_UZUN)
            yaz(etiket.substring(0, 12) + " " + i + ": " + govde.substring(at, Math.min(govde.length(), at + SATIR_UZUN)));
        long sifirla = SystemClock.elapsedRealtime();
        long tekrar = sifirla;
        // Each logged change line and each five-minute summary raises satir, so the loop ends once
        // the shared cap is spent.
        while (satir < SATIR_EN_COK) {
            Thread.sleep(1000);
            long gecerken = SystemClock.elapsedRealtime();
            // Every 10 minutes the mute counters reset, so muted ids are read again.
            if (gecerken - sifirla > 600_000L) { yanip.clear(); sifirla = gecerken; }
            StringBuilder dizi = new StringBuilder();
            for (int[] simdiki : adaylar) {
                long anahtar = anahtar(simdiki);
                Integer sayi = yanip.get(anahtar);
                // Muted ids are not even read.
                if (sayi != null && sayi >= HAK) continue;      // 10 dk dolana dek susturuldu
                String sonraki = deger(simdiki);
                // put stores the new value even when unchanged and returns the old one; it returns
                // null only for a key not seeded above.
                String onceki = once.put(anahtar, sonraki);
                if (onceki == null || onceki.equals(sonraki)) continue;
                // With HAK at 40, the 40th change (sayi 39 + 1) gets the mute marker, and later
                // polls skip the id.
                yanip.put(anahtar, sayi == null ? 1 : sayi + 1);
                Integer genel = toplam.get(anahtar);
                toplam.put(anahtar, genel == null ? 1 : genel + 1);
                dizi.append(String.format("0x%08X@%x %s→%s", simdiki[0], simdiki[1],
                        kisalt(onceki, 60), kisalt(sonraki, 160)))
                        .append(sayi != null && sayi + 1 >= HAK ? " (10 dk sustu)" : "").append(" · ");
            }
            long bitti = SystemClock.elapsedRealtime();
            // The substring drops the trailing " · " separator, which is 3 characters.
            if (dizi.length() > 0)
                yaz("değişti (" + (bitti - gecerken) + " ms): "
                        + kisalt(dizi.substring(0, dizi.length() - 3), SATIR_UZUN));
            // A slow pass adds 2 seconds to the 1-second sleep.
            if (bitti - gecerken > 500) Thread.sleep(2000);     // okuma yavaşsa ek bekleme
            // Measured from the start of polling; tekrar moves forward only when a summary is
            // written.
            if (gecerken - tekrar >= 300_000L) {
                List<Map.Entry<Long, Integer>> listesi = new ArrayList<>(toplam.entrySet());
                // Sorts by total change count, highest first.
                Collections.sort(listesi, (Map.Entry<Long, Integer> x, Map.Entry<Long, Integer> y) -> y.getValue() - x.getValue());
                StringBuilder baslik = new StringBuilder();
                for (int i = 0; i < Math.min(30, listesi.size()); i++) {
                    long anahtar = listesi.get(i).getKey();
                    // Unpacks the key: the high 32 bits hold the id, the low 32 bits the second
                    // int.
                    baslik.append(String.format("0x%08X@%x×%d ", (int) (anahtar >> 32), (int) anahtar, listesi.get(i).getValue()));
                }
                yaz("5 dk özeti, en çok değişen: " + (baslik.length() == 0 ? "hiçbiri" : baslik.toString().trim()));
                tekrar = gecerken;
            }
        }
    }

    private static String deger(int[] ozellik) {
        return Arac.metin(Arac.oku(ozellik[0], ozellik[1]));
    }

    private static long anahtar(int[] ozellik) {
        // The mask stops sign extension; {0x21700001, -1} gives 0x21700001FFFFFFFF instead of all
        // ones in the high half.
        return ((long) ozellik[0]) << 32 | ozellik[1] & 0xFFFFFFFFL;
    }

    private static String kisalt(String metin, int sinir) {
        // With a limit of 3, "abcdef" becomes "abc…", so the result can be one character over the
        // limit.
        return metin.length() > sinir ? metin.substring(0, sinir) + "…" : metin;
    }

    /** Günlüğe yazar; en çok SATIR_EN_COK satır, her biri en çok 1300 karakter. */
    private static synchronized void yaz(String mesaj) {
        // Messages past the cap are dropped and do not count.
        if (satir >= SATIR_EN_COK) return;
        satir++;
        // A 1500-character message keeps its first 1300 characters plus an ellipsis.
        if (mesaj.length() > SATIR_UZUN + 100) mesaj = mesaj.substring(0, SATIR_UZUN + 100) + "…";
        Kutuk.yaz("ölçü 690: " + mesaj, true);
    }

    /** İzlenmeyecek gürültülü kimlikler. */
    private static boolean gurultu(int kimlik) {
        // These exact ids are excluded regardless of the masks in aday.
        return kimlik == 561011550 || kimlik == 559980963 || kimlik == 559980964;
    }
}
