/*
 * Draws the whole unit screen into a fixed 1920×720 design space, scaled and centred in the view,
 * and turns touches back into design coordinates. Each frame picks one of three layouts: the
 * activation keypad while a licence is needed, an open menu page with its close button, or the
 * dashboard with any open menu, pairing card, version question or update question over it. The
 * camera band, warning strip and timed message go on top of every layout. Touches go through the
 * same order of layers, so a layer that is drawn also takes the touch. While calis is true, each
 * onDraw schedules the next frame 200 ms later. Once calis is false, that next frame calls
 * duraklat once instead of redrawing.
 */
package com.bramerio.unite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ana kadran ekranı: araç değerleri, bağlantı, uyarı şeridi, mesajlar, eylem düğmeleri, menü ve
 * menüden açılan sayfalar. Her şey 1920×720 tasarım alanında çizilir; görünüme sığacak biçimde
 * ölçeklenir ve ortalanır (kenarlarda siyah pay kalır).
 */
class AnaEkran extends View {

    /**
     * Host callbacks, each bound to a right-column button in the constructor; uygulama gets the
     * key of an EKRAN row and kisayol the index of a KISAYOL row.
     */
    interface Eylem {
        void isaret();
        void gizle();
        void klima();
        void aa();
        void usb();
        void uygulama(String anahtar);
        void kisayol(int no);
    }

    /**
     * Menüden açılan sayfa (harita, müzik, yolculuklar, araç, teşhis). Tuval tasarım alanındadır (1920×720,
     * AnaEkran ölçekler ve ortalar); dokunuşlar da tasarım koordinatlarıyla gelir. Sağ üst köşedeki
     * kapat düğmesi (KAPAT) AnaEkran'ındır; oraya düşen dokunuş sayfaya gelmez.
     */
    interface Sayfa {
        String ad();                                        // menüdeki yazı
        /**
         * The canvas arrives already translated, scaled and clipped to the design area; it is
         * saved and restored around this call, so the page cannot shift the close button or
         * overlays drawn after it.
         */
        void ciz(AnaEkran e, Canvas c, long simdiEl);
        boolean dokun(AnaEkran e, float x, float y, int olay); // olay: MotionEvent.ACTION_*
        void kapandi(AnaEkran e);                           // sayfa kapanınca / ekran duraklayınca
    }

    /** Menüdeki sayfalar; her sayfa buraya bir satırla eklenir. */
    final List<Sayfa> sayfalar = new ArrayList<>();

    /**
     * While true, every onDraw schedules the next frame. Once false, the next scheduled frame runs
     * duraklat instead of redrawing.
     */
    boolean calis;
    final Eylem eylem;

    static final float G = 1920f, Y = 720f;              // tasarım alanı
    static final RectF KAPAT = new RectF(1840, 0, 1920, 70);  // açık sayfanın kapat düğmesi
    private static final long KARE_MS = 200;              // kendi kendine yeniden çizim aralığı

    /**
     * Created once and registered with Stil.tanit; pages reach them through the view, as in
     * e.orta.
     */
    final Typeface dar, kalin, orta, normal;
    /**
     * One Paint shared by every drawing helper, so each helper sets the style, colour and size it
     * needs rather than relying on what the previous call left.
     */
    private final Paint p = new Stil.Boya(Paint.ANTI_ALIAS_FLAG);

    /** Bir dokunmatik düğme: yeri (tasarım alanında), yazısı ve işi. */
    static final class Dugme {
        final RectF yer; final String ad; final Runnable is;
        Dugme(RectF yer, String ad, Runnable is) { this.yer = yer; this.ad = ad; this.is = is; }
    }

    /** Sağ sütundaki düğmeler: eylemler, menü, ekranlar ve kısayollar. */
    final List<Dugme> dugmeler = new ArrayList<>();

    /**
     * kapatBasildi records whether the current gesture began on KAPAT; for the rest of that
     * gesture, moves go to neither the page nor anything else, and only a release still inside
     * KAPAT closes the page.
     */
    private boolean menuAcik, esleAcik, kapatBasildi;
    private Sayfa sayfa;                  // açık sayfa; yoksa null
    private boolean duraklatildi;         // duraklamada kapandi() bir kez çağrılsın
    /**
     * etkinDokun keeps it at no more than six digits.
     */
    private final StringBuilder kod = new StringBuilder();   // etkinleştirme kodu girişi

    /**
     * mesaj uses postInvalidate, so it can be called from other threads; the volatile fields let
     * onDraw see the latest text and deadline.
     */
    volatile String mesajYazi = "";
    private volatile long mesajBitisEl;

    /**
     * Bulut.hazirla must run before the first draw because it prepares Etkin, AracSurum and
     * AracRenk, whose state ciz reads.
     */
    AnaEkran(Context c, Eylem eylem) {
        super(c);
        this.eylem = eylem;
        // Lisans, sürüm sorusu ve hesap durumu servisten önce de okunur: ekran onlarsız açılmasın.
        Bulut.hazirla(c);
        Stil.yukle(c);
        dar = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        kalin = Typeface.DEFAULT_BOLD;
        orta = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        normal = Typeface.DEFAULT;
        Stil.tanit(dar, kalin, orta, normal);
        // The call order fixes each button's grid cell: İşaret at (1420,70), Gizle at (1670,70),
        // Klima at (1420,156), and then on in pairs.
        ekle("İşaret", eylem::isaret);
        ekle("Gizle", eylem::gizle);
        ekle("Klima", eylem::klima);
        ekle("AA", eylem::aa);
        ekle("USB", eylem::usb);
        // kadranCiz highlights this button by matching the label "Menü", so the label here and the
        // check there must stay equal.
        ekle("Menü", () -> menuAcik = !menuAcik);
        // Each EKRAN row supplies the key in e[0], passed to uygulama, and the button label in
        // e[1].
        for (String[] e : OlcumActivity.EKRAN) ekle(e[1], () -> eylem.uygulama(e[0]));
        for (int i = 0; i < OlcumActivity.KISAYOL.length; i++) {
            // Copy of the loop index so the lambda captures a fixed value.
            final int no = i;
            ekle(OlcumActivity.KISAYOL[i][0], () -> eylem.kisayol(no));
        }
        // These pages appear in this order in the menu, after the fixed menu items.
        sayfalar.add(new TeshisSayfa());
        sayfalar.add(new HaritaSayfa());
        sayfalar.add(new MuzikSayfa());
        sayfalar.add(new YolculukSayfa());
        sayfalar.add(new AracSayfa());
    }

    /** Sağ sütuna iki sıra hâlinde düğme ekler. */
    private void ekle(String ad, Runnable is) {
        // Two columns 230 wide with a 20-unit gap, rows 86 apart. For example, i=7 gives
        // x=1420+250=1670 and y=70+3·86=328, so the button spans 1670–1900 × 328–402.
        int i = dugmeler.size();
        float x = 1420 + (i % 2) * 250, y = 70 + (i / 2) * 86;
        dugmeler.add(new Dugme(new RectF(x, y, x + 230, y + 74), ad, is));
    }

    /** Tasarımdan piksele ölçek. */
    float olcek() { return Math.min(getWidth() / G, getHeight() / Y); }

    /** Tasarım alanındaki dikdörtgenin görünüm pikselleri: {sol, üst, sağ, alt}. */
    float[] pikselden(float l, float t, float r, float b) {
        // x0 and y0 are the letterbox margins. For example, a 1280×800 view gives s=min(0.667,
        // 1.111)=0.667, x0=0 and y0=(800−480)/2=160.
        float s = olcek(), x0 = (getWidth() - G * s) / 2f, y0 = (getHeight() - Y * s) / 2f;
        return new float[] {x0 + l * s, y0 + t * s, x0 + r * s, y0 + b * s};
    }

    /** Birkaç saniyelik mesaj; yenisi eskisinin yerine geçer. */
    void mesaj(String m) {
        // An empty or null text is ignored, so it never clears a message already showing.
        if (m == null || m.isEmpty()) return;
        mesajYazi = m;
        // The message shows for 4 s plus 40 ms per character, capped at 12 s: 50 characters give 6
        // s, and 200 or more reach the cap.
        mesajBitisEl = SystemClock.elapsedRealtime() + Math.min(12000, 4000 + 40L * m.length());
        postInvalidate();
    }

    /** TV görüntüsünün üstünü ekranın kendi bir katmanı örtüyor mu. */
    boolean tvOrtusu() {
        // Kamera.yer is non-empty only while the camera band occupies an area.
        return menuAcik || sayfa != null || esleAcik || Etkin.gerekli || AracSurum.soru || RadyoEkran.acik
                || !Kamera.yer.isEmpty() || guncelleSorusu();
    }

    /** Geri tuşu: açık olanı kapatır; kapatacak bir şey yoksa false. */
    boolean geri() {
        // Only the topmost layer closes, in the order page, pairing card, menu, so repeated back
        // presses peel them off one at a time.
        if (sayfa != null) sayfaKapat();
        else if (esleAcik) esleKapat();
        else if (menuAcik) menuAcik = false;
        else return false;
        invalidate();
        return true;
    }

    /**
     * sayfa is cleared before kapandi runs, so drawing and touches no longer reach the page once
     * it is told it closed.
     */
    private void sayfaKapat() {
        Sayfa s = sayfa;
        sayfa = null;
        s.kapandi(this);
    }

    /**
     * Clearing Bulut.esleEkrani returns Bulut.esleTur from its 5 s pairing interval to its slower
     * interval.
     */
    private void esleKapat() {
        esleAcik = false;
        Bulut.esleEkrani = false;
    }

    /** Sayfa yokken ya da duraklamada çağrılmaz; çalışırken bir sonraki kareyi ister. */
    private final Runnable kare = () -> { if (calis) invalidate(); else duraklat(); };

    /** Etkinlik duraklayınca: açık sayfaya haber verilir, eşleme ekranı gösterilmiyor sayılır. */
    private void duraklat() {
        // The guard makes kapandi run once per pause; onDraw resets it when a frame is drawn while
        // calis is true.
        if (duraklatildi) return;
        duraklatildi = true;
        if (sayfa != null) sayfa.kapandi(this);
        // esleAcik stays set, so the pairing card returns on resume, and esleCiz sets the flag
        // true again on its next draw.
        if (esleAcik) Bulut.esleEkrani = false;
    }

    /**
     * The black fill covers the letterbox margins. The design space is drawn scaled into the view,
     * then drawn a second time into a recording frame if Kayit supplies one.
     */
    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xFF000000);
        float s = olcek();
        // Before layout the width or height is zero, so the scale is zero and only the black fill
        // is drawn.
        if (s > 0) {
            float[] k = pikselden(0, 0, 0, 0);
            c.save();
            c.translate(k[0], k[1]);
            c.scale(s, s);
            // The clip keeps drawing inside the design rectangle, so the margins stay black.
            c.clipRect(0, 0, G, Y);
            ciz(c, SystemClock.elapsedRealtime());
            c.restore();
        }
        Canvas k = Kayit.kare(SystemClock.elapsedRealtime());   // ekran kaydı: aynı kare 1280×480'e
        if (k != null) {
            k.drawColor(0xFF000000);
            // The same factor on both axes keeps the 1920:720 aspect ratio while fitting the width
            // to Kayit.GEN.
            k.scale(Kayit.GEN / G, Kayit.GEN / G);
            ciz(k, SystemClock.elapsedRealtime());
            Kayit.kareBitti(k);
        }
        // calis yanlışken kendiliğinden yeniden çizilmez; sıradaki kare duraklamayı fark eder
        if (calis) {
            // removeCallbacks stops touch- or message-driven redraws from stacking several pending
            // frames.
            duraklatildi = false;
            removeCallbacks(kare);
            postDelayed(kare, KARE_MS);
        }
    }

    /**
     * The branch order decides what shows. The activation keypad hides everything else, including
     * the camera band and warning. An open page replaces the dashboard. Otherwise the dashboard is
     * drawn with its overlays.
     */
    private void ciz(Canvas c, long el) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Stil.GRAFIT);
        c.drawRect(0, 0, G, Y, p);
        if (Etkin.gerekli) {          // lisans: yalnız etkinleştirme sorusu
            etkinCiz(c);
        } else if (sayfa != null) {
            c.save();
            sayfa.ciz(this, c, el);
            c.restore();
            // Drawn after restore so the page's transforms do not move the close button.
            dugme(c, KAPAT, "✕", true);
        } else {
            kadranCiz(c);
            if (menuAcik) menuCiz(c);
            if (esleAcik) esleCiz(c);
            // The version question takes precedence over the update question, and neither appears
            // while a page is open.
            if (AracSurum.soru) surumCiz(c);
            else if (guncelleSorusu()) guncelleCiz(c);
        }
        if (!Etkin.gerekli) Kamera.ciz(c, 380, 1400, el);   // 360 kamera bandı: görüntü varken her şeyin üstünde
        String u = Nabiz.uyari;
        // The warning strip spans x 300–1400 across the top, between the connection and network
        // texts.
        if (!Etkin.gerekli && u != null && !u.isEmpty()) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Stil.AMBER);
            c.drawRect(300, 0, 1400, 64, p);
            yaz(c, "⚠ " + u, 850, 42, 28, Stil.GRAFIT, kalin, Paint.Align.CENTER);
        }
        // The message is drawn last, so it sits over every layer, the activation screen included.
        mesajCiz(c);
    }

    // === Kadran ===

    private void kadranCiz(Canvas c) {
        String bag = Arac.baglanti;
        // The connection text turns LIMON only when the state reads exactly "bağlı".
        yaz(c, "araç: " + bag, 20, 40, 24, "bağlı".equals(bag) ? Stil.LIMON : Stil.SOLUK, orta, Paint.Align.LEFT);
        int ag = Nabiz.agDurum;
        yaz(c, "ağ: " + Ag.ad(ag), 1900, 40, 24, ag == Ag.TAMAM ? Stil.LIMON : Stil.AMBER, orta, Paint.Align.RIGHT);

        // The labels below use index 0 as charge, 5 as speed, 1 as range, 2 and 3 as voltage and
        // current, and 8–11 as tyres; any may be null and then shows as a dash.
        Float soc = Arac.sayi(0), hiz = Arac.sayi(5), kw = Nabiz.guc();
        // sol sütun: değerler
        float y = 80;
        // "%%%.0f" prints a literal percent sign before the value, so 72.4 becomes "%72".
        y = deger(c, y, "Şarj", say(soc, "%%%.0f"));
        y = deger(c, y, "Menzil", say(Arac.sayi(1), "%.0f km"));
        y = deger(c, y, "Hız", say(hiz, "%.0f km/s"));
        y = deger(c, y, "Güç", say(kw, "%.1f kW"));
        y = deger(c, y, "Batarya", say(Arac.sayi(2), "%.0f V") + " · " + say(Arac.sayi(3), "%.0f A"));
        y = deger(c, y, "Dış", say(Arac.disSicaklik(), "%.0f °C"));
        // The tyre row is skipped when the values are placeholders. y advances only for rows
        // actually drawn, so the cetvel ticks end at the real bottom of the column.
        if (!Arac.lastikYerTutucu())
            y = deger(c, y, "Lastik", say(Arac.sayi(8), "%.0f") + " " + say(Arac.sayi(9), "%.0f")
                    + " · " + say(Arac.sayi(10), "%.0f") + " " + say(Arac.sayi(11), "%.0f"));
        if (Stil.pro3) Stil.cetvel(c, p, 12, 80, y);   // PRO3: sütunun yanında çentikler

        // orta: büyük şarj, şarj çubuğu, hız ve güç
        yaz(c, say(soc, "%%%.0f"), 850, 330, 220, Stil.METIN, kalin, Paint.Align.CENTER);
        // The track is 900 wide from x=400. The fill is 900·soc/100 with soc clamped to 0–100, so
        // soc 45 ends at x=805. Below 20 the fill turns amber.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Stil.INCE);
        c.drawRect(400, 380, 1300, 420, p);
        if (soc != null) {
            p.setColor(soc < 20 ? Stil.AMBER : Stil.LIMON);
            c.drawRect(400, 380, 400 + 900 * Math.max(0, Math.min(100, soc)) / 100f, 420, p);
        }
        yaz(c, say(Arac.sayi(1), "%.0f km"), 850, 490, 48, Stil.SOLUK, orta, Paint.Align.CENTER);
        yaz(c, say(hiz, "%.0f km/s"), 620, 620, 80, Stil.METIN, kalin, Paint.Align.CENTER);
        // Negative power is drawn in LIMON; AracSayfa treats the same sign as regeneration.
        yaz(c, say(kw, "%.1f kW"), 1080, 620, 80, kw != null && kw < 0 ? Stil.LIMON : Stil.METIN, kalin,
                Paint.Align.CENTER);

        // Only the dashboard draws the right-column buttons, so they are also the last touch
        // target in dokun.
        for (Dugme d : dugmeler) dugme(c, d.yer, d.ad, d.ad.equals("Menü") && menuAcik);
    }

    /**
     * Each row takes 88 units and the next y is returned. A value longer than 12 characters, such
     * as "400 V · 120 A", drops from size 44 to 30 to fit.
     */
    private float deger(Canvas c, float y, String ad, String deger) {
        yaz(c, ad, 24, y + 24, 22, Stil.SOLUK, orta, Paint.Align.LEFT);
        yaz(c, deger, 24, y + 68, deger.length() > 12 ? 30 : 44, Stil.METIN, kalin, Paint.Align.LEFT);
        return y + 88;
    }

    private static String say(Float v, String bicim) {
        // Locale.US keeps a decimal point whatever the device language is.
        return v == null ? "—" : String.format(Locale.US, bicim, v);
    }

    // === Menü ===

    private static final RectF MENU = new RectF(320, 40, 1380, 712);

    /** Menü öğeleri; her çizimde o anki duruma göre kurulur. */
    List<Dugme> menu() {
        // Two parallel lists: index i's label and action must be added together, or buttons run
        // the wrong action.
        List<String> adlar = new ArrayList<>();
        List<Runnable> isler = new ArrayList<>();
        // The TV item also appears whenever TV is already open, so it can be closed even when no
        // longer allowed.
        if (Tv.izinli() || Tv.acik) {
            adlar.add(Tv.acik ? "TV kapat" : "TV");
            isler.add(() -> {
                Tv t = Tv.al();
                if (t == null) return;
                if (Tv.acik) t.kapat("menü"); else t.ac();
            });
        }
        adlar.add("Radyo");
        isler.add(() -> { RadyoEkran r = RadyoEkran.al(); if (r != null) r.ac(); });
        if (Guncelle.hazir) {
            adlar.add("Güncelle " + Guncelle.yeniSurum + "\n" + Guncelle.durum);
            // dokun closes the menu before running an item; this reopens it so the install status
            // stays visible.
            isler.add(() -> { Guncelle.kur(getContext()); menuAcik = true; });   // durum görünsün
        }
        adlar.add("Eşle");
        isler.add(() -> { esleAcik = true; Bulut.esleEkrani = true; });
        for (Sayfa s : sayfalar) {
            adlar.add(s.ad());
            // Each lambda captures its own page s.
            isler.add(() -> sayfa = s);
        }
        List<Dugme> m = new ArrayList<>();
        for (int i = 0; i < adlar.size(); i++) {
            // Two columns 495 wide with rows 96 apart; item 5 lands at x=350+515=865,
            // y=110+2·96=302.
            float x = 350 + (i % 2) * 515, y = 110 + (i / 2) * 96;
            m.add(new Dugme(new RectF(x, y, x + 495, y + 84), adlar.get(i), isler.get(i)));
        }
        return m;
    }

    /**
     * menu() is rebuilt here and again in dokun; because both use the same current state, the
     * touched rectangles match the drawn ones.
     */
    private void menuCiz(Canvas c) {
        kart(c, MENU);
        yaz(c, "Menü", 850, 88, 34, Stil.AMBER, kalin, Paint.Align.CENTER);
        for (Dugme d : menu()) dugme(c, d.yer, d.ad, false);
    }

    // === Eşleme ===

    private static final RectF ESLE = new RectF(420, 110, 1280, 620);
    private static final RectF ESLE_KAPAT = new RectF(730, 520, 970, 596);

    private void esleCiz(Canvas c) {
        // Set on every draw, so after duraklat clears it, it comes back as soon as the card is
        // shown again.
        Bulut.esleEkrani = true;
        kart(c, ESLE);
        yaz(c, "Telefonla eşle", 850, 170, 36, Stil.AMBER, kalin, Paint.Align.CENTER);
        yaz(c, "Telefondaki EV-BUDDY uygulamasına bu kodu gir", 850, 230, 28, Stil.SOLUK, orta, Paint.Align.CENTER);
        String k = Bulut.esleKod;
        // With no code yet, the card shows "paired ✓" when Bulut.esli is true and "fetching code…"
        // otherwise, at size 48; a real code is drawn at size 120.
        yaz(c, k == null || k.isEmpty() ? Bulut.esli() ? "telefonla eşli ✓" : "kod alınıyor…" : k, 850, 370,
                k == null || k.isEmpty() ? 48 : 120, Stil.METIN, kalin, Paint.Align.CENTER);
        yaz(c, Bulut.ozet(), 850, 470, 26, Stil.SOLUK, orta, Paint.Align.CENTER);
        dugme(c, ESLE_KAPAT, "Kapat", false);
    }

    // === İlk açılış soruları ===

    private static final RectF SURUM = new RectF(420, 150, 1280, 570);
    private static final RectF COMFORT = new RectF(470, 330, 840, 450), LUXURY = new RectF(860, 330, 1230, 450);

    private void surumCiz(Canvas c) {
        kart(c, SURUM);
        yaz(c, "Aracın hangisi?", 850, 230, 40, Stil.AMBER, kalin, Paint.Align.CENTER);
        yaz(c, "Batarya kapasitesi hesaplarda buna göre alınır", 850, 285, 26, Stil.SOLUK, orta, Paint.Align.CENTER);
        dugme(c, COMFORT, "MG4 Comfort\n51 kWh", false);
        dugme(c, LUXURY, "MG4 Luxury\n64 kWh", false);
    }

    // === Güncelleme sorusu ===

    private static final RectF KUR = new RectF(470, 330, 840, 450), SONRA = new RectF(860, 330, 1230, 450);

    /** Paket hazır, araç duruyor (hız 0 ya da yok) ve bu duruşta "Sonra" denmemiş; araç yürüyünce "Sonra" düşer. */
    static boolean guncelleSorusu() {
        // Any speed above 0 clears an earlier "Sonra". The question shows only with a package
        // ready, no postponement, and speed 0 or unknown.
        Float hiz = Arac.sayi(5);
        if (hiz != null && hiz > 0) Guncelle.sonraEl = 0;
        return Guncelle.hazir && Guncelle.sonraEl == 0 && (hiz == null || hiz <= 0);
    }

    private void guncelleCiz(Canvas c) {
        kart(c, SURUM);
        yaz(c, "Yeni sürüm " + Guncelle.yeniSurum, 850, 230, 40, Stil.AMBER, kalin, Paint.Align.CENTER);
        yaz(c, Guncelle.notlar, 850, 285, 26, Stil.SOLUK, orta, Paint.Align.CENTER);
        dugme(c, KUR, "Kur\n" + Guncelle.durum, false);
        dugme(c, SONRA, "Sonra", false);
    }

    /**
     * Keypad order: indices 0–8 are digits 1–9, 9 is backspace, 10 is zero and 11 confirms.
     */
    private static final String[] TUS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};

    private static RectF tus(int i) {
        // Three columns 165 apart and rows 92 apart; i=10 gives column 1, row 3, so x=885 and
        // y=606.
        float x = 720 + (i % 3) * 165, y = 330 + (i / 3) * 92;
        return new RectF(x, y, x + 150, y + 80);
    }

    private void etkinCiz(Canvas c) {
        yaz(c, "EV-BUDDY etkinleştirme", 960, 90, 44, Stil.AMBER, kalin, Paint.Align.CENTER);
        yaz(c, "Altı haneli etkinleştirme kodunu gir", 960, 140, 28, Stil.SOLUK, orta, Paint.Align.CENTER);
        for (int i = 0; i < 6; i++) {
            // Six digit boxes 90 wide at a 110 step, from x=640 to 1280.
            RectF r = new RectF(640 + i * 110, 170, 730 + i * 110, 260);
            kart(c, r);
            if (i < kod.length())
                yaz(c, String.valueOf(kod.charAt(i)), r.centerX(), r.centerY() + 22, 60, Stil.METIN, kalin,
                        Paint.Align.CENTER);
        }
        String d = Etkin.durum;
        if (d != null && !d.isEmpty()) yaz(c, d, 960, 305, 28, Stil.AMBER, orta, Paint.Align.CENTER);
        // The confirm key is highlighted only once all six digits are entered.
        for (int i = 0; i < TUS.length; i++) dugme(c, tus(i), TUS[i], i == 11 && kod.length() == 6);
    }

    private void etkinDokun(float x, float y) {
        for (int i = 0; i < TUS.length; i++) {
            if (!tus(i).contains(x, y)) continue;
            // Backspace on an empty code does nothing. Confirm sends the code to Etkin.dogrula
            // only at exactly six digits. Digits beyond six are dropped.
            if (i == 9) { if (kod.length() > 0) kod.setLength(kod.length() - 1); }
            else if (i == 11) { if (kod.length() == 6) Etkin.dogrula(kod.toString()); }
            else if (kod.length() < 6) kod.append(TUS[i]);
            // At most one key is handled per touch.
            return;
        }
    }

    // === Mesaj ===

    /** Süresi dolmamış mesajı alt ortada çizer (tuval tasarım alanında); RadyoEkran da kullanır. */
    void mesajCiz(Canvas c) {
        String m = mesajYazi;
        // An expired message is not cleared; it simply stops drawing.
        if (m.isEmpty() || SystemClock.elapsedRealtime() > mesajBitisEl) return;
        p.setTextSize(30);
        p.setTypeface(Stil.yazi(orta, m));
        List<String> satirlar = new ArrayList<>();
        for (String s : m.split("\n")) {
            do {   // 1000 birime sığmayan satır sözcük arasından kırılır
                // Math.max(1, …) guarantees progress even when not one character fits in 1000
                // units.
                int n = Math.max(1, p.breakText(s, true, 1000, null));
                // When the line must break, n moves back to just after the last space at or before
                // it, so words stay whole; with no space, the break stays mid-word.
                if (n < s.length() && s.lastIndexOf(' ', n) > 0) n = s.lastIndexOf(' ', n) + 1;
                satirlar.add(s.substring(0, n).trim());
                s = s.substring(n);
            } while (!s.isEmpty() && satirlar.size() < 10);
        }
        // The card grows upward from y=690: three lines give top = 690 − 120 − 24 = 546.
        RectF r = new RectF(320, 690 - satirlar.size() * 40 - 24, 1380, 690);
        kart(c, r);
        for (int i = 0; i < satirlar.size(); i++)
            yaz(c, satirlar.get(i), 850, r.top + 48 + i * 40, 30, Stil.METIN, orta, Paint.Align.CENTER);
    }

    // === Çizim yardımcıları (tasarım alanında) ===

    void yaz(Canvas c, String s, float x, float y, float boy, int renk, Typeface yazi, Paint.Align hiza) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Stil.yazi(yazi, s));
        p.setTextSize(boy);
        p.setColor(renk);
        p.setTextAlign(hiza);
        c.drawText(s, x, y, p);
    }

    /**
     * Fill and 2-unit outline use the same shape, so pages get the same card style as the
     * dashboard.
     */
    void kart(Canvas c, RectF r) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Stil.KART);
        bicim(c, r);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(Stil.CIZGI);
        bicim(c, r);
    }

    /**
     * Reused for each cut-corner shape rather than allocating one per draw.
     */
    private final Path yol = new Path();

    /** Kartın biçimi: yuvarlak köşeli; PRO3'te sol üst ve sağ alt köşesi kesik. */
    private void bicim(Canvas c, RectF r) {
        // The PRO3 shape is built into yol by Stil.kesik with a 14-unit cut; otherwise the corners
        // are rounded with a 14-unit radius.
        if (Stil.pro3) { Stil.kesik(yol, r, 14); c.drawPath(yol, p); }
        else c.drawRoundRect(r, 14, 14, p);
    }

    /** Düğme: kart, ortada bir ya da iki satır yazı; vurgu amber çerçeve. */
    void dugme(Canvas c, RectF r, String ad, boolean vurgu) {
        // The highlight is a 3-unit amber outline over the normal 2-unit border.
        kart(c, r);
        if (vurgu) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            p.setColor(Stil.AMBER);
            bicim(c, r);
        }
        // A newline splits the label: the first line at size 28, the second at size 22 in the
        // muted colour.
        int k = ad.indexOf('\n');
        if (k < 0) yaz(c, ad, r.centerX(), r.centerY() + 10, 28, Stil.METIN, orta, Paint.Align.CENTER);
        else {
            yaz(c, ad.substring(0, k), r.centerX(), r.centerY() - 4, 28, Stil.METIN, orta, Paint.Align.CENTER);
            yaz(c, ad.substring(k + 1), r.centerX(), r.centerY() + 28, 22, Stil.SOLUK, orta, Paint.Align.CENTER);
        }
    }

    // === Dokunma ===

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Before layout the scale is 0 and touches are not consumed.
        float s = olcek();
        if (s <= 0) return false;
        float[] k = pikselden(0, 0, 0, 0);
        // Inverse of pikselden: subtract the margin, then divide by the scale.
        float x = (e.getX() - k[0]) / s, y = (e.getY() - k[1]) / s;
        int olay = e.getActionMasked();
        // The camera band takes touches first on every screen except activation, and acts only on
        // release.
        if (!Etkin.gerekli && Kamera.yer.contains(x, y)) {
            if (olay == MotionEvent.ACTION_UP) kameraDokun(y);
        } else if (sayfa != null && !Etkin.gerekli) {
            // kapat düğmesi AnaEkran'ın; gerisi sayfanın
            if (olay == MotionEvent.ACTION_DOWN) kapatBasildi = KAPAT.contains(x, y);
            // A gesture that began outside KAPAT goes wholly to the page, including down and move
            // events.
            if (!kapatBasildi) sayfa.dokun(this, x, y, olay);
            else if (olay == MotionEvent.ACTION_UP && KAPAT.contains(x, y)) sayfaKapat();
        } else if (olay == MotionEvent.ACTION_UP) {
            // Dashboard and overlay touches act only on release.
            dokun(x, y);
        }
        // Every event redraws and is consumed once the view has a size.
        invalidate();
        return true;
    }

    /** Kamera görüntüsüne dokunuş, görüntüdeki yazının dediği gibi. */
    private void kameraDokun(float y) {
        // During a trial run, the upper half of the band advances the trial and the lower half
        // changes the camera mode. Otherwise, a tap only advances manual stepping, and only when
        // the manual camera is the active one.
        if (Kamera.denemeSira >= 0) {
            if (y < Kamera.yer.centerY()) mesaj(Kamera.denemeIlerle());
            else { Kamera.kipDegis(); mesaj("Kamera kipi: " + Kamera.KIP_AD[Kamera.kip]); }
        } else if (Kamera.elle >= 0 && Kamera.elle == Kamera.aktif) mesaj(Kamera.elleIlerle());
    }

    /**
     * The checks follow the same precedence as ciz, so only the visible top layer answers.
     */
    private void dokun(float x, float y) {
        if (Etkin.gerekli) { etkinDokun(x, y); return; }
        if (AracSurum.soru) {
            if (COMFORT.contains(x, y)) AracSurum.sec(AracSurum.COMFORT);
            else if (LUXURY.contains(x, y)) AracSurum.sec(AracSurum.LUXURY);
            return;
        }
        if (guncelleSorusu()) {
            if (KUR.contains(x, y)) Guncelle.kur(getContext());
            else if (SONRA.contains(x, y)) Guncelle.sonraEl = SystemClock.elapsedRealtime();
            return;
        }
        if (esleAcik) { if (ESLE_KAPAT.contains(x, y)) esleKapat(); return; }
        if (menuAcik) {
            menuAcik = false;   // bir öğeye ya da dışarıya dokunmak menüyü kapatır
            for (Dugme d : menu()) if (d.yer.contains(x, y)) { d.is.run(); return; }
            // A tap inside the menu card but on no item leaves the menu open.
            if (MENU.contains(x, y)) menuAcik = true;
            return;
        }
        // Only the first button containing the point runs.
        for (Dugme d : dugmeler) if (d.yer.contains(x, y)) { d.is.run(); return; }
    }
}
