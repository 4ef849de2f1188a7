/*
 * Keeps the app updated from a per-channel version file. tur starts a background check; bak
 * fetches the version file, verifies its signature, downloads the package to private storage and
 * checks its size and SHA-256; kur then installs it through a PackageInstaller session. If the
 * session fails, or GuncelleAlici reports a rejection, androidKurucusu copies the package to
 * external app storage, opens the system install screen, and has androidKaydi log the foreground
 * app and matching logcat lines. Static volatile fields carry the shared state: yolda blocks
 * overlapping checks, hazir stops further checks once a verified package is ready, and durum holds
 * the latest status text. kur depends on bak having set apk first; without it, kur only clears
 * hazir.
 */
package com.bramerio.unite;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * OTA güncelleme. Kanalın sürüm dosyasına bakar, *imzasını* doğrular, paketi
 * arka planda indirip boy/SHA-256 ile doğrular, sonra *sessiz* kurar (Session API);
 * sessiz kurulum olmazsa Android'in Yükle ekranını açar.
 */
final class Guncelle {

    static final String ADRES = "https://updates.example/app/";
    /**
     * Set after the first signature check on an up-to-date version file has been logged, so later
     * checks in the same process skip that logging.
     */
    private static volatile boolean imzaOlculdu; // imzayı bir kez ölç — logu doldurma

    /**
     * Status text shown to the user, overwritten by each step here and by GuncelleAlici.
     */
    static volatile String durum = "bakılmadı";
    static volatile String yeniSurum = "";
    static volatile String notlar = "";
    /**
     * Once true, tur stops checking until it is cleared: by kur finding no package, by a failed
     * install screen, or by GuncelleAlici.
     */
    static volatile boolean hazir;      // indirildi + imzası doğrulandı + kurulmaya hazır
    /**
     * Verified package in private storage; only bak sets it, and only after its size and hash
     * match the version file.
     */
    private static File apk;
    /** Dış klasöre kopyalanıp doğrulanan paket (yoksa null). */
    static volatile File disApk;
    /** Hazırlanan paketin SHA-256 özeti. */
    static volatile String apkSha = "";
    static volatile long sonraEl;
    /**
     * True while a check thread runs, so tur never starts a second one.
     */
    private static volatile boolean yolda;

    /**
     * Elapsed-realtime marks for the start of the last check and the last failure; -1 means never
     * checked, so the first tur runs at once.
     */
    private static long sonBakEl = -1, sonHataEl;

    /** Hazır paket yoksa bir sonraki turda bekleme süresini beklemeden yeniden baktır. */
    static void yenidenBak() { if (!hazir) sonBakEl = -1; }

    /** Kurulmaya hazır paket; yoksa null. */
    static File apkDosyasi() { return apk != null && apk.exists() ? apk : null; }

    /** Gömülü ya da deneme kanalındaki cihaz "deneme", diğerleri "genel" kanalından alır. */
    static String kanal() { return Bulut.gomulu() || "deneme".equals(Bulut.kanal) ? "deneme" : "genel"; }

    /** Periyodik çağrılır — en çok 6 saatte bir, hatadan sonra 10 dakikada bir arka planda bakar. */
    static void tur(final Context ctx) {
        final long n = SystemClock.elapsedRealtime();
        if (yolda || hazir) return;
        // Skips while the last check is under 6 hours old, unless a failure came after it and is
        // over 10 minutes old. Example: check at 0, failure at 1 min, now 12 min: 11 min since the
        // failure, so the check runs again.
        if (sonBakEl >= 0 && n - sonBakEl <= 6 * 60 * 60_000L
                && (sonHataEl <= sonBakEl || n - sonHataEl <= 10 * 60_000L)) return;
        sonBakEl = n;
        // Set before the thread starts, so a tur call arriving right after this one already sees
        // it and returns.
        yolda = true;
        new Thread(new Runnable() { public void run() {
            try { bak(ctx); }
            catch (Throwable t) {
                sonHataEl = SystemClock.elapsedRealtime();
                durum = "✗ " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
                Kutuk.yaz("güncelleme: " + durum, true);
            } finally { yolda = false; }
        }}, "guncelle").start();
    }

    private static void bak(Context ctx) throws Exception {
        String kn = kanal();
        JSONObject j = new JSONObject(new String(
                indir(ADRES + "surum-" + kn + ".json?t=" + System.currentTimeMillis()), "UTF-8"));
        Ag.basari();
        // Bakılan kanalı bildir
        Sayac.bildir(ctx, kn);
        int vc = j.getInt("vc");
        if (vc <= BuildConfig.VERSION_CODE) { // bu sürümün vc'si — üstü yeni paket sayılır
            durum = "güncel (" + BuildConfig.VERSION_NAME + " · " + kn + ")";
            if (!imzaOlculdu && j.has("imza")) { // bir kez — günlük dolmasın
                imzaOlculdu = true;
                boolean ok = Imza.dogrula(Imza.mesaj(vc, j.optString("surum"), j.optString("apk"),
                        j.optLong("boy"), j.optString("sha256"), j.optString("notlar", "")),
                        j.optString("imza"));
                Kutuk.yaz("güncelleme: imza ölçüsü (vc" + vc + " · " + kn + ") "
                        + (ok ? "GEÇERLİ ✓" : "GEÇERSİZ ✗ — sıradaki sürüm kanaldan gelmez"), true);
            }
            return; // bizdekiyle aynı/eski — yeni paket yok
        }

        String apkAd = j.getString("apk");
        String sha = j.getString("sha256");
        long boy = j.getLong("boy");

        // The signed message covers version code, version name, package name, size, hash and
        // notes, so changing any of them in the version file makes verification fail.
        String msg = Imza.mesaj(vc, j.getString("surum"), apkAd, boy, sha, j.optString("notlar", ""));
        boolean imzaOk = Imza.dogrula(msg, j.optString("imza", ""));
        // İmza tutmazsa paketi İNDİRME — imzasız yük kurulmasın.
        if (!imzaOk) throw new IllegalStateException("güncelleme imzası tutmuyor (vc" + vc + ") — paket indirilmedi");

        // Paket adı sunucudan geliyor — yalnız güvenli karakterlerden oluşuyorsa kabul edilir
        String ad = apkAd.replaceAll("[^A-Za-z0-9._-]", "");
        // A name containing any character outside the allowed set is rejected, not silently
        // cleaned. Example: "../x.apk" becomes "..x.apk", which differs, so it throws; ".apk"
        // passes the filter but starts with a dot.
        if (ad.isEmpty() || !ad.equals(apkAd) || ad.startsWith("."))
            throw new IllegalStateException("paket adı geçersiz");
        Kutuk.yaz("güncelleme: " + j.optString("surum") + " imzası doğrulandı", true);
        File dir = new File(ctx.getFilesDir(), "guncelleme"); dir.mkdirs();
        { // eski sürümün artığı — her indirmede büyümesin
            // Everything except the expected name is deleted, including a leftover .yari file from
            // an interrupted download.
            File[] eski = dir.listFiles();
            if (eski != null) for (File dosya : eski)
                if (!dosya.getName().equals(ad)) dosya.delete();
        }
        File hedef = new File(dir, ad);

        // A file from an earlier run that still matches size and hash is reused; only a missing or
        // changed file is fetched again.
        if (!hedef.exists() || hedef.length() != boy || !sha256(hedef).equals(sha)) {
            durum = "indiriliyor " + j.optString("surum");
            Kutuk.yaz("güncelleme: " + j.optString("surum") + " (vc" + vc + ") indiriliyor · "
                    + (boy / (1024 * 1024)) + " MB · " + kn, true);
            // Downloads to a temporary name and renames only after verification, so hedef never
            // holds a partial or unverified package.
            File gecici = new File(dir, ad + ".yari");
            HttpURLConnection c = (HttpURLConnection) new URL(ADRES + ad).openConnection();
            c.setConnectTimeout(15_000); c.setReadTimeout(60_000);
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(gecici)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } finally { c.disconnect(); }
            // equals is case-sensitive, so only a lowercase hex sha256 in the version file can
            // match what sha256() returns.
            if (gecici.length() != boy || !sha256(gecici).equals(sha)) {
                gecici.delete();
                throw new IllegalStateException("paket doğrulanamadı (boy/sha256) — silindi");
            }
            if (!gecici.renameTo(hedef)) throw new IllegalStateException("paket yerine konamadı");
        }
        // hazir is written last, after apk, the hash and the notes, so a reader that sees it true
        // finds those already set.
        apk = hedef;
        // Özeti de sakla
        apkSha = sha;
        ctx.getSharedPreferences("nabiz", Context.MODE_PRIVATE).edit().putString("guncelleSha", sha).apply();
        yeniSurum = j.optString("surum", "vc" + vc);
        notlar = j.optString("notlar", "");
        hazir = true;
        durum = "hazır " + yeniSurum;
        Kutuk.yaz("güncelleme: " + yeniSurum + " hazır (doğrulandı) — araç dururken sorulacak", true);
    }

    /** SESSİZ kurulum (PackageInstaller oturumu); olmazsa Android'in kurucusuna düşer. */
    static void kur(Context ctx) {
        // With no package on disk, hazir is cleared so tur can look for one again.
        if (apk == null || !apk.exists()) { hazir = false; durum = "paket yok"; return; }
        final Context ac = ctx.getApplicationContext();
        // Local copy, so the install thread keeps using this file even if apk changes meanwhile.
        final File f = apk;
        durum = "kuruluyor " + yeniSurum;
        Kutuk.yaz("güncelleme: " + yeniSurum + " kuruluyor", true);
        Bulut.kutukSimdi = true;
        new Thread(new Runnable() { public void run() {
            try {
                PackageInstaller pi = ac.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sp.setAppPackageName(ac.getPackageName());
                sp.setSize(f.length());
                int id = pi.createSession(sp);
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    // The whole file goes into one session entry, declared with its exact length;
                    // fsync flushes it before commit.
                    try (OutputStream os = s.openWrite("bramerio.apk", 0, f.length());
                         InputStream in = new FileInputStream(f)) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) > 0) os.write(b, 0, n);
                        s.fsync(os);
                    }
                    Intent bildir = new Intent(ac, GuncelleAlici.class);
                    // commit returns at once; the outcome arrives later in GuncelleAlici. Using
                    // the session id as request code keeps PendingIntents of different sessions
                    // apart.
                    s.commit(PendingIntent.getBroadcast(ac, id, bildir,
                            PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                } catch (Throwable t) {
                    // Yarım kalan oturum bırakılmaz; hata aşağıda kurucuya devredilir.
                    try { pi.abandonSession(id); } catch (Throwable ignored) {}
                    // Rethrown so the outer catch falls back to the system install screen too; a
                    // createSession failure reaches that catch directly, with no session to
                    // abandon.
                    throw t;
                }
            } catch (Throwable t) {
                // Sessiz kurulamadı → Android'in kurucusuna devret
                StackTraceElement[] yigin = t.getStackTrace();
                Kutuk.yaz("güncelleme: sessiz kurulum olmadı · " + t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : " " + t.getMessage())
                        + (yigin.length > 0 ? " · " + yigin[0] : ""), true);
                androidKurucusu(ac, f);
            }
        }}, "guncelle-kur").start();
    }

    /** Android'in kendi kurucusu (Yükle ekranı) — kullanıcı onayı gerekir. */
    static void androidKurucusu(Context ctx, File f) {
        // The copy's outcome is left only in disApk; the install intent below is built from the
        // file name either way.
        disaKopyala(ctx, f); // önce dış klasöre kopyala
        boolean izinVar = false;
        // Only logged; the install screen is opened whether or not the permission is held.
        try { izinVar = ctx.getPackageManager().canRequestPackageInstalls(); } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(GuncelleSaglayici.adres(ctx, f.getName()), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    .putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
            ctx.startActivity(i);
            durum = "Android'in Yükle ekranında onay bekleniyor";
            Kutuk.yaz("güncelleme: Android'in Yükle ekranı açıldı · bilinmeyen kaynak izni "
                    + (izinVar ? "VAR" : "yok"), true);
            androidKaydi(ctx);
        } catch (Throwable t) {
            // Cleared so the next tur can check and download again.
            hazir = false;
            durum = "✗ kurulamadı: " + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " " + t.getMessage());
            Kutuk.yaz("güncelleme: Yükle ekranı da açılamadı · " + durum, true);
        }
    }

    /** Paketi dış uygulama klasörüne kopyalar ve doğrular; başarılıysa disApk'e koyar. */
    static void disaKopyala(Context ctx, File f) {
        // Reset first, so a failed copy never leaves an older path here.
        disApk = null;
        File[] dirs;
        try { dirs = ctx.getExternalFilesDirs("guncelleme"); } catch (Throwable td) { dirs = null; }
        // Only a null array ends here; an array of only null entries falls through the loop to the
        // closing log line.
        if (dirs == null) { Kutuk.yaz("güncelleme: dış klasör yok — iç klasörden verilecek", true); return; }
        for (File dir : dirs) {
            // Entries are null for storage volumes that are not currently available.
            if (dir == null) continue;
            try {
                dir.mkdirs();
                { // eski sürümün artığı
                    File[] eski = dir.listFiles();
                    if (eski != null) for (File d : eski)
                        if (!d.getName().equals(f.getName())) d.delete();
                }
                File h = new File(dir, f.getName());
                // Copies only when missing or of a different length; a same-length file is still
                // hashed below before use.
                if (!h.exists() || h.length() != f.length()) {
                    try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(h)) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    }
                }
                // The first directory holding a verified copy wins; later directories are not
                // touched.
                if (h.length() == f.length() && sha256(h).equals(sha256(f))) {
                    disApk = h;
                    Kutuk.yaz("güncelleme: paket dış klasöre kopyalandı · " + h.getAbsolutePath(), true);
                    return;
                }
                h.delete(); // eksik/bozuk kopya — sıradaki klasöre geç
            } catch (Throwable dt) {
                // tek klasör yüzünden döngüyü bırakma, sıradakine geç
                Kutuk.yaz("güncelleme: dış klasöre kopyalanamadı · " + dir + " · " + dt.getClass().getSimpleName(), true);
            }
        }
        Kutuk.yaz("güncelleme: dış kopya yok — iç klasörden verilecek", true);
    }

    /** Yükle ekranından sonra ön plandaki uygulamayı ~25 sn izler, sonra logcat'ten
     *  kurulumla ilgili satırları günlüğe yazar. Ayrı iş parçacığında çalışır. */
    private static void androidKaydi(Context ctx) {
        new Thread(new Runnable() { public void run() {
            try {
                String onceki = "";
                // One sample per second, logging only when the foreground app changes, so 25
                // samples give about 25 seconds.
                for (int i = 0; i < 25; i++) {   // ~25 sn izle
                    Thread.sleep(1000);
                    String on;
                    try { on = Olcu67.onPlan(ctx); } catch (Throwable t) { on = ""; }
                    if (!on.equals(onceki)) {
                        Kutuk.yaz("güncelleme: " + (i + 1) + ". sn ön planda " + on, true);
                        onceki = on;
                    }
                }
                Thread.sleep(5000);
                // -d dumps the buffer and exits, and -t 3000 limits it to the last 3000 lines, so
                // the read loop below ends.
                Process pr = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "3000"});
                BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String satir; ArrayList<String> kap = new ArrayList<>();
                while ((satir = br.readLine()) != null) {
                    String l = satir.toLowerCase(Locale.US);
                    // Lines containing "bramerio.unite/" are excluded even when they mention
                    // install.
                    boolean ilgili = (l.contains("install") || l.contains("packageinstaller")
                            || l.contains("bramerio.unite.guncelleme"))
                            && !l.contains("bramerio.unite/");
                    // SELinux reddi satırları
                    if (!ilgili && l.contains("avc: denied")
                            && (l.contains("platform_app") || l.contains("packageinstaller")
                            || l.contains("bramerio") || l.contains("guncelleme"))) ilgili = true;
                    if (ilgili) kap.add(satir);
                }
                pr.destroy();
                int bas = Math.max(0, kap.size() - 25);
                Kutuk.yaz("güncelleme: Android kurulum kaydı " + kap.size() + " satır"
                        + (bas > 0 ? " (son 25)" : ""), true);
                for (int i = bas; i < kap.size(); i++) {
                    String s = kap.get(i);
                    // Each line is cut to 220 characters.
                    Kutuk.yaz("güncelleme: ak · " + (s.length() > 220 ? s.substring(0, 220) : s), true);
                }
            } catch (Throwable t) { Kutuk.yaz("güncelleme: Android kaydı okunamadı · " + t.getClass().getSimpleName(), true); }
        }}, "guncelle-kayit").start();
    }

    /**
     * Reads the whole response into memory, with 10 s connect and 15 s read timeouts and caching
     * turned off.
     */
    private static byte[] indir(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10_000); c.setReadTimeout(15_000); c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        } finally { c.disconnect(); }
    }

    /**
     * Streams the file in 64 KB blocks and returns the digest as 64 lowercase hex characters.
     */
    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // Masking gives 0..255, so each byte yields exactly two digits, e.g. -1 becomes "ff".
        for (byte x : d.digest()) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private Guncelle() {}
}
