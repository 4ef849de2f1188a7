/*
 * Builds a plain-text inventory of the head unit and can upload it. The inventory covers build and
 * display info, filtered getprop lines, installed packages, launcher and home activities, exported
 * activities of the vendor packages, and vehicle properties and values read through Arac. baslat
 * runs rapor on a background thread, writes the text to the log folder and keeps the file in
 * dosya. gonder reads up to 900 KB of that file and POSTs it as JSON, so it does nothing until a
 * scan has succeeded. durum is the shared status that blocks a new scan or send while one is
 * running; rapor fills ozet as a side effect.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Araç keşif raporu — ünitedeki her şeyin envanteri:
 *   - ünite bilgileri, süzülmüş sistem özellikleri (getprop)
 *   - paketler, başlatıcı ve ana ekran uygulamaları
 *   - SAIC paketlerinin dışa açık ekranları
 *   - araç özellikleri ve Nabız'ın okuduğu değerler
 *  Rapor kütük klasörüne yazılır; gonder() ile sunucuya yollanabilir. */
final class Kesif {

    /**
     * Holds "taranıyor", "hazır", "gönderiliyor", "gitti", or an error string starting with "✗".
     */
    static volatile String durum = "";
    static volatile String ozet = "";
    /**
     * Volatile so the send thread sees the file written by the scan thread.
     */
    private static volatile File dosya;

    private Kesif() { }

    static void baslat(Context c) {
        // Ignores the request while a scan or an upload is in progress.
        if ("taranıyor".equals(durum) || "gönderiliyor".equals(durum)) return;
        durum = "taranıyor";
        new Thread(() -> {
            try {
                String r = rapor(c);
                // Falls back to the internal files directory when Kutuk has no folder yet.
                File k = Kutuk.klasor() != null ? Kutuk.klasor() : c.getFilesDir();
                File out = new File(k, "EVB-KESIF-"
                        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                        + ".txt");
                try (FileOutputStream fo = new FileOutputStream(out)) { fo.write(r.getBytes("UTF-8")); }
                // dosya is set only after the whole report has been written, so gonder never picks
                // up a partly written file.
                dosya = out;
                durum = "hazır";
                Kutuk.yaz("keşif: " + ozet + " → " + out.getName()
                        + " (" + (out.length() / 1024) + " KB)", true);
            } catch (Throwable t) {
                durum = "✗ " + Arac.kok(t);
                Kutuk.yaz("keşif: hata " + Arac.kok(t), true);
            }
        }, "kesif").start();
    }

    /** Son raporu (en çok 900 KB) JSON içinde sunucuya yollar. */
    static void gonder(Context c) {
        final File f = dosya;
        // Returns silently, leaving durum unchanged, when there is no report file yet or an upload
        // is already running.
        if (f == null || !f.isFile() || "gönderiliyor".equals(durum)) return;
        durum = "gönderiliyor";
        new Thread(() -> {
            HttpURLConnection h = null;
            try {
                // The cap is 900 × 1024 = 921 600 bytes; a larger report is cut to its first 921
                // 600 bytes, and the min keeps the int cast in range.
                int n = (int) Math.min(f.length(), 900 * 1024);
                byte[] veri = new byte[n];
                int okunan = 0, k;
                // read may return fewer bytes than asked, so the loop repeats until n bytes are
                // read or the stream ends (read returns -1).
                try (FileInputStream fi = new FileInputStream(f)) {
                    while (okunan < n && (k = fi.read(veri, okunan, n - okunan)) >= 0) okunan += k;
                }
                // Device id, app version, vehicle version, file name and report text go into one
                // JSON object.
                JSONObject p = new JSONObject();
                p.put("cihaz", Etkin.cihaz(c));
                p.put("surum", BuildConfig.VERSION_NAME);
                p.put("arac", AracSurum.surum);
                p.put("ad", f.getName());
                p.put("rapor", new String(veri, 0, okunan, "UTF-8"));
                h = (HttpURLConnection) new URL("https://telemetry.example/uniteCanli?etkin=kesif").openConnection();
                h.setConnectTimeout(10000);
                h.setReadTimeout(30000);
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the reply.
                OutputStream o = h.getOutputStream();
                o.write(p.toString().getBytes("UTF-8"));
                o.close();
                int kod = h.getResponseCode();
                // Only HTTP 200 counts as sent; for example, a 500 reply sets durum to "✗ sunucu
                // 500".
                durum = kod == 200 ? "gitti" : "✗ sunucu " + kod;
                Kutuk.yaz("keşif: buluta gönderildi → " + kod, true);
            } catch (Throwable t) {
                durum = "✗ " + Arac.kok(t);
                Kutuk.yaz("keşif: gönderilemedi · " + Arac.kok(t), true);
            } finally {
                // The connection is released on both success and failure.
                if (h != null) h.disconnect();
            }
        }, "kesif-gonder").start();
    }

    /**
     * Builds the report section by section and, as a side effect, sets ozet to the counts that
     * close the report.
     */
    static String rapor(Context c) {
        StringBuilder s = new StringBuilder();
        PackageManager pm = c.getPackageManager();
        String ben = c.getPackageName();
        s.append("# EV-BUDDY ARAÇ KEŞFİ · Nabız " + BuildConfig.VERSION_NAME + " · ")
         .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
         .append("\n\n## ÜNİTE\n");
        s.append("üretici ").append(Build.MANUFACTURER)
         .append(" · model ").append(Build.MODEL)
         .append(" · cihaz ").append(Build.DEVICE)
         .append(" · ürün ").append(Build.PRODUCT).append('\n')
         .append("Android ").append(Build.VERSION.RELEASE)
         .append(" (API ").append(Build.VERSION.SDK_INT)
         .append(") · yapı ").append(Build.DISPLAY).append('\n')
         .append("parmak izi ").append(Build.FINGERPRINT).append('\n');
        // If display metrics cannot be read, the screen line is left out.
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            s.append("ekran ").append(dm.widthPixels).append('×')
             .append(dm.heightPixels).append(" · dpi ").append(dm.densityDpi).append('\n');
        } catch (Throwable ignored) { }
        s.append("Nabız'da seçilen araç: ").append(AracSurum.ad())
         .append(" · araç servisi: ").append(Arac.baglanti).append('\n');

        s.append("\n## SİSTEM ÖZELLİKLERİ (seçili)\n");
        int sistemN = 0;
        Process pr = null;
        try {
            // Runs the getprop command and reads its output one property per line.
            pr = Runtime.getRuntime().exec(new String[]{"getprop"});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    pr.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String low = line.toLowerCase(Locale.US);
                    // kimlik taşıyabilecek anahtarları ayıkla
                    if (low.contains("serial") || low.contains("imei") || low.contains("iccid")
                            || low.contains("mac") || low.contains("wifi") || low.contains("bt.")
                            || low.contains("vin"))
                        continue;
                    // Exclusions are tested first, so a line that contains "wifi" is dropped even
                    // if it also contains "[ro.product".
                    if (low.contains("saic") || low.contains("vehicle") || low.contains("car.")
                            || low.contains("[ro.build") || low.contains("[ro.product")
                            || low.contains("hmi") || low.contains("[persist.sys.")) {
                        s.append(line).append('\n');
                        sistemN++;
                    }
                }
            }
            // Waits for the process only after its output has been fully read.
            pr.waitFor();
        } catch (Throwable t) {
            s.append("getprop okunamadı: ").append(Arac.kok(t)).append('\n');
        } finally {
            // destroy runs whether or not getprop succeeded.
            if (pr != null) pr.destroy();
        }

        s.append("\n## PAKETLER\n");
        List<PackageInfo> paketler = pm.getInstalledPackages(0);
        // Sorting by package name gives a stable order; the same list is reused below for vendor
        // activities.
        Collections.sort(paketler,
                (a, b) -> a.packageName.compareTo(b.packageName));
        int pkN = 0, saicN = 0;
        for (PackageInfo pi : paketler) {
            // A package with no applicationInfo is listed as "sonradan".
            boolean sistem = pi.applicationInfo != null
                    && (pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            s.append(pi.packageName).append('\t').append(pi.versionName)
             .append('\t').append(sistem ? "sistem" : "sonradan").append('\n');
            pkN++;
            if (pi.packageName.startsWith("com.saicmotor")) saicN++;
        }

        s.append("\n## BAŞLATICIDAKİ UYGULAMALAR\n");
        Intent lan = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(lan, 0)) {
            // The app's own launcher entry is left out.
            if (ri.activityInfo.packageName.equals(ben)) continue;
            s.append(ri.loadLabel(pm)).append('\t')
             .append(ri.activityInfo.packageName).append('/')
             .append(ri.activityInfo.name).append('\n');
        }

        s.append("\n## ANA EKRAN (HOME)\n");
        Intent ev = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : pm.queryIntentActivities(ev, 0)) {
            s.append(ri.loadLabel(pm)).append('\t')
             .append(ri.activityInfo.packageName).append('/')
             .append(ri.activityInfo.name).append('\n');
        }

        s.append("\n## SAIC EKRANLARI (dışa açık etkinlikler)\n");
        int ekranN = 0;
        for (PackageInfo pi : paketler) {
            if (!pi.packageName.startsWith("com.saicmotor")) continue;
            try {
                // Queried again with GET_ACTIVITIES because the list above was fetched with flags
                // 0 and carries no activities.
                PackageInfo d = pm.getPackageInfo(pi.packageName, PackageManager.GET_ACTIVITIES);
                if (d.activities == null) continue;
                for (ActivityInfo a : d.activities) {
                    // Only exported activities are listed, and disabled ones are marked
                    // "(kapalı)".
                    if (!a.exported) continue;
                    s.append(a.loadLabel(pm)).append('\t')
                     .append(a.packageName).append('/').append(a.name)
                     .append(a.enabled ? "" : "\t(kapalı)").append('\n');
                    ekranN++;
                }
            } catch (Throwable ignored) { }
        }

        // sayilar = [özellik sayısı, değer veren özellik sayısı]
        s.append("\n## ARAÇ ÖZELLİKLERİ (kimlik@bölge · tür · değer; '-' = araç vermiyor, 'x' = okunamadı)\n");
        int[] sayilar = {0, 0};
        s.append(Arac.ozellikDokumu(sayilar));
        int avTop = sayilar[0], avVar = sayilar[1];

        s.append("\n## NABIZ'IN OKUDUĞU DEĞERLER\n");
        int degerN = 0;
        for (Arac.Deger d : Arac.DEGERLER) {
            // When there is no value, the line shows the value's error text, or "araç vermiyor" if
            // that text is empty.
            s.append(d.ad).append('\t').append(d.son != null
                    ? Nabiz.bicim(d.son) + " " + d.birim
                    : "— " + (d.hata.isEmpty() ? "araç vermiyor" : d.hata))
             .append('\n');
            if (d.son != null) degerN++;
        }
        for (Arac.Klima k : Arac.KLIMA) {
            s.append("klima ").append(k.ad).append('\t')
             .append(k.son != null ? String.valueOf(k.son) : "—").append('\n');
        }

        // Collects the counts into one line; for example, 120 packages of which 15 carry the
        // vendor prefix start it as "120 paket (15 …".
        ozet = pkN + " paket (" + saicN + " SAIC) · " + ekranN
                + " SAIC ekranı · " + avTop + " araç özelliği (" + avVar
                + " değer veriyor) · Nabız değeri " + degerN + "/"
                + Arac.DEGERLER.length + " · " + sistemN + " sistem özelliği";
        s.append("\n# ÖZET: ").append(ozet).append('\n');
        return s.toString();
    }
}
