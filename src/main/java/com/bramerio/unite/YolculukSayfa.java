/*
 * Menu page that draws a scrollable log of trips and charges on the left and a passenger-sharing
 * panel on the right, rebuilding both every frame from static state in Yolcu, Yolculuk and Yerler.
 * The first draw after opening sets the open flag and asks Yolcu to show the panel's share.
 * kapandi clears that flag and the cached list, so the next opening reloads both. While rows are
 * drawn, any place name still shown as raw coordinates sets a pending flag. A background thread
 * then keeps asking the address service and requesting redraws until the pending flag, the open
 * flag or the service turns off. Panel taps act on DOWN, and the list scrolls with finger
 * movement.
 */
package com.bramerio.unite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Menü sayfası: solda yolculuk ve şarj defteri (süren yolculuk başta, sonra en yeni kayıtlar), sağda yolcu
 * paylaşımı paneli (süre seçimi, yeni paylaşım, karekod, izleyenler, hepsini kapat).
 */
final class YolculukSayfa implements AnaEkran.Sayfa {

    /** Tüketim bundan kısa yolculukta yazılmaz (kWh/100 km ölçülemez). */
    static final double EN_KISA_KM = 1.0;
    /**
     * Rows are SATIR units tall and the list starts at LISTE_UST. It is clipped at SAG on the
     * right, and touches at x ≥ SAG never scroll it.
     */
    private static final float SATIR = 118f, LISTE_UST = 100f, SAG = 1300f; // liste
    /**
     * The panel is PR - PX = 540 units wide, and that width is also the wrap limit for the status
     * note.
     */
    private static final float PX = 1340f, PR = 1880f;                        // paylaşım paneli
    static final RectF PAYLAS = new RectF(PX, 180, PX + 260, 240);
    static final RectF HEPSINI_KAPAT = new RectF(PX + 280, 180, PR, 240);
    private static final RectF KAREKOD = new RectF(PX, 260, PX + 300, 560);

    /** Süre seçeneklerinin düğmeleri (Yolcu.SURE sırasıyla). */
    static RectF sureDugme(int i) { return new RectF(PX + i * 135, 100, PX + i * 135 + 125, 160); }

    /**
     * Locale.US keeps digits independent of the device locale; both formatters are used only while
     * drawing.
     */
    private final SimpleDateFormat tarih = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    private final SimpleDateFormat saat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Used only to measure word widths for wrapping in paylasim, never to draw.
     */
    private final Paint olcu = new Paint(Paint.ANTI_ALIAS_FLAG);

    // defter: yolculuklar ve şarjlar karışık, en yeni başta; null = yeniden okunacak
    private List<JSONObject> kayitlar;
    /**
     * kaydir is the scroll offset in design units and is clamped on every draw. sonY holds the
     * last touch y, so each MOVE adds only the finger's travel since the previous event.
     */
    private float kaydir, sonY;
    // acik = sayfa gösteriliyor; adBekliyor = ekrandaki bir yer adı adres servisini bekliyor
    private volatile boolean acik, adBekliyor;
    /**
     * Collected during one frame by yer. It is copied to adBekliyor only after all rows are drawn,
     * so the thread sees the whole frame's result.
     */
    private boolean bekleyen;
    private Thread adIs;

    @Override public String ad() { return "Yolculuklar"; }

    @Override public void ciz(final AnaEkran e, Canvas c, long simdiEl) {
        // acik is false at first and after kapandi, so it also marks the first draw after the page
        // opens.
        if (!acik) { acik = true; Yolcu.ac(false, yenile(e)); } // panel açılınca paneldeki paylaşımı göster
        // Reload when the page was closed (list cleared) or a trip has just finished. Clearing
        // yeniBitti first makes one finished trip cause exactly one reload.
        if (kayitlar == null || Yolculuk.yeniBitti) { Yolculuk.yeniBitti = false; kayitlar = oku(); }
        Yolcu.tazele(yenile(e));
        e.yaz(c, "Yolculuklar ve şarjlar", 40, 70, 40, Stil.METIN, e.kalin, Paint.Align.LEFT);

        // Liste: süren yolculuk başta, sonra defter
        List<JSONObject> l = new ArrayList<>();
        // The ongoing trip is fetched every frame rather than cached, so its figures update live.
        // Its object identity later picks its label and colour.
        JSONObject suren = Yolculuk.suren();
        if (suren != null) l.add(suren);
        l.addAll(kayitlar);
        // The maximum offset is total height minus visible height. For example, 10 rows give 1180;
        // with a screen height of 720 the visible part is 620, so the maximum is 560. When the
        // list fits, the upper bound is negative and the outer max keeps the offset at 0.
        kaydir = Math.max(0, Math.min(kaydir, l.size() * SATIR - (AnaEkran.Y - LISTE_UST)));
        // Reset before the rows are drawn, since yer sets it for any visible unresolved name.
        bekleyen = false;
        c.save();
        c.clipRect(0, LISTE_UST, SAG, AnaEkran.Y);
        // The start index skips rows that are fully above the view: kaydir 250 gives i = 2. The
        // loop breaks once a row starts below the bottom, so only visible rows ask Yerler for
        // names.
        for (int i = (int) (kaydir / SATIR); i < l.size(); i++) {
            float y = LISTE_UST + i * SATIR - kaydir;
            if (y > AnaEkran.Y) break;
            satir(e, c, l.get(i), l.get(i) == suren, y);
        }
        c.restore();
        if (l.isEmpty()) e.yaz(c, "Henüz kayıtlı yolculuk yok", 40, 160, 28, Stil.SOLUK, e.orta, Paint.Align.LEFT);
        adBekliyor = bekleyen;
        // Adres servisi kuyruktaki kareleri çözsün; sayfa açık ve ad bekleyen varken sürer
        if (bekleyen && Yerler.adresServisi && (adIs == null || !adIs.isAlive())) {
            adIs = new Thread(new Runnable() { public void run() {
                // The flags are re-checked on each pass, so closing the page or a frame with no
                // pending names ends the loop within about 500 ms.
                while (acik && adBekliyor && Yerler.adresServisi) {
                    Yerler.adresSor();
                    e.postInvalidate();
                    try { Thread.sleep(500); } catch (InterruptedException x) { return; }
                }
            }}, "yer-adlari");
            adIs.start();
        }
        paylasim(e, c);
    }

    private void satir(AnaEkran e, Canvas c, JSONObject j, boolean suren, float y) {
        e.kart(c, new RectF(40, y, SAG, y + SATIR - 10));
        long t = Yolculuk.basZaman(j);
        // The start time is shown only when Yolculuk.saatDogru accepts it; otherwise the row says
        // the time is unknown.
        String ust = (Yolculuk.saatDogru(t) ? tarih.format(new Date(t)) : "saat bilinmiyor")
                + " · " + sure(Yolculuk.sureMs(j));
        String yer, alt;
        // A "tur" key marks a charge entry. Charges and trips share la/lo and sb/ss, but only
        // trips have an end place sla/slo.
        boolean sarj = j.has("tur");
        if (sarj) {
            ust = "ŞARJ " + j.optString("tur") + " · " + ust
                    + String.format(Locale.US, " · %.1f kWh", j.optDouble("wh", 0) / 1000);
            yer = yer(j, "la", "lo");
            // The peak-power suffix appears only when mk > 0, and the tahmin flag adds the
            // estimated note.
            alt = soc(j) + (j.optDouble("mk", 0) > 0 ? String.format(Locale.US, " · en çok %.0f kW", j.optDouble("mk")) : "")
                    + (j.optBoolean("tahmin") ? " · tahmini (ünite kapalıyken)" : "");
        } else {
            ust = (suren ? "SÜREN · " : "") + ust + String.format(Locale.US, " · %.1f km", j.optDouble("km", 0));
            yer = yer(j, "la", "lo") + " → " + yer(j, "sla", "slo");
            // A NaN from surusTuk, used for trips shorter than EN_KISA_KM, is drawn as a dash
            // instead of a figure.
            double tuk = Yolculuk.surusTuk(j, EN_KISA_KM);
            alt = String.format(Locale.US, "çekiş %.2f kWh · rejen %.2f kWh · ", j.optDouble("cek", 0) / 1000,
                    j.optDouble("rej", 0) / 1000)
                    + (Double.isNaN(tuk) ? "tüketim —" : String.format(Locale.US, "%.1f kWh/100 km", tuk))
                    + " · " + soc(j);
        }
        // Colour priority: an ongoing trip is amber, a charge is lime, and anything else uses the
        // normal text colour.
        e.yaz(c, ust, 60, y + 36, 28, suren ? Stil.AMBER : sarj ? Stil.LIMON : Stil.METIN, e.kalin, Paint.Align.LEFT);
        e.yaz(c, yer, 60, y + 70, 24, Stil.METIN, e.orta, Paint.Align.LEFT);
        e.yaz(c, alt, 60, y + 100, 22, Stil.SOLUK, e.orta, Paint.Align.LEFT);
    }

    private String yer(JSONObject j, String la, String lo) {
        double a = j.optDouble(la, 0), b = j.optDouble(lo, 0);
        String s = Yerler.ad(a, b);
        // Yerler.ad çözülmemiş kareyi koordinatla döndürür: o ad adres servisini bekliyor
        if (s.equals(String.format(Locale.US, "%.4f, %.4f", a, b))) bekleyen = true;
        return s;
    }

    /** Paylaşım paneli: süre seçimi, Paylaş / Hepsini kapat, karekod, kod, bitiş, izleyenler, neden. */
    private void paylasim(AnaEkran e, Canvas c) {
        e.yaz(c, "Yolcu paylaşımı", PX, 70, 36, Stil.METIN, e.kalin, Paint.Align.LEFT);
        for (int i = 0; i < Yolcu.SURE.length; i++)
            e.dugme(c, sureDugme(i), Yolcu.SURE_AD[i], Yolcu.SURE[i].equals(Yolcu.sure));
        e.dugme(c, PAYLAS, "Paylaş", false);
        e.dugme(c, HEPSINI_KAPAT, "Hepsini kapat", false);
        // Both fields are read into locals once, because share answers arrive on another thread
        // and may change them mid-draw.
        Bitmap k = Yolcu.karekod;
        String durum = Yolcu.durum;
        // The QR block and its details appear only when there is both a bitmap and a non-empty
        // code.
        if (k != null && !Yolcu.kod.isEmpty()) {
            c.drawBitmap(k, null, KAREKOD, null);
            e.yaz(c, Yolcu.kod, PX + 320, 300, 34, Stil.AMBER, e.kalin, Paint.Align.LEFT);
            e.yaz(c, Yolcu.sureAd(Yolcu.kodSure), PX + 320, 345, 24, Stil.METIN, e.orta, Paint.Align.LEFT);
            e.yaz(c, Yolcu.bitisMs > 0 ? "bitiş " + saat.format(new Date(Yolcu.bitisMs)) : "bitiş —",
                    PX + 320, 385, 24, Stil.METIN, e.orta, Paint.Align.LEFT);
            e.yaz(c, Yolcu.acikSay + " açık paylaşım", PX + 320, 425, 24, Stil.SOLUK, e.orta, Paint.Align.LEFT);
            e.yaz(c, Yolcu.izleyenYazi(), PX, 600, 24, Stil.LIMON, e.orta, Paint.Align.LEFT);
        }
        // "yolda" shows the asking text, "hata" shows Yolcu.neden and "bos" shows that there are
        // no shares. Any other status gives an empty note, which still draws one empty line.
        String not = "yolda".equals(durum) ? "soruluyor…" : "hata".equals(durum) ? Yolcu.neden
                : "bos".equals(durum) ? "Açık paylaşım yok" : "";
        // Uzun nedeni panel genişliğinde sözcük sözcük satırlara böl
        float y = 640;
        String parca = "";
        olcu.setTypeface(Stil.yazi(e.orta, not));
        olcu.setTextSize(22);
        // Greedy wrap: words are added while the measured line fits in 540 units. When the next
        // word overflows, the current line is drawn and a new one starts 30 units lower. A single
        // word wider than 540 stays unbroken on its own line.
        for (String s : not.split(" ")) {
            if (!parca.isEmpty() && olcu.measureText(parca + " " + s) > PR - PX) {
                e.yaz(c, parca, PX, y, 22, Stil.AMBER, e.orta, Paint.Align.LEFT); y += 30; parca = s;
            } else parca = parca.isEmpty() ? s : parca + " " + s;
        }
        e.yaz(c, parca, PX, y, 22, Stil.AMBER, e.orta, Paint.Align.LEFT);
    }

    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) {
        // Panel buttons fire on DOWN, and a DOWN that misses them returns false. Other events at x
        // ≥ PX also reach the next check, and since PX 1340 exceeds SAG 1300 they return false
        // there too.
        if (olay == MotionEvent.ACTION_DOWN && x >= PX) {
            for (int i = 0; i < Yolcu.SURE.length; i++)
                if (sureDugme(i).contains(x, y)) { Yolcu.sure = Yolcu.SURE[i]; return true; }
            if (PAYLAS.contains(x, y)) { Yolcu.ac(true, yenile(e)); return true; }
            if (HEPSINI_KAPAT.contains(x, y)) { Yolcu.kapat(yenile(e)); return true; }
            return false;
        }
        // Liste parmakla kaydırılır
        if (x >= SAG) return false;
        // DOWN and UP only record sonY. A MOVE from sonY 400 to y 360 adds 40 to the offset, and
        // clamping happens on the next draw.
        if (olay == MotionEvent.ACTION_MOVE) kaydir += sonY - y;
        sonY = y;
        return true;
    }

    /**
     * Clearing acik stops the address thread and makes the next draw reopen the panel share.
     * Nulling kayitlar forces a fresh read of the log.
     */
    @Override public void kapandi(AnaEkran e) {
        acik = false;
        kayitlar = null;
    }

    /** Paylaşım cevapları iş parçacığında gelir; ekran yeniden çizilsin. */
    private static Runnable yenile(final AnaEkran e) {
        // postInvalidate is used because it may be called from a non-UI thread, where invalidate
        // is not allowed.
        return new Runnable() { public void run() { e.postInvalidate(); } };
    }

    /** Defterdeki yolculuklar ve şarjlar, başlama zamanına göre en yeni başta. */
    private static List<JSONObject> oku() {
        List<JSONObject> l = new ArrayList<>(Yolculuk.yolculuklar());
        l.addAll(Yolculuk.sarjlar());
        // Comparing b against a sorts by start time in descending order, so the newest entry comes
        // first.
        Collections.sort(l, (a, b) -> Long.compare(Yolculuk.basZaman(b), Yolculuk.basZaman(a)));
        return l;
    }

    private static String soc(JSONObject j) {
        double sb = j.optDouble("sb", -1), ss = j.optDouble("ss", -1);
        // A missing value defaults to -1 and shows "%?". "%%" prints a literal percent before the
        // number, so sb 80.4 becomes "%80".
        return (sb < 0 ? "%?" : String.format(Locale.US, "%%%.0f", sb)) + " → "
                + (ss < 0 ? "%?" : String.format(Locale.US, "%%%.0f", ss));
    }

    private static String sure(long ms) {
        // 3725000 ms is 62 minutes, giving "1 sa 02 dk"; 45000 ms has 0 whole minutes, giving "45
        // sn".
        long dk = ms / 60000;
        return dk >= 60 ? String.format(Locale.US, "%d sa %02d dk", dk / 60, dk % 60)
                : dk > 0 ? dk + " dk" : ms / 1000 + " sn";
    }
}
