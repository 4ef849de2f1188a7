package com.bramerio.unite;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Haritayı sunucudan ya da takılı bir USB bellekten alıp uygulamanın klasörüne kurar.
 * Sunucudaki sürüm defteri diskteki yerel defterle karşılaştırılır; farklıysa parçalar
 * indirilir ya da kopyalanır, boy ve SHA-256 ile denetlenerek yerine konur.
 */
final class HaritaIndir {
    /** Haritanın durduğu adres. */
    static final String ADRES = "https://sunucu.example/unite/harita4/";
    /** Başarılı bir yoklamadan sonra sürüm defterinin yeniden yoklanma aralığı. */
    static final long YOKLA_MS = 6L * 60L * 60L * 1000L;
    /** Başarısız bir yoklamadan sonra yeniden denemeden önce beklenen süre. */
    static final long HATA_BEKLE_MS = 2L * 60L * 1000L;

    /**
     * These are set in hazirla(). Until then, belki() returns at once.
     */
    private static File klasor;
    private static File eski;
    private static Context ctx;

    /** Kurulu harita. Henüz yoksa boş durur. */
    static volatile Harita harita = new Harita();
    /** Gösterilecek durum metni. */
    static volatile String durum = "harita yok";
    /**
     * This flag allows one background job at a time, whether USB scan or server poll.
     */
    private static volatile boolean calisiyor = false;
    /**
     * A value of 0 means the server has never been polled, so the first mode-0 call polls at once.
     */
    private static long sonYoklamaEl = 0L;
    private static boolean sonBasarili = false;
    /** Son USB taramasının zamanı. */
    private static long sonUsbEl = 0L;

    static void hazirla(Context c) {
        File d = c.getExternalFilesDir("harita4");
        klasor = (d != null) ? d : new File(c.getFilesDir(), "harita4");
        /* Sürüm 3 klasörü yalnız okunur, sürüm 4 henüz yoksa ona düşülür. */
        File e = c.getExternalFilesDir("harita3");
        eski = (e != null) ? e : new File(c.getFilesDir(), "harita3");
        // Only the version 4 folder is created. The version 3 folder is only read.
        klasor.mkdirs();
        ctx = c.getApplicationContext();
        /* Diski çağıranın iş parçacığında okumamak için ayrı iş parçacığında yüklenir. */
        if (calisiyor) return;   // süren indirme/kurma bitince kendisi yükler
        calisiyor = true;   // yükleme de tek iş sayılır: bitene dek belki() yeni iş başlatmaz
        new Thread(new Runnable() { public void run() { try {
            // A successful USB install has already called yukle() inside kur(), so loading again
            // is skipped.
            try { if (usbBak()) return; } catch (Throwable t) { Kutuk.yaz("harita USB: " + Arac.kok(t), true); }
            yukle();
        } finally { calisiyor = false; } } }, "harita-yukle").start();
    }

    /**
     * Arada bir çağrılır: en çok 30 saniyede bir USB'ye bakar; mode 0 ise
     * sunucudaki sürüm defterini de zamanı geldiğinde yoklar.
     */
    static void belki(final int mode) {
        if (klasor == null || calisiyor) return;
        final long imdi = SystemClock.elapsedRealtime();

        /* USB taraması en çok 30 saniyede bir. */
        if (imdi - sonUsbEl >= 30000L) {
            // A call that starts a USB scan never polls the server as well. The poll waits for a
            // later call.
            sonUsbEl = imdi;
            calisiyor = true;
            new Thread(new Runnable() { public void run() {
                try { usbBak(); }
                catch (Throwable t) { Kutuk.yaz("harita USB: " + Arac.kok(t), true); }
                finally { calisiyor = false; }
            } }, "harita-usb").start();
            return;
        }

        /* Sunucu yalnız mode 0 iken yoklanır. */
        if (mode != 0) return;
        // After a success the wait is 6 h (21,600,000 ms). After a failure it is 2 min (120,000
        // ms).
        if (sonYoklamaEl != 0L && imdi - sonYoklamaEl < (sonBasarili ? YOKLA_MS : HATA_BEKLE_MS)) return;
        // The time is stamped before the job starts, so a slow poll still counts from its start.
        sonYoklamaEl = imdi;
        calisiyor = true;
        new Thread(new Runnable() { public void run() {
            try {
                sonBasarili = yokla();
            } catch (Throwable t) {
                sonBasarili = false;
                durum = "harita indirilemedi: " + Arac.kok(t);
                Kutuk.yaz(durum, true);
            } finally {
                calisiyor = false;
            }
        } }, "harita-indir").start();
    }

    private static void yukle() {
        try {
            File k = klasor;
            File surum = new File(k, "surum.json");
            // The version 3 folder is used only when version 4 has no manifest.
            if (!surum.exists() && eski != null && new File(eski, "surum.json").exists()) {
                k = eski;
                surum = new File(k, "surum.json");
                Kutuk.yaz("harita: sürüm 4 henüz yok, eski sürüm 3 okunuyor (yokuş görünmez)", true);
            }
            if (!surum.exists()) {
                durum = "harita yok (internet bekleniyor)";
                Kutuk.yaz("harita: diskte yok, internet gelince indirilecek", true);
                return;
            }
            JSONObject jo = new JSONObject(new String(Harita.oku(new FileInputStream(surum)), "UTF-8"));
            JSONArray dosyalar = jo.getJSONArray("dosyalar");
            Harita yeniHarita = new Harita();
            for (int i = 0; i < dosyalar.length(); i++) {
                String ad = guvenliAd(dosyalar.getJSONObject(i).getString("ad"));
                // Every part listed in the manifest must exist. A missing one throws before the
                // current map is touched.
                yeniHarita.ekle(ad, Harita.oku(new FileInputStream(new File(k, ad + ".bin"))));
            }
            // The map is replaced whole, only after every part has loaded.
            harita = yeniHarita;
            durum = yeniHarita.durum;
            Kutuk.yaz("harita: yüklendi · " + yeniHarita.durum, true);
        } catch (Throwable t) {
            durum = "harita okunamadı: " + Arac.kok(t);
            Kutuk.yaz(durum, true);
        }
    }

    /** Sunucudaki defterle elimizdekini yokluyoruz, değiştiyse yenisini de çekiyoruz. */
    private static boolean yokla() throws Exception {
        JSONObject uzak = new JSONObject(new String(al(ADRES + "surum.json"), "UTF-8"));
        /* Tarih aynıysa ve harita yüklüyse yapacak iş yok. */
        if (uzak.getInt("tarih") == yerelTarih() && !harita.bos()) return true;
        return kur(uzak, null);
    }

    /** Elimizdeki yerel defterin tarihini döner, yok ya da bozuksa 0. */
    private static int yerelTarih() {
        try {
            JSONObject jo = new JSONObject(new String(Harita.oku(
                    new FileInputStream(new File(klasor, "surum.json"))), "UTF-8"));
            return jo.getInt("tarih");
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Takılı depolamalarda (USB) bir harita arar; yereldekinden yeniyse ya da
     * yüklü harita yoksa onu kurar.
     */
    private static boolean usbBak() throws Exception {
        if (ctx == null) return false;
        File[] depolar = ctx.getExternalFilesDirs(null);
        /* Uygulamanın iç depolaması atlanır. */
        File benim = ctx.getExternalFilesDir(null);
        if (depolar == null) return false;
        for (File d : depolar) {
            if (d == null || d.equals(benim)) continue;
            /* Android/data/<paket>/files'tan dört basamak yukarı, depolamanın köküne çıkılır. */
            File kok = d.getParentFile() == null ? null : d.getParentFile().getParentFile();
            kok = kok == null ? null : kok.getParentFile();
            kok = kok == null ? null : kok.getParentFile();
            File[] adaylar = {
                kok == null ? null : new File(kok, "EVB-HARITA4"),
                new File(d, "harita4"),
            };
            for (File aday : adaylar) {
                if (aday == null || aday.equals(klasor)) continue;
                File surum = new File(aday, "surum.json");
                if (!surum.canRead()) continue;
                JSONObject usb = new JSONObject(new String(Harita.oku(new FileInputStream(surum)), "UTF-8"));
                int yerel = yerelTarih();
                // USB data is installed only if it is strictly newer, or if no map is loaded. The
                // first readable manifest decides, and later candidates are not checked.
                if (usb.getInt("tarih") <= yerel && !harita.bos()) return false;
                Kutuk.yaz("harita USB: " + aday.getPath() + " · " + usb.getInt("tarih")
                        + " (ünitede " + (yerel == 0 ? "yok" : yerel) + ") ⇒ kopyalanıyor", true);
                return kur(usb, aday);
            }
        }
        return false;
    }

    /**
     * Bir sürüm defterine göre parçaları kurar; kaynak null ise sunucudan indirir, değilse
     * USB klasöründen kopyalar. Her parça açıldıktan sonra boy ve SHA-256 ile denetlenir,
     * sonra yerine konur.
     */
    private static boolean kur(JSONObject uzak, File kaynak) throws Exception {
        File surum = new File(klasor, "surum.json");
        int yerel = yerelTarih();
        JSONArray dosyalar = uzak.getJSONArray("dosyalar");

        Kutuk.yaz("harita: " + (kaynak == null ? "sunucuda " : "USB'de ") + uzak.getInt("tarih")
                + ", ünitede " + (yerel == 0 ? "yok" : yerel) + " ⇒ "
                + (kaynak == null ? "indiriliyor" : "kopyalanıyor"), true);

        for (int i = 0; i < dosyalar.length(); i++) {
            JSONObject d = dosyalar.getJSONObject(i);
            String ad = guvenliAd(d.getString("ad"));
            String gz = guvenliAd(d.getString("gz"));
            File son = new File(klasor, ad + ".bin");

            /* Diskteki parça boyu ve SHA'sı tutuyorsa atlanır. */
            if (son.exists() && son.length() == d.getLong("boy")
                    && sha256(son).equals(d.getString("sha256"))) continue;

            // The compressed part is kept across download failures so indir() can resume from its
            // length; one that does not unpack is deleted. A USB copy overwrites it.
            File parca = new File(klasor, gz + ".parca");
            if (kaynak == null) {
                indir(ADRES + gz, parca, d.getLong("gzBoy"), ad);
            } else {
                /* Belleğe almadan diskten diske kopyalanır. */
                try (InputStream in = new FileInputStream(new File(kaynak, gz));
                     OutputStream out = new FileOutputStream(parca)) {
                    byte[] b = new byte[65536];
                    int r; while ((r = in.read(b)) > 0) out.write(b, 0, r);
                }
            }

            /* Açılan dosya önce ayrı bir yere yazılır, denetlenince yerine konur. */
            File yeni = new File(klasor, ad + ".bin.yeni");
            try (InputStream in = new GZIPInputStream(new FileInputStream(parca), 65536);
                 OutputStream out = new FileOutputStream(yeni)) {
                byte[] b = new byte[65536];
                int r; while ((r = in.read(b)) > 0) out.write(b, 0, r);
            } catch (IOException ex) { parca.delete(); throw ex; }   // açılamayan parça yeniden alınsın
            parca.delete();
            // The size and hash of the unpacked file must both match the manifest, or the file is
            // deleted and the install stops.
            if (yeni.length() != d.getLong("boy") || !sha256(yeni).equals(d.getString("sha256"))) {
                yeni.delete();
                throw new IllegalStateException(ad + " doğrulanamadı (sha256)");
            }
            // The checked file replaces the old part only after verification, so a bad download
            // never overwrites a good part.
            if (!yeni.renameTo(son)) throw new IllegalStateException(ad + " yerine konamadı");
        }

        /* Tüm parçalar yerine konduktan sonra defter yazılır. */
        File gecici = new File(klasor, "surum.json.yeni");
        try (OutputStream out = new FileOutputStream(gecici)) {
            out.write(uzak.toString().getBytes("UTF-8"));
        }
        // The manifest is written last, through a temp file. If the run stops earlier, the old
        // manifest stays, the next poll sees a different date, and parts that already match are
        // skipped.
        if (!gecici.renameTo(surum)) throw new IllegalStateException("surum.json yazılamadı");
        Kutuk.yaz("harita: " + (kaynak == null ? "indirildi" : "USB'den kuruldu") + " · " + uzak.getInt("tarih"), true);
        yukle();
        return true;
    }

    /** Parçayı indirir; yarım kalmış bir dosya varsa kaldığı yerden sürdürür. */
    private static void indir(String adres, File kayit, long toplamBoy, String ad) throws Exception {
        long baslangic = kayit.exists() ? kayit.length() : 0;
        // A file longer than expected cannot be a prefix, so it is discarded. A file of exactly
        // the expected length counts as finished.
        if (baslangic > toplamBoy) { kayit.delete(); baslangic = 0; }
        if (baslangic == toplamBoy) return;

        HttpURLConnection con = (HttpURLConnection) new URL(adres).openConnection();
        try {
            con.setConnectTimeout(15_000);
            con.setReadTimeout(30_000);
            /* Kaldığı yerden sürdürmek için sunucu içeriği yeniden sıkıştırmasın. */
            con.setRequestProperty("Accept-Encoding", "identity");
            if (baslangic > 0) con.setRequestProperty("Range", "bytes=" + baslangic + "-");
            int kod = con.getResponseCode();
            boolean kismiVerdi = (kod == 206);
            if (kod != 200 && kod != 206) throw new IllegalStateException(ad + " HTTP " + kod);
            // A 200 response sends the whole file, so the file is rewritten from the start. It is
            // appended to only on 206.
            if (!kismiVerdi) baslangic = 0;
            long oldu = baslangic;
            long son = 0;
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(kayit, kismiVerdi)) {
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) > 0) {
                    out.write(b, 0, r);
                    oldu += r;
                    /* İki megabaytta bir ilerleme bildirilir. */
                    if (oldu - son >= 2 * 1024 * 1024) {
                        durum = String.format(Locale.US, "harita indiriliyor: %s %.1f / %.1f MB",
                                ad, oldu / 1048576.0, toplamBoy / 1048576.0);
                        Kutuk.yaz(durum, true);
                        son = oldu;
                    }
                }
            }
            // The byte total must equal gzBoy exactly. A short transfer throws, and the partial
            // file stays for a later resume.
            if (oldu != toplamBoy) throw new IllegalStateException(ad + " yarım kaldı (" + oldu + "/" + toplamBoy + ")");
        } finally { con.disconnect(); }
    }

    private static byte[] al(String adres) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(adres).openConnection();
        try {
            con.setConnectTimeout(15_000);
            con.setReadTimeout(15_000);
            /* Önbellekten eski defter gelmesin. */
            con.setRequestProperty("Cache-Control", "no-cache");
            if (con.getResponseCode() != 200) throw new IllegalStateException("surum.json HTTP " + con.getResponseCode());
            return Harita.oku(con.getInputStream());
        } finally { con.disconnect(); }
    }

    /** Dosya adı dışarıdan geliyor, klasör dışına çıkmasın diye denetlenir. */
    static String guvenliAd(String ad) {
        // The name must not start with a dot, may be at most 81 characters, and may contain no
        // slash or "..". So "a/b" and ".x" are rejected.
        if (ad == null || !ad.matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,80}") || ad.contains(".."))
            throw new IllegalStateException("geçersiz harita dosya adı");
        return ad;
    }

    static String sha256(File dosya) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(dosya)) {
            byte[] b = new byte[65536]; int r;
            while ((r = in.read(b)) > 0) md.update(b, 0, r);
        }
        StringBuilder sb = new StringBuilder();
        // For a byte, %02x gives the unsigned two-digit value (-1 becomes "ff"). This keeps the
        // hash lowercase, as the manifest comparison needs.
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private HaritaIndir() {}
}
