/*
 * Runs a read-only camera diagnostic on a low-priority background thread and writes what it finds
 * to the log through Kutuk. tur is meant to be called repeatedly: it throttles calls and starts a
 * worker that runs isle. isle waits 25 seconds after its first run, then runs every probe once.
 * After that, every 5 seconds it re-reads system properties and logs only when the arcsoft.avm
 * lines change. All output goes through bir and yaz, which cap the log at 40 lines of at most 900
 * characters. The static fields below hold timing and budget state shared between the calling
 * thread and the worker.
 */
package com.bramerio.unite;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ÖLÇÜ 360 — 360 kamera keşfi (yalnız gözler, bulduklarını kütüğe döker):
 *  · kamera düğümleri (/dev/video14..17 izin/uid/gid/selinux/erişim)
 *  · video4linux aygıt adları
 *  · AVM/arcsoft/kamera/video/evs özellikleri açılışta ve arcsoft.avm DEĞİŞTİKÇE
 *  · 360 paketi (com.saicmotor.hmi.aroundview — sürüm, bileşenler, servisler)
 *  · ekranlar, gösterge yöneticisi (vendorinstrumentcluster), kalibrasyon dosyası
 * Hiçbir komut vermeyiz, hiçbir özelliği değiştirmeyiz.
 */
final class Olcu360 {

    /**
     * Time the last worker was started. Volatile because tur reads it on the caller's thread.
     */
    private static volatile long sonBak;
    /**
     * True while a worker runs. It is cleared in a finally block, so a throw inside isle cannot
     * block later rounds.
     */
    private static volatile boolean calisiyor;
    /**
     * Set once the full probe sweep has been written.
     */
    private static boolean yazildi;
    /**
     * basEl is the time isle first ran, with 0 meaning never. sonProp is the time of the last
     * property read.
     */
    private static long basEl, sonProp;
    /**
     * Count of lines written so far, checked against the budget of 40.
     */
    private static int satir;
    /**
     * The arcsoft.avm lines from the previous property read, used to detect a change.
     */
    private static String sonAvm = "";

    static void tur(final Context c) {
        final long simdi = SystemClock.elapsedRealtime();

        // Returns early if a worker is still running, if the sweep is done and the 40-line budget
        // is spent, or if less than 5 seconds have passed since the last start. The 5-second check
        // applies only once basEl is set, so the very first call always starts a worker.
        if (calisiyor || (yazildi && (satir >= 40)) ||
            ((basEl != 0) && (simdi - sonBak < 5000))) {
            return;
        }

        sonBak = simdi;
        calisiyor = true;

        // Every throwable from isle is swallowed here. The finally block still clears calisiyor.
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                isle(c.getApplicationContext());
            } catch (Throwable t) {
            } finally { calisiyor = false; }
        }}, "olcu360");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void isle(Context c) {
        long now = SystemClock.elapsedRealtime();

        if (basEl == 0) {
            basEl = now;
        }

        if (!yazildi) {
            // The first isle run only records basEl. For example, with basEl=1000 and now=20000,
            // 19000 < 25000, so the call returns without logging.
            if ((now - basEl) < 25000) {
                return;
            }

            // Set before the probes run, so the full sweep happens only once. bir catches each
            // probe's own failure.
            yazildi = true;
            bir("aygıt", new Probe() { public String produce() throws Throwable { return aygitlar(); }});
            bir("sys", new Probe() { public String produce() throws Throwable { return sysAdlar(); }});
            bir("özellik", new Probe() { public String produce() throws Throwable { return ozellikler(true); }});
            bir("paket", new Probe() { public String produce() throws Throwable { return paket(c); }});
            bir("ekran", new Probe() { public String produce() throws Throwable { return ekranlar(c); }});
            bir("gösterge", new Probe() { public String produce() throws Throwable { return gosterge(); }});
            bir("kalibrasyon", new Probe() { public String produce() { return dosya("/configure/camera_calibdata.bin"); }});

            // Starts the 5-second spacing for the periodic property reads.
            sonProp = now;

            return;
        }

        if ((now - sonProp) < 5000) {
            return;
        }

        if (satir >= 40) {
            return;
        }

        sonProp = now;
        // ozellikler(false) returns null when nothing changed. bir then writes nothing, and no
        // line of the budget is used.
        bir("özellik", new Probe() { public String produce() throws Throwable { return ozellikler(false); }});
    }

    private interface Probe {
        String produce() throws Throwable;
    }

    /**
     * A null result means there is nothing to report. An exception becomes a "HATA" line carrying
     * the root cause from Arac.kok.
     */
    private static void bir(String ad, Probe p) {
        try {
            String s = p.produce();

            if (s != null) {
                yaz(ad + ": " + s);
            }
        } catch (Throwable t) {
            yaz(ad + ": HATA " + Arac.kok(t));
        }
    }

    private static void yaz(String s) {
        if (satir >= 40) {
            return;
        }

        satir++;

        // Long results are cut to 900 characters and an ellipsis is appended.
        s = (s.length() > 900) ? s.substring(0, 900) + "…" : s;
        Kutuk.yaz("ölçü 360: " + s, true);
    }

    private static String aygitlar() throws Throwable {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        String src = "liste";
        // Lists /dev first. If that fails, the video4linux sysfs entries are used instead, since
        // they carry the same "videoN" names.
        String[] dev = new File("/dev").list();

        if (dev == null) {
            src = "tek tek (/dev listelenemedi)";
            dev = new File("/sys/class/video4linux").list();
        }

        if (dev != null) {
            for (String d : dev) {
                if (d.startsWith("video")) {
                    try {
                        // The numeric suffix becomes the id, so "video14" gives 14. Names with a
                        // non-numeric suffix are skipped.
                        ids.add(Integer.parseInt(d.substring(5)));
                    } catch (Throwable t) {}
                }
            }
        }

        // 14-17 düğümleri listelenemese bile denenir
        for (int i = 14; i <= 17; i++) {
            // The TreeSet removes duplicates, so nodes 14 to 17 are added once each and kept in
            // ascending order.
            ids.add(i);
        }

        TreeMap<Integer, String> sonuc = new TreeMap<Integer, String>();
        int dortUn = 0;

        for (int id : ids) {
            String yol = "/dev/video" + id;
            String satirBak;

            try {
                StructStat st = Os.stat(yol);

                // Only the permission bits are kept and printed in octal. A character device with
                // mode 020660 gives "660", followed by the uid and gid.
                satirBak = String.format(Locale.ROOT, "%o u%d g%d", st.st_mode & 07777, st.st_uid, st.st_gid);

                // Counts only nodes 14 to 17 whose stat succeeded.
                if ((id >= 14) && (id <= 17)) {
                    dortUn++;
                }
            } catch (Throwable t) {
                satirBak = "stat " + Arac.kok(t);
            }

            String se = "";

            try {
                byte[] b = Os.getxattr(yol, "security.selinux");
                // The xattr value can end in NUL bytes. These are stripped so the context prints
                // cleanly.
                se = " " + new String(b, "UTF-8").replace("\0", "").trim();
            } catch (Throwable t) {
                se = " se:" + Arac.kok(t);
            }

            boolean oku = false;

            try {
                oku = Os.access(yol, OsConstants.R_OK);
            } catch (Throwable t) {}

            boolean yaz = false;

            try {
                yaz = Os.access(yol, OsConstants.W_OK);
            } catch (Throwable t) {}

            // Every value ends in two access flags: "R" or "-" for read, then "W" or "-" for
            // write.
            sonuc.put(id, satirBak + se + (oku ? " R" : " -") + (yaz ? "W" : "-"));
        }

        StringBuilder sb = new StringBuilder(sonuc.size() + " aygıt · " + src);
        StringBuilder diger = new StringBuilder();

        for (Map.Entry<Integer, String> e : sonuc.entrySet()) {
            if ((e.getKey() >= 14) && (e.getKey() <= 17)) {
                sb.append(" · video" + e.getKey() + ' ' + e.getValue());
            } else {
                // diğer düğümler yalnız numara ve erişimle (R/W) yazılır; stat alınamayanlar "?" ile
                String v = e.getValue();
                // The last two characters are the access flags. A readable and writable video3
                // prints "3:RW", one with no access prints "3", and a failed stat prints "3?".
                String erisim = v.substring(v.length() - 2);

                diger.append(((diger.length() == 0) ? "" : ",") + e.getKey() +
                    (v.startsWith("stat ") ? "?" : (("--".equals(erisim)) ? "" : (":" + erisim))));
            }
        }

        if (diger.length() > 0) {
            sb.append(" · diğer " + diger);
        }

        // biz kimiz — uid ve SELinux bağlamı
        String con = "?";

        try {
            // Reads this process's own SELinux context, so the node labels can be compared against
            // it.
            BufferedReader ctx = new BufferedReader(new FileReader("/proc/self/attr/current"));
            try {
                String l = ctx.readLine();

                if (l != null) {
                    con = l.replace("\0", "").trim();
                }
            } finally { ctx.close(); }
        } catch (Throwable t) {
            con = Arac.kok(t);
        }

        sb.append(" · biz uid" + android.os.Process.myUid() + ' ' + con);

        // Prints "14-17 VAR" only when all four nodes could be stat'd; otherwise it prints a count
        // such as "3/4".
        sb.append((dortUn == 4) ? " · 14-17 VAR" : (" · 14-17 " + dortUn + "/4"));

        return sb.toString();
    }

    private static String sysAdlar() throws Throwable {
        File vv = new File("/sys/class/video4linux");

        String[] sub = vv.list();

        if (sub == null) {
            return "video4linux yok/okunamadı";
        }

        Arrays.sort(sub);

        StringBuilder sb = new StringBuilder();

        for (String s : sub) {
            String ad = "";

            try {
                // Each video4linux entry exposes its device name in a "name" file. A missing name
                // becomes "?" and a read failure shows the cause in parentheses.
                BufferedReader br = new BufferedReader(new FileReader(new File(vv, s + "/name")));
                try { ad = br.readLine(); } finally { br.close(); }

                ad = (ad == null) ? "?" : ad.trim();
            } catch (Throwable t) {
                ad = "(" + Arac.kok(t) + ")";
            }

            sb.append(((sb.length() == 0) ? "" : " · ") + s + '=' + ad);
        }

        return (sb.length() == 0) ? "boş" : sb.toString();
    }

    private static String ozellikler(boolean ilk) throws Throwable {
        // getprop prints every system property. stderr is merged in, so error text is filtered
        // along with the normal output.
        Process p = new ProcessBuilder(new String[]{ "getprop" }).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        StringBuilder avm = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

        try {
            for (;;) {
                String s = br.readLine();

                if (s == null) {
                    break;
                }

                String sk = s.toLowerCase(Locale.ROOT);

                // arcsoft.avm lines are collected separately for change detection. They also match
                // "avm", so they appear in the general list as well.
                if (sk.contains("arcsoft.avm")) {
                    avm.append(s.trim() + ' ');
                }

                boolean ilgili = sk.contains("avm") || sk.contains("arcsoft") ||
                    sk.contains("camera") || sk.contains("video") ||
                    sk.contains("evs") || sk.contains("cluster") ||
                    sk.contains("ipk") || sk.contains("aroundview");

                if (ilgili) {
                    sb.append(s.trim() + ' ');
                }
            }
        } finally {
            br.close();

            // The output is read and the reader closed before waiting on and destroying the
            // process.
            try { p.waitFor(); } catch (Throwable t) {}

            p.destroy();
        }

        String bu = avm.toString().trim();
        // sonAvm is updated on every call, including the first sweep. The first periodic read
        // therefore compares against the sweep's values.
        boolean degisti = !bu.equals(sonAvm);

        sonAvm = bu;

        // The first sweep always returns the whole relevant list, whether or not anything changed.
        if (ilk) {
            return (sb.length() == 0) ? "ilgili özellik YOK" : sb.toString().trim();
        }

        if (!degisti) {
            return null;
        }

        return "arcsoft.avm değişti → " + (bu.isEmpty() ? "(boş)" : bu);
    }

    private static String paket(Context c) throws Throwable {
        PackageManager pm = c.getPackageManager();
        PackageInfo pi;

        try {
            // These flags fill the activity, receiver and service arrays. NameNotFoundException
            // means the package is not installed.
            pi = pm.getPackageInfo("com.saicmotor.hmi.aroundview",
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return "com.saicmotor.hmi.aroundview YOK";
        }

        // The "uid" label shows sharedUserId, which prints "null" when the package declares none.
        StringBuilder sb = new StringBuilder("com.saicmotor.hmi.aroundview " + pi.versionName + '/' + pi.versionCode + " · uid " + pi.sharedUserId + " · etkin " + ((pi.applicationInfo != null) && pi.applicationInfo.enabled));

        sb.append(" · etkinlik " + ((pi.activities == null) ? 0 : pi.activities.length) + " · servis " +
            ((pi.services == null) ? 0 : pi.services.length) + " · alıcı " +
            ((pi.receivers == null) ? 0 : pi.receivers.length));

        try {
            // getComponentEnabledSetting returns an integer state constant, which is logged raw.
            int st = pm.getComponentEnabledSetting(new ComponentName("com.saicmotor.hmi.aroundview", "com.saicmotor.hmi.aroundview.car.CarBroadcastReceiver"));

            sb.append(" · CarBroadcastReceiver durum " + st);
        } catch (Throwable t) {
            sb.append(" · CarBroadcastReceiver " + Arac.kok(t));
        }

        if (pi.services != null) {
            sb.append(" · servisler:");

            for (ServiceInfo si : pi.services) {
                // The package prefix is removed from each service class name to keep the line
                // short.
                sb.append(' ' + si.name.replace("com.saicmotor.hmi.aroundview", ""));
            }
        }

        return sb.toString();
    }

    private static String ekranlar(Context c) throws Throwable {
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        StringBuilder sb = new StringBuilder();

        for (Display d : dm.getDisplays()) {
            Point sz = new Point();

            d.getRealSize(sz);

            // getRealSize gives the full physical size of the display. Each display's id, name,
            // size and flag bits are joined with " · ".
            sb.append(((sb.length() == 0) ? "" : " · ") + d.getDisplayId() + ' ' + d.getName() + ' ' + sz.x + 'x' + sz.y + " bayrak " + d.getFlags());
        }

        return (sb.length() == 0) ? "ekran yok" : sb.toString();
    }

    private static String gosterge() throws Throwable {
        // A null car object is reported as the car service not being connected.
        Object car = Arac.carNesnesi();

        if (car == null) {
            return "araç hizmeti bağlı değil";
        }

        Object cm;

        try {
            // The manager is looked up by reflection using its string name. Any failure is
            // reported with its root cause.
            cm = car.getClass().getMethod("getCarManager", String.class).invoke(car, "vendorinstrumentcluster");
        } catch (Throwable t) {
            return "vendorinstrumentcluster alınamadı " + Arac.kok(t);
        }

        if (cm == null) {
            return "vendorinstrumentcluster YOK (null)";
        }

        StringBuilder sb = new StringBuilder(cm.getClass().getName() + " ·");
        TreeSet<String> ad = new TreeSet<String>();

        // Collects the names of the manager class's own public methods. The TreeSet sorts them and
        // merges overloads into one name.
        for (Method m : cm.getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers())) {
                ad.add(m.getName());
            }
        }

        for (String n : ad) {
            sb.append(' ' + n);
        }

        return sb.toString();
    }

    private static String dosya(String yol) {
        File f = new File(yol);

        // Reports only whether the file exists, its size in bytes and whether it is readable. The
        // file is never opened.
        return yol + (!f.exists() ? " YOK" : (" VAR " + f.length() + " B" + (f.canRead() ? " okunur" : " okunamaz")));
    }

}
