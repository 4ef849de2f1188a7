package com.bramerio.unite;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/** Yüzen kabarcık: Bramerio ekranı önde değilken ve "üstte gösterme" izni varken başka
 *  uygulamaların üstünde küçük bir pencere — şarj yüzdesi, varsa Nabiz.uyari. Kendini 2 sn'de bir
 *  tazeler; dokununca OlcumActivity öne gelir. Ekran öndeyken gizlidir. */
final class Kabarcik {
    private Kabarcik() {}

    private static final long TAZELE_MS = 2000;
    private static Handler ana;
    private static Context uyg;
    private static boolean onde;            // Bramerio ekranı önde
    private static TextView gorunum;        // eklenmiş kabarcık (yoksa null)
    private static String sonHata = "";
    private static final Runnable tazele = () -> guncelle(uyg);

    /** Bramerio ekranı öne geldi — kabarcık gizlenir. */
    static void bramerioAcildi(Context c) { onde = true; guncelle(c); }

    /** Bramerio ekranı arkaya gitti — izin varsa kabarcık görünür. */
    static void bramerioKapandi(Context c) { onde = false; guncelle(c); }

    /** Duruma göre kabarcığı gösterir, tazeler ya da kaldırır. Hizmet açılışından çağrılır — atmaz. */
    static void guncelle(Context c) {
        try {
            if (c == null) return;
            uyg = c.getApplicationContext();
            if (ana == null) ana = new Handler(Looper.getMainLooper());
            ana.removeCallbacks(tazele);
            // Ekran önde değilken kendini tazeler (sonradan verilen izni de böyle görür).
            if (!onde) ana.postDelayed(tazele, TAZELE_MS);
            if (onde || !Settings.canDrawOverlays(uyg)) { kaldir(); return; }
            if (gorunum == null) ekle();
            String uyari = Nabiz.uyari;
            Float soc = Arac.sayi(0);
            String yazi = "%" + (soc == null ? "—" : String.valueOf(Math.round(soc)));
            gorunum.setText(uyari == null || uyari.isEmpty() ? yazi : yazi + "\n" + uyari);
            gorunum.setTextColor(uyari == null || uyari.isEmpty() ? Stil.METIN : Stil.AMBER);
        } catch (Throwable t) {
            // Aynı hata her tazelemede yazılmasın
            String h = Arac.kok(t);
            if (!h.equals(sonHata)) { sonHata = h; Kutuk.yaz("kabarcık: " + h, true); }
        }
    }

    private static void ekle() {
        TextView t = new TextView(uyg);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setMaxWidth(520);
        t.setPadding(20, 10, 20, 10);
        GradientDrawable zemin = new GradientDrawable();
        zemin.setColor(Stil.KART);
        zemin.setCornerRadius(28);
        zemin.setStroke(2, Stil.CIZGI);
        t.setBackground(zemin);
        // Dokununca Bramerio ekranı öne gelir
        t.setOnClickListener(v -> {
            try { uyg.startActivity(new Intent(uyg, OlcumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Throwable h) { Kutuk.yaz("kabarcık: ekran açılamadı · " + Arac.kok(h), true); }
        });
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = 24;
        p.y = 24;
        ((WindowManager) uyg.getSystemService(Context.WINDOW_SERVICE)).addView(t, p);
        gorunum = t;
        Kutuk.yaz("kabarcık: gösterildi", false);
    }

    private static void kaldir() {
        if (gorunum == null) return;
        TextView t = gorunum;
        gorunum = null;
        try { ((WindowManager) uyg.getSystemService(Context.WINDOW_SERVICE)).removeView(t); }
        catch (Throwable ignored) {}
        Kutuk.yaz("kabarcık: gizlendi", false);
    }
}
