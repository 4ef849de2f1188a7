/*
 * Runs a one-time background probe that gathers information for reading driver-assistance signals.
 * After a delay, it scans four fixed packages for services and for class names that match a
 * pattern, and records each matching interface's method signatures and Stub transaction codes. It
 * then binds to matching services in two of those packages, registers a Binder listener through
 * single-listener register methods, and polls parameterless getters every 3 s. Finally it tails
 * logcat for matching lines. Interface classes found in the scan are cached in arayuzler for the
 * binding step, and every stage writes through yaz, whose 4000-line budget is shared by all
 * threads.
 */
package com.bramerio.unite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ÖLÇÜ 691 — ADAS sinyali okumanın ön ölçümü. Sonuçlar Kutuk'e yazılır.
 *
 *   1) paketlerde ADAS adlı hizmetler, sınıflar ve arayüzleri (yöntem imzaları + işlem kodları)
 *   2) ADAS adlı hizmetlere bağlanıp dinleyici kaydı (register*(listener))
 *   3) salt-okunur, parametresiz yöntemlerin 3 sn'de bir sorgulanması; sonuç değişince tek satır
 *   4) logcat'teki ADAS ile ilgili satırlar ve etiket sayımı
 */
final class Olcu691 {

    /**
     * Total line budget for yaz. The polling loop and the logcat loop also stop once satir reaches
     * it.
     */
    private static final int SATIR_EN_COK = 4000;

    /** Taranan paketler. */
    private static final String[] PAKETLER = {
            "com.saicmotor.adapterservice",
            "com.saicmotor.caradapter",
            "com.saicmotor.hmi.clusterprojection",
            "com.saicmotor.hmi.launcher",
    };

    /** İlgili adlar — sınıf ve hizmet adlarının kısa biçiminde aranır (büyük/küçük duyarsız). */
    private static final Pattern ILGILI = Pattern.compile(
            "(?i)adas|advancedassist|assistdriv|\\bacc|tja|\\bica|radar|aad|fcw|bsd|lca|lka|elk|cruise|leadcar|frontcar|targetobj");
    /** logcat satırlarında aranan ilgili ifadeler. */
    private static final Pattern LOG_ILGILI = Pattern.compile(
            "(?i)adas|\\bacc[ _:=\\]]|accstate|acctja|tja|\\bica\\b|radar|aad_|fcw|blind|lca[ _:=]|cruise|frontcar|leadcar|targetdist|obj_?dist");

    /**
     * Set once and never cleared, so the probe starts at most once per process.
     */
    private static volatile boolean basladi = false;
    /**
     * Incremented only inside synchronized yaz. The polling and logcat loops read it as their stop
     * condition.
     */
    private static int satir = 0;
    /**
     * elapsedRealtime of the first tur call; 0 means no call has happened yet.
     */
    private static long basEl = 0;

    /**
     * Periyodik tur. İlk çağrıdan 60 sn sonra ve araç bağlıyken ölçümü bir kez,
     * düşük öncelikli ayrı bir iş parçacığında başlatır.
     */
    static void tur(Context context) {
        long simdi = SystemClock.elapsedRealtime();
        if (basEl == 0) basEl = simdi;
        // Example: the first call at 100000 ms sets basEl. A call at 159999 ms does nothing, while
        // one at 160000 ms starts the probe if Arac.baglanti equals "bağlı".
        boolean tetigi = !basladi && simdi - basEl >= 60000L && "bağlı".equals(Arac.baglanti);
        if (!tetigi) return;
        // The flag is set before the thread starts, so later tur calls return at once even if the
        // thread then fails.
        basladi = true;
        // The long-lived thread keeps the application context rather than the caller's context.
        Context uyg = context.getApplicationContext();
        Thread t = new Thread(() -> {
            // Each stage has its own catch, so a failure still lets the next stage run. kesif must
            // run before bagla because it fills arayuzler.
            try { kesif(uyg); } catch (Throwable hata) { yaz("keşif HATA " + Arac.kok(hata)); }
            try { bagla(uyg); } catch (Throwable hata) { yaz("bağlanma HATA " + Arac.kok(hata)); }
            try { logcatIzle(); } catch (Throwable hata) { yaz("logcat HATA " + Arac.kok(hata)); }
        }, "olcu691");
        // Minimum priority keeps the probe behind the app's other work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Salt-okunur yöntem ya da dinleyici kaydı mı? Yazan/tetikleyen adlar dışlanır. */
    static boolean izinli(String ad) {
        String k = ad.toLowerCase(Locale.ROOT);
        // The deny list is checked first, so "getRequestState" is rejected even though it starts
        // with "get".
        if (k.matches(".*(reset|clear|delete|remove|write|send|request|trigger|cancel|control).*")) return false;
        // A register or unregister name passes only if it mentions a listener or callback:
        // "registerStateListener" passes, "registerFoo" does not.
        if (k.startsWith("register") || k.startsWith("unregister")) return k.contains("listener") || k.contains("callback");
        // Any other name passes only with a get, is or has prefix, so "isOn" passes and "setOn"
        // fails.
        return k.startsWith("get") || k.startsWith("is") || k.startsWith("has");
    }

    /* ─ 1) keşif ─ */
    private static void kesif(Context uyg) {
        PackageManager pm = uyg.getPackageManager();
        for (String paket : PAKETLER) {
            /* Hizmetler */
            try {
                // GET_SERVICES fills pi.services, which may be null when the package declares no
                // services.
                PackageInfo pi = pm.getPackageInfo(paket, PackageManager.GET_SERVICES);
                StringBuilder hiz = new StringBuilder();
                if (pi.services != null) for (ServiceInfo svc : pi.services) {
                    // Each entry has the form "name[açık/permission] " or "name[kapalı] ", with
                    // the permission part present only when one is declared.
                    hiz.append(svc.name)
                            .append(svc.exported ? "[açık" : "[kapalı")
                            .append(svc.permission == null ? "" : "/" + svc.permission).append("] ");
                }
                parcala("hizmetler " + paket + " v" + pi.versionName, hiz.length() == 0 ? "yok" : hiz.toString().trim());
            } catch (Throwable t) {
                // A missing package is logged here, and the class scan below is still attempted.
                yaz("hizmetler " + paket + ": " + Arac.kok(t));
            }
            /* Sınıflar: bakılacak arayüzler. */
            try {
                ApplicationInfo ai = pm.getApplicationInfo(paket, 0);
                // DexFile lists the class names inside the package's APK without loading any of
                // them.
                DexFile dex = new DexFile(ai.sourceDir);
                Enumeration<String> adlar = dex.entries();
                StringBuilder liste = new StringBuilder();
                List<String> arayuzAdaylari = new ArrayList<>();
                int sayi = 0;
                while (adlar.hasMoreElements()) {
                    String ad = adlar.nextElement();
                    // The short name is the part after the last dot, so a nested class keeps its
                    // "Outer$Inner" form.
                    String kisa = ad.substring(ad.lastIndexOf('.') + 1);
                    // find() matches anywhere in the short name, so "RadarView" counts as a hit.
                    if (!ILGILI.matcher(kisa).find()) continue;
                    sayi++;
                    // The package prefix is dropped to shorten the list, so "<paket>.a.IFoo" is
                    // written as ".a.IFoo".
                    liste.append(ad.startsWith(paket) ? ad.substring(paket.length()) : ad).append(' ');
                    // Only top-level names starting with "I" are treated as interface candidates.
                    // arayuz checks whether each one really is an interface.
                    if (!ad.contains("$") && kisa.startsWith("I")) arayuzAdaylari.add(ad);
                }
                // The DexFile is closed before any class is loaded through the package context
                // below.
                dex.close();
                parcala("sınıflar " + paket + " (" + sayi + ")", liste.length() == 0 ? "yok" : liste.toString().trim());
                /* İlgili arayüzlerin sözleşmesi: yöntem imzaları + işlem kodları. */
                ClassLoader yukleyici = uyg.createPackageContext(paket,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader();
                // CONTEXT_INCLUDE_CODE gives a class loader for the other package's code, and each
                // candidate is loaded through it.
                for (String ad : arayuzAdaylari) arayuz(yukleyici, ad);
            } catch (Throwable t) {
                yaz("sınıflar " + paket + ": " + Arac.kok(t));
            }
        }
    }

    /**
     * Interfaces summarized so far, without duplicates. It is accessed only while holding its own
     * monitor.
     */
    private static final List<Class<?>> arayuzler = new ArrayList<>();

    private static void arayuz(ClassLoader yukleyici, String ad) {
        try {
            // initialize=false loads the class without running its static initializers.
            Class<?> c = Class.forName(ad, false, yukleyici);
            // Classes that are not interfaces are skipped without a log line.
            if (!c.isInterface()) return;
            StringBuilder ozet = new StringBuilder();
            for (Method m : c.getDeclaredMethods()) {
                ozet.append(m.getName()).append('(');
                Class<?>[] p = m.getParameterTypes();
                // Produces entries such as "getSpeed(int,String):float ".
                for (int i = 0; i < p.length; i++) ozet.append(i > 0 ? "," : "").append(p[i].getSimpleName());
                ozet.append("):").append(m.getReturnType().getSimpleName()).append(' ');
            }
            /* İşlem kodları (Stub.TRANSACTION_*) */
            Map<String, Integer> kodlar = islemKodlari(yukleyici, ad);
            ozet.append("| kodlar ");
            for (Map.Entry<String, Integer> e : kodlar.entrySet()) ozet.append(e.getKey()).append('=').append(e.getValue()).append(' ');
            parcala("arayüz " + ad.substring(ad.lastIndexOf('.') + 1), ozet.toString().trim());
            // Only interfaces that were fully summarized are cached for dinle.
            synchronized (arayuzler) { if (!arayuzler.contains(c)) arayuzler.add(c); }
        } catch (Throwable t) {
            yaz("arayüz " + ad + ": " + Arac.kok(t));
        }
    }

    /**
     * Maps each method name to its transaction code, taken from the static int TRANSACTION_*
     * fields of the nested Stub class. For example, TRANSACTION_getState = 3 becomes getState→3.
     * If there is no Stub class or reading fails, the map comes back empty or partial.
     */
    private static Map<String, Integer> islemKodlari(ClassLoader yukleyici, String arayuzAdi) {
        Map<String, Integer> cikti = new HashMap<>();
        try {
            Class<?> stub = Class.forName(arayuzAdi + "$Stub", false, yukleyici);
            for (Field f : stub.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getName().startsWith("TRANSACTION_")) {
                    // The fields may be non-public, so access is forced before reading them.
                    f.setAccessible(true);
                    cikti.put(f.getName().substring("TRANSACTION_".length()), f.getInt(null));
                }
            }
        } catch (Throwable ignored) {
        }
        return cikti;
    }

    /* ─ 2) ADAS adlı hizmetlere bağlan ─ */
    private static void bagla(Context uyg) throws InterruptedException {
        PackageManager pm = uyg.getPackageManager();
        List<ComponentName> hedefler = new ArrayList<>();
        // Only the first two packages are bound. A failed lookup skips that package.
        for (String paket : new String[]{"com.saicmotor.adapterservice", "com.saicmotor.caradapter"}) try {
            PackageInfo pi = pm.getPackageInfo(paket, PackageManager.GET_SERVICES);
            if (pi.services == null) continue;
            for (ServiceInfo svc : pi.services) {
                String kisa = svc.name.substring(svc.name.lastIndexOf('.') + 1);
                // Services are chosen with the same short-name match used for classes.
                if (ILGILI.matcher(kisa).find()) hedefler.add(new ComponentName(paket, svc.name));
            }
        } catch (Throwable ignored) {
        }
        if (hedefler.isEmpty()) {
            yaz("bağlanma: ADAS adlı hizmet bulunamadı");
            return;
        }
        for (ComponentName hedef : hedefler) {
            // Each target gets a fresh lock and holder, so a late callback from an earlier target
            // cannot fill this target's slot.
            final Object kilit = new Object();
            // A one-element array acts as a mutable slot that the anonymous callback can write to.
            final IBinder[] bagyayici = new IBinder[1];
            ServiceConnection baglanti = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName ad, IBinder yayici) {
                    // notifyAll wakes the probe thread blocked in wait below.
                    synchronized (kilit) { bagyayici[0] = yayici; kilit.notifyAll(); }
                }
                @Override public void onServiceDisconnected(ComponentName ad) {
                    yaz("bağlantı koptu: " + ad.getClassName());
                }
            };
            boolean verildi;
            try {
                // BIND_AUTO_CREATE starts the service if needed. A false result means the bind was
                // refused.
                verildi = uyg.bindService(new Intent().setComponent(hedef), baglanti, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                yaz("bağlanma " + hedef.getClassName() + ": " + Arac.kok(t));
                continue;
            }
            // The null check before waiting keeps a connection that already arrived from being
            // missed. The wait ends after at most 8000 ms or on notify.
            synchronized (kilit) { if (bagyayici[0] == null) kilit.wait(8000); } /* en fazla 8 sn bağlantı beklenir */
            if (!verildi || bagyayici[0] == null) {
                // Unbinding happens on both refusal and timeout, so no connection stays
                // registered.
                try { uyg.unbindService(baglanti); } catch (Throwable ignored) {}   /* bağlantı kayıtlı kalmasın */
                yaz("bağlanma " + hedef.getClassName() + ": " + (verildi ? "8 sn cevap yok" : "reddedildi"));
                continue;
            }
            String arayuzAdi = "?";
            // For AIDL binders the descriptor is the interface's fully qualified class name, which
            // dinle uses to find the class. It stays "?" if the call fails.
            try { arayuzAdi = bagyayici[0].getInterfaceDescriptor(); } catch (Throwable ignored) {}
            yaz("bağlandı " + hedef.getClassName() + " · arayüz " + arayuzAdi);
            // A successful connection stays bound, so the polling thread can keep using the
            // binder.
            dinle(hedef.getPackageName(), bagyayici[0], arayuzAdi, uyg);
        }
    }

    /**
     * Bağlanılan hizmetin arayüzünde dinleyici kayıt yöntemlerine bir Dinleyici kaydeder,
     * parametresiz salt-okunur yöntemleri ise ayrı bir iş parçacığında 3 sn'de bir sorgular.
     */
    private static void dinle(String paket, IBinder yayici, String arayuzAdi, Context uyg) {
        Class<?> sinif = null;
        synchronized (arayuzler) {
            // When the cache holds several entries with the same name, the last one wins.
            for (Class<?> c : arayuzler) if (c.getName().equals(arayuzAdi)) sinif = c;
        }
        // An interface missing from the cache is loaded now with the target package's own class
        // loader, and arayuz adds it to the cache.
        if (sinif == null) try {
            ClassLoader yukleyici = uyg.createPackageContext(paket,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader();
            arayuz(yukleyici, arayuzAdi);
            synchronized (arayuzler) {
                for (Class<?> c : arayuzler) if (c.getName().equals(arayuzAdi)) sinif = c;
            }
        } catch (Throwable t) {
            /* çökmesin — dinleyici deneyi atlanır */
        }
        if (sinif == null) {
            yaz("dinleme: " + arayuzAdi + " arayüzü yüklenemedi");
            return;
        }
        // Transaction codes are read through the same loader that defined the interface class.
        Map<String, Integer> kodlar = islemKodlari(sinif.getClassLoader(), arayuzAdi);

        /* ── dinleyici kaydı: tek dinleyici parametreli register* yöntemlerine Dinleyici kaydedilir;
               gelen bildirimler (işlem kodu + parsel içeriği) yazılır. Parametresiz salt-okunur
               yöntemler sorgu listesine alınır. ── */
        List<Object[]> sorgular = new ArrayList<>(); /* [ad, kod, dönüşTürü] */
        for (Method m : sinif.getDeclaredMethods()) {
            String konu = m.getName();
            Integer kod = kodlar.get(konu);
            // Methods with no transaction code, and names izinli rejects, are never called.
            if (kod == null || !izinli(konu)) continue;
            Class<?>[] p = m.getParameterTypes();
            if (konu.toLowerCase(Locale.ROOT).startsWith("register") && p.length == 1 && p[0].isInterface()) {
                String dinleyiciAdi = p[0].getName();
                // The listener interface's own Stub codes are reversed into a code→name map, so
                // incoming callbacks can be logged by method name.
                Map<String, Integer> dKodlari = islemKodlari(sinif.getClassLoader(), dinleyiciAdi);
                Map<Integer, String> adlar = new HashMap<>();
                for (Map.Entry<String, Integer> e : dKodlari.entrySet()) adlar.put(e.getValue(), e.getKey());
                Dinleyici dinleyici = new Dinleyici(dinleyiciAdi, adlar);
                Parcel g = Parcel.obtain(), c = Parcel.obtain();
                try {
                    // The parcel copies the AIDL proxy layout: the interface token, then the
                    // listener binder as the only argument.
                    g.writeInterfaceToken(arayuzAdi);
                    g.writeStrongBinder(dinleyici);
                    // transact returns false when the remote side does not handle the code.
                    // readException rethrows any exception the service reported.
                    boolean ok = yayici.transact(kod, g, c, 0);
                    c.readException();
                    yaz("dinleyici kaydedildi: " + konu + " (" + dinleyiciAdi.substring(dinleyiciAdi.lastIndexOf('.') + 1) + ", " + adlar.size() + " bildirim türü) · " + ok);
                } catch (Throwable t) {
                    yaz("dinleyici " + konu + " kaydedilemedi: " + Arac.kok(t));
                } finally {
                    // Both parcels are returned to the pool whether or not the call succeeds.
                    g.recycle();
                    c.recycle();
                }
            } else if (konu.toLowerCase(Locale.ROOT).startsWith("register")) {
                yaz("dinleyici atlandı: " + konu + " (" + p.length + " parametre — yalnız tek dinleyicili kayıt denenir)");
            } else if (p.length == 0 && !konu.toLowerCase(Locale.ROOT).startsWith("unregister")) {
                Class<?> dt = m.getReturnType();
                // Only the return types that sor knows how to decode are queued.
                if (dt == int.class || dt == float.class || dt == boolean.class || dt == long.class
                        || dt == double.class || dt == String.class || dt == int[].class
                        || dt == float[].class || dt == byte[].class) {
                    // Each entry holds the method name, its code and its return type, in the order
                    // sor expects.
                    sorgular.add(new Object[]{konu, kod, dt});
                }
            }
        }
        yaz("sorgu listesi " + arayuzAdi.substring(arayuzAdi.lastIndexOf('.') + 1) + ": " + sorgular.size() + " yöntem");
        if (sorgular.isEmpty()) return;
        Thread iz = new Thread(() -> {
            // son keeps the last value of each method. oynak counts how many times each value
            // changed within the current 10-minute window.
            Map<String, String> son = new HashMap<>();
            Map<String, Integer> oynak = new HashMap<>();
            long pencereBas = SystemClock.elapsedRealtime();
            try {
                // Polling ends only when the shared line budget runs out or an error escapes.
                while (satir < SATIR_EN_COK) {
                    long simdi = SystemClock.elapsedRealtime();
                    // Every 600000 ms the change counts reset, so methods that were muted are
                    // polled again.
                    if (simdi - pencereBas > 600_000) { oynak.clear(); pencereBas = simdi; }
                    StringBuilder degisen = new StringBuilder();
                    for (Object[] s : sorgular) {
                        String konu = (String) s[0];
                        Integer sayi = oynak.get(konu);
                        if (sayi != null && sayi >= 40) continue; /* 10 dk içinde 40 kez değişen yöntem pencere sonuna dek sorgulanmaz */
                        String r = sor(yayici, arayuzAdi, (int) s[1], (Class<?>) s[2]);
                        // On the first poll the previous value is null, so it counts as a change
                        // and is logged as "getX 5" with no arrow.
                        String onceki = son.put(konu, r);
                        if (!r.equals(onceki)) {
                            // Example: if a value changes from 5 to 6, the count goes from 1 to 2
                            // and "getX 5→6 · " is added.
                            oynak.put(konu, sayi == null ? 1 : sayi + 1);
                            degisen.append(konu).append(' ').append(onceki == null ? "" : onceki + "→").append(r).append(" · ");
                        }
                    }
                    if (degisen.length() > 0) {
                        // The trailing " · " separator, three characters long, is removed.
                        yaz("sorgu: " + degisen.substring(0, degisen.length() - 3));
                    }
                    Thread.sleep(3000);
                }
            } catch (Throwable t) {
                yaz("sorgu HATA " + Arac.kok(t));
            }
        }, "olcu691-sorgu");
        iz.setPriority(Thread.MIN_PRIORITY);
        iz.start();
    }

    /**
     * Sends an argument-less call with only the interface token, then decodes the reply according
     * to the declared return type after readException.
     */
    private static String sor(IBinder y, String arayuzAdi, int kod, Class<?> dt) {
        Parcel g = Parcel.obtain(), c = Parcel.obtain();
        try {
            g.writeInterfaceToken(arayuzAdi);
            y.transact(kod, g, c, 0);
            c.readException();
            if (dt == int.class) return String.valueOf(c.readInt());
            if (dt == float.class) return String.valueOf(c.readFloat());
            // A boolean reply is read as an int, and any nonzero value becomes true.
            if (dt == boolean.class) return String.valueOf(c.readInt() != 0);
            if (dt == long.class) return String.valueOf(c.readLong());
            if (dt == double.class) return String.valueOf(c.readDouble());
            if (dt == String.class) return String.valueOf(c.readString());
            if (dt == int[].class) return Arrays.toString(c.createIntArray());
            if (dt == float[].class) return Arrays.toString(c.createFloatArray());
            // Only byte[] can still reach this point, because dinle queues nothing else.
            byte[] b = c.createByteArray();
            // The hex dump is capped at 96 bytes.
            return b == null ? "null" : onaltilik(b, 0, b.length, 96);
        } catch (Throwable t) {
            // Errors come back as a "!"-prefixed value, so polling logs them as a changed value
            // and carries on.
            return "!" + Arac.kok(t);
        } finally {
            g.recycle();
            c.recycle();
        }
    }

    /** Gelen bildirimlerin sayımı: kod başına ilk 30 bildirim, sonra yalnız değişenler yazılır;
        toplam en fazla 2000 bildirim satırı. */
    private static final HashMap<Integer, Integer> bildirimSay = new HashMap<>();
    /**
     * Last logged content per transaction code. Like the counts, it is guarded by synchronized
     * bildirim.
     */
    private static final HashMap<Integer, String> bildirimSon = new HashMap<>();
    /**
     * Number of notification lines written so far, across every listener.
     */
    private static int bildirimSatir = 0;

    /** Hizmete kaydedilen dinleyici — gelen her çağrının parsel içeriğini onaltılık döker. */
    private static final class Dinleyici extends Binder {
        /**
         * The descriptor returned when the interface name is requested, and expected in incoming
         * calls.
         */
        private final String tanim;
        /**
         * Maps a transaction code to the listener's method name, taken from its Stub.
         */
        private final Map<Integer, String> adlar;
        Dinleyici(String tanim, Map<Integer, String> adlar) { this.tanim = tanim; this.adlar = adlar; }
        @Override
        protected boolean onTransact(int kod, Parcel in, Parcel out, int bayrak) {
            // The interface-name query is answered with the descriptor and is not logged as a
            // notification.
            if (kod == IBinder.INTERFACE_TRANSACTION) {
                if (out != null) out.writeString(tanim);
                return true;
            }
            try {
                // Codes without a known name are shown as "kod<number>".
                String ad = adlar.containsKey(kod) ? adlar.get(kod) : "kod" + kod;
                int bas = 0;
                // After the token has been read, bas points past the header so the dump starts at
                // the arguments. If the check fails, bas stays 0 and the whole parcel is dumped.
                try { in.enforceInterface(tanim); bas = in.dataPosition(); } catch (Throwable ignored) {
                }
                String icerik;
                try {
                    // marshall throws when the parcel carries binders or file descriptors, which
                    // leads to the int fallback.
                    byte[] tum = in.marshall();
                    // At most 256 bytes are shown.
                    icerik = onaltilik(tum, bas, tum.length, 256);
                } catch (Throwable ignored) {
                    /* parsel dökülemezse kalan veri tamsayı olarak okunur */
                    StringBuilder tam = new StringBuilder("int:");
                    // Reads up to 48 ints from the current position while at least 4 bytes remain.
                    for (int i = 0; i < 48 && in.dataAvail() >= 4; i++) tam.append(String.format(" %08x", in.readInt()));
                    icerik = tam.toString();
                }
                bildirim(kod, ad, in.dataSize(), icerik);
            } catch (Throwable t) {
                yaz("bildirim okunamadı kod" + kod + ": " + Arac.kok(t));
            }
            // A reply is written only for two-way calls, because one-way calls have no caller
            // waiting.
            if (out != null && (bayrak & IBinder.FLAG_ONEWAY) == 0) {
                out.writeNoException(); /* çağıran yanıt bekliyor olabilir */
            }
            // Every code is reported as handled, including ones that failed to decode.
            return true;
        }
    }

    /**
     * Synchronized because several Binder threads may deliver callbacks at the same time.
     */
    private static synchronized void bildirim(int kod, String ad, int boy, String icerik) {
        int sayi = bildirimSay.getOrDefault(kod, 0) + 1;
        bildirimSay.put(kod, sayi);
        String onceki = bildirimSon.put(kod, icerik);
        // The count is incremented even when nothing is written. Example: a 31st call with the
        // same content is dropped, while a 31st call with new content is logged.
        if (sayi > 30 && icerik.equals(onceki)) return; /* ilk 30 + tüm değişimler yazılır */
        if (bildirimSatir >= 2000) return;
        bildirimSatir++;
        yaz("bildirim " + ad + " #" + sayi + " (" + boy + " B): " + icerik);
    }

    /* ─ 3) logcat — ADAS ile ilgili satırlar ─ */
    private static void logcatIzle() throws InterruptedException {
        /* Her turda yalnız önceki turda görülen son zamandan yeni satırlar alınır;
           10 dk'lık pencerede en fazla 150, toplamda en fazla 1500 satır yazılır. */
        long pencereBas = SystemClock.elapsedRealtime();
        // Tag counts since the last 5-minute summary.
        Map<String, Integer> etiketSay = new HashMap<>();
        // An empty string sorts before any timestamp, so the first pass considers every line.
        String son = "";
        long besDkBsl = pencereBas;
        int yazilan = 0, pencereYazilan = 0;
        // This stage has its own 1500-line cap as well as the shared budget.
        while (satir < SATIR_EN_COK && yazilan < 1500) {
            // The sleep comes first, so the first read happens 20 s after this stage starts.
            Thread.sleep(20000);
            long simdi = SystemClock.elapsedRealtime();
            if (simdi - pencereBas > 600_000) { pencereBas = simdi; pencereYazilan = 0; }
            String yeniSon = son;
            try {
                // -d dumps and exits, -v time prefixes each line with an 18-character "MM-DD
                // HH:MM:SS.mmm" timestamp, and -t limits the dump to the last 4000 lines.
                Process surec = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "4000"});
                BufferedReader oku = new BufferedReader(new InputStreamReader(surec.getInputStream()));
                String logSatiri;
                while ((logSatiri = oku.readLine()) != null) {
                    // Lines whose timestamp is not later than the newest one seen in the previous
                    // pass are skipped, including lines with an equal timestamp.
                    if (logSatiri.length() < 19 || logSatiri.substring(0, 18).compareTo(son) <= 0) continue; /* önceki turda görülenleri ele */
                    String zaman = logSatiri.substring(0, 18);
                    // The newest timestamp is tracked separately during the pass and applied to
                    // son only after the pass finishes.
                    if (zaman.compareTo(yeniSon) > 0) yeniSon = zaman;
                    if (logSatiri.contains("bramerio") || !LOG_ILGILI.matcher(logSatiri).find()) continue; /* kendi satırlarımız sayılmaz */
                    /* Etiket: 'zaman seviye/etiket(pid): mesaj' biçiminde ilk boşlukla '(' arası */
                    int bosluk = logSatiri.indexOf(' ', 18), parantez = logSatiri.indexOf('(', 19);
                    // For "01-02 03:04:05.678 D/Tag( 123): x" the first space from column 18 is
                    // before "D", so the tag is "D/Tag".
                    String etiket = bosluk > 0 && parantez > bosluk ? logSatiri.substring(bosluk + 1, parantez).trim() : "?";
                    // Every matching line is counted toward its tag, even after the line quota is
                    // used up.
                    etiketSay.put(etiket, etiketSay.getOrDefault(etiket, 0) + 1);
                    // Only the first 150 matches in each 10-minute window are written, each cut to
                    // 300 characters.
                    if (pencereYazilan < 150) { pencereYazilan++; yazilan++; yaz("logcat · " + (logSatiri.length() > 300 ? logSatiri.substring(0, 300) : logSatiri)); }
                }
                surec.destroy();
            } catch (Throwable t) {
                yaz("logcat okunamadı: " + Arac.kok(t));
                // Any read failure ends the logcat stage for good.
                return;
            }
            // The summary is checked after each 20 s pass, so it comes out at the first pass at
            // least 300000 ms after the previous one.
            if (simdi - besDkBsl >= 300_000 && !etiketSay.isEmpty()) {
                StringBuilder dokum = new StringBuilder();
                for (Map.Entry<String, Integer> e : etiketSay.entrySet()) dokum.append(e.getKey()).append('×').append(e.getValue()).append(' ');
                yaz("logcat 5 dk etiket sayımı: " + dokum.toString().trim());
                etiketSay.clear();
                besDkBsl = simdi;
            }
            // Updated only after a pass completes, because a failed pass returns above first.
            son = yeniSon;
        }
    }

    /** En fazla {@code azami} baytı onaltılık dizgiye dönüştür. */
    static String onaltilik(byte[] b, int bas, int son, int azami) {
        StringBuilder s = new StringBuilder();
        // bit is the exclusive end. Example: with length 300, bas 8 and azami 256, bit is 264,
        // bytes 8 to 263 are printed, and an ellipsis follows.
        int bit = Math.min(son, bas + azami);
        for (int i = bas; i < bit; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
            // A space is added after every fourth byte, counted from bas.
            if ((i - bas) % 4 == 3) s.append(' ');
        }
        if (son > bit) s.append('…');
        // trim removes the trailing space left after a full group of four bytes.
        return s.toString().trim();
    }

    /**
     * Maximum length of one chunk written by parcala.
     */
    private static final int SATIR_UZUN = 1200;

    private static void parcala(String aciklama, String metin) {
        int bsl = 0, parca = 1;
        // At most 40 chunks are written, which is 48000 characters. Anything beyond that is
        // dropped.
        while (bsl < metin.length() && parca <= 40) {
            // Chunk numbers appear only when the text needs more than one chunk. Example: 2500
            // characters become three lines, "x 1:", "x 2:" and "x 3:".
            yaz(aciklama + (metin.length() > SATIR_UZUN ? " " + parca : "") + ": " + metin.substring(bsl, Math.min(metin.length(), bsl + SATIR_UZUN)));
            bsl += SATIR_UZUN;
            parca++;
        }
    }

    /**
     * Synchronized so that several threads cannot together go past the line budget.
     */
    private static synchronized void yaz(String mesaj) {
        if (satir >= SATIR_EN_COK) return;
        satir++;
        // Messages longer than 1300 characters are cut and end with an ellipsis.
        Kutuk.yaz("ölçü 691: " + (mesaj.length() > 1300 ? mesaj.substring(0, 1300) + "…" : mesaj), true);
    }
}
