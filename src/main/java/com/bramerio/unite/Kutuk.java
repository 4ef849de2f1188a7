package com.bramerio.unite;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Kütük — günlük kayıt dosyası (EVB-NABIZ-yyyyMMdd.txt). Her satır
 *  yazıldıktan sonra diske eşitlenir; yazma hatası uygulamayı çökertmez. */
final class Kutuk {

    static final String ON_EK = "EVB-NABIZ-";

    private static File klasor;
    /**
     * Both formatters are shared and not thread-safe, so they are used only under the class lock
     * (yaz, saat).
     */
    private static final SimpleDateFormat GUN = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat SAAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    static volatile int satir = 0;
    static volatile String sonHata = "";

    private Kutuk() { }

    static synchronized void ac(Context c) {
        // The first call fixes the folder; later contexts are ignored.
        if (klasor != null) return;
        // harici uygulama klasörü yoksa dahili klasör
        File hedef = c.getExternalFilesDir(null);
        klasor = hedef != null ? hedef : c.getFilesDir();
    }

    static File klasor() { return klasor; }

    /** Bir satır yaz. onemli=true satırı " # " ile işaretler. */
    static synchronized void yaz(String s, boolean onemli) {
        // Lines written before ac() are dropped silently.
        if (klasor == null) return;
        Date d = new Date();
        // The file name is taken from the same Date as the timestamp, so logging moves to a new
        // file at midnight.
        File f = new File(klasor, ON_EK + GUN.format(d) + ".txt");
        try (FileOutputStream fo = new FileOutputStream(f, true)) {
            fo.write((SAAT.format(d) + (onemli ? " # " : " ") + s + "\n").getBytes("UTF-8"));
            // Syncing every line means a power cut loses at most the line being written.
            fo.getFD().sync();
            satir++;
        } catch (Throwable t) {
            sonHata = Arac.kok(t);
        }
    }

    static synchronized String saat(long msv) { return SAAT.format(new Date(msv)); }
}
