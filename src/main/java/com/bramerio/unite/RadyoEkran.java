package com.bramerio.unite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Radyo ekranı: katalog listesi (logo, bölge/tür süzgeci, yakınımda, favoriler ve sıraları), çalan radyo,
 * çal/durdur, kalite, ekolayzır paneli ve listeyi yenileme. Açıkken bütün ekranı kaplar; kapalıyken
 * GONE olur, ne çizer ne dokunuş alır. AnaEkran'ın 1920×720 tasarım alanında çizilir.
 */
class RadyoEkran extends View {
    static volatile boolean acik;
    private static RadyoEkran tek;
    final AnaEkran ekran;

    private static final float SATIR = 88f;                       // liste satır aralığı
    private static final RectF LISTE = new RectF(20, 185, 1200, 712);
    private static final RectF KAPAT = new RectF(20, 12, 220, 86), KALITE = new RectF(1220, 12, 1520, 86),
            EQ = new RectF(1540, 12, 1700, 86), YENILE = new RectF(1720, 12, 1900, 86),
            BOLGE = new RectF(20, 100, 340, 170), TUR = new RectF(360, 100, 680, 170),
            YAKIN = new RectF(700, 100, 940, 170), FAV = new RectF(960, 100, 1200, 170),
            CAL = new RectF(1240, 600, 1880, 690);
    private static final RectF EQ_OTO = new RectF(40, 630, 300, 700), EQ_KAPAT = new RectF(940, 630, 1180, 700);

    private String bolge, tur;          // süzgeç (null = hepsi)
    private boolean fav, eqAcik;
    private volatile boolean yenileniyor;
    private float kaydir, basY, basKaydir, basX;
    private boolean surukle;
    private int bant = -1;              // sürüklenen ekolayzır bandı
    private float[] kz = new float[EqHesap.FREKANS.length];
    private final Paint resim = new Stil.Boya(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    RadyoEkran(Context c, AnaEkran ekran) {
        super(c);
        this.ekran = ekran;
        tek = this;
        acik = false;
        setVisibility(GONE);
    }

    static RadyoEkran al() { return tek; }

    void ac() {
        Radyo.baslat(getContext());   // süreçte bir kez çalışır
        acik = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    void kapat(String neden) {
        acik = false;
        eqAcik = false;
        setVisibility(GONE);
        Kutuk.yaz("radyo ekranı kapandı (" + neden + ")", false);
        ekran.invalidate();
    }

    /** Görünen istasyonlar: favoriler ya da süzgece uyan katalog. */
    private List<Radyo.Ist> gorunen() {
        if (fav) return Radyo.favoriler();
        List<Radyo.Ist> l = new ArrayList<>();
        for (Radyo.Ist s : Radyo.liste)
            if ((bolge == null || bolge.equals(s.b)) && (tur == null || tur.equals(s.t))) l.add(s);
        return l;
    }

    @Override protected void onDraw(Canvas c) {
        if (!acik) return;
        float s = ekran.olcek();
        if (s <= 0) return;
        float[] k = ekran.pikselden(0, 0, 0, 0);
        c.drawColor(0xFF000000);
        c.save();
        c.translate(k[0], k[1]);
        c.scale(s, s);
        c.clipRect(0, 0, AnaEkran.G, AnaEkran.Y);
        ciz(c);
        ekran.mesajCiz(c);
        c.restore();
        if (ekran.calis) postInvalidateDelayed(250);
    }

    private void ciz(Canvas c) {
        Radyo.olcuTazele();
        Paint p = resim;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Stil.GRAFIT);
        c.drawRect(0, 0, AnaEkran.G, AnaEkran.Y, p);
        ekran.dugme(c, KAPAT, "◀ Kapat", false);
        ekran.yaz(c, "Radyo · " + Radyo.liste.size() + " istasyon", 250, 62, 36, Stil.AMBER, ekran.kalin,
                Paint.Align.LEFT);
        ekran.dugme(c, KALITE, "Kalite: " + (Radyo.yuksek ? "yüksek" : "tasarruf"), false);
        ekran.dugme(c, EQ, "EQ", eqAcik);
        ekran.dugme(c, YENILE, yenileniyor ? "Yenileniyor…" : "Yenile", false);
        calanCiz(c);
        if (eqAcik) { eqCiz(c); return; }

        ekran.dugme(c, BOLGE, "Bölge: " + (bolge == null ? "hepsi" : Radyo.BOLGE_AD.getOrDefault(bolge, bolge)),
                bolge != null);
        ekran.dugme(c, TUR, "Tür: " + (tur == null ? "hepsi" : Radyo.TUR_AD.getOrDefault(tur, tur)), tur != null);
        ekran.dugme(c, YAKIN, "Yakınımda", false);
        ekran.dugme(c, FAV, "★ Favoriler", fav);

        List<Radyo.Ist> l = gorunen();
        kaydir = Math.max(0, Math.min(kaydir, l.size() * SATIR - LISTE.height()));
        c.save();
        c.clipRect(LISTE);
        for (int i = 0; i < l.size(); i++) {
            float y = LISTE.top + i * SATIR - kaydir;
            if (y + SATIR < LISTE.top || y > LISTE.bottom) continue;
            Radyo.Ist s = l.get(i);
            RectF r = new RectF(LISTE.left, y, LISTE.right, y + SATIR - 8);
            ekran.dugme(c, r, "", s == Radyo.calan);
            Bitmap b = Radyo.logo(s);
            if (b != null) c.drawBitmap(b, null, new RectF(r.left + 8, r.top + 8, r.left + 72, r.top + 72), resim);
            ekran.yaz(c, s.ad, r.left + 90, r.top + 36, 30, Stil.METIN, ekran.kalin, Paint.Align.LEFT);
            ekran.yaz(c, s.yer() + " · " + s.tur() + " · " + Radyo.kbps(s) + " kbps", r.left + 90, r.top + 68, 22,
                    Stil.SOLUK, ekran.orta, Paint.Align.LEFT);
            ekran.yaz(c, Radyo.favMi(s) ? "★" : "☆", r.right - 45, r.top + 54, 44, Stil.AMBER, ekran.kalin,
                    Paint.Align.CENTER);
            if (fav) {
                ekran.dugme(c, new RectF(r.right - 250, r.top + 8, r.right - 180, r.bottom - 8), "▲", false);
                ekran.dugme(c, new RectF(r.right - 170, r.top + 8, r.right - 100, r.bottom - 8), "▼", false);
            }
        }
        c.restore();
        if (l.isEmpty())
            ekran.yaz(c, fav ? "Favori yok — ☆ ile ekle" : Radyo.liste.isEmpty() ? "Katalog yükleniyor…"
                    : "Bu süzgece uyan radyo yok", 610, 300, 30, Stil.SOLUK, ekran.orta, Paint.Align.CENTER);
    }

    private void calanCiz(Canvas c) {
        RectF r = new RectF(1220, 100, 1900, 712);
        ekran.kart(c, r);
        Radyo.Ist s = Radyo.calan;
        if (s == null) {
            ekran.yaz(c, "Listeden bir radyo seç", r.centerX(), 300, 30, Stil.SOLUK, ekran.orta, Paint.Align.CENTER);
        } else {
            Bitmap b = Radyo.logo(s);
            if (b != null) c.drawBitmap(b, null, new RectF(1250, 130, 1410, 290), resim);
            ekran.yaz(c, s.ad, 1430, 180, 38, Stil.METIN, ekran.kalin, Paint.Align.LEFT);
            ekran.yaz(c, s.yer() + " · " + s.tur(), 1430, 225, 24, Stil.SOLUK, ekran.orta, Paint.Align.LEFT);
            String sarki = Radyo.sarki;
            if (!sarki.isEmpty()) ekran.yaz(c, sarki, 1250, 350, 30, Stil.METIN, ekran.orta, Paint.Align.LEFT);
            String h = Radyo.hata;
            ekran.yaz(c, !h.isEmpty() ? h : Radyo.yukleniyor ? "yükleniyor…" : Radyo.caliyor ? "çalıyor" : "durdu",
                    1250, 410, 28, !h.isEmpty() ? Stil.AMBER : Stil.LIMON, ekran.orta, Paint.Align.LEFT);
            ekran.yaz(c, String.format(Locale.US, "%d kbps · ölçülen %.0f kbps", Radyo.kbps(s), Radyo.olculenKbps),
                    1250, 460, 26, Stil.SOLUK, ekran.orta, Paint.Align.LEFT);
        }
        ekran.yaz(c, Radyo.agAdi(), 1250, 510, 26, Stil.SOLUK, ekran.orta, Paint.Align.LEFT);
        ekran.dugme(c, CAL, Radyo.caliyor ? "■ Durdur" : "▶ Çal", Radyo.caliyor);
    }

    // === Ekolayzır ===

    private static RectF hazir(int i) {
        float x = 20 + i * 131;
        return new RectF(x, 110, x + 123, 180);
    }

    private static float bantX(int i) { return 110 + i * 160; }

    private static final float UST = 250, ALT = 570;   // sürgü yolu

    private void eqCiz(Canvas c) {
        ekran.kart(c, new RectF(10, 96, 1210, 712));
        for (int i = 0; i < EqHesap.HAZIR.length; i++)
            ekran.dugme(c, hazir(i), EqHesap.HAZIR[i][0], EqHesap.HAZIR[i][0].equals(Radyo.eqAd));
        ekran.yaz(c, "Ekolayzır: " + Radyo.eqAd + (Radyo.eqSeninAyarin() ? " · senin ayarın" : " · otomatik")
                + (Bulut.proAcik() ? "" : " · kapalı (TEMEL)"), 40, 225, 26, Stil.SOLUK, ekran.orta,
                Paint.Align.LEFT);
        Paint p = resim;
        for (int i = 0; i < kz.length; i++) {
            float x = bantX(i), y = UST + (ALT - UST) * (EqHesap.SINIR_DB - kz[i]) / (2 * EqHesap.SINIR_DB);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Stil.INCE);
            c.drawRect(x - 4, UST, x + 4, ALT, p);
            p.setColor(i == bant ? Stil.AMBER : Stil.METIN);
            c.drawRect(x - 36, y - 12, x + 36, y + 12, p);
            ekran.yaz(c, String.format(Locale.US, "%+.0f", kz[i]), x + 44, y + 10, 22, Stil.SOLUK, ekran.orta,
                    Paint.Align.LEFT);
            ekran.yaz(c, EqHesap.ETIKET[i], x, ALT + 40, 24, Stil.METIN, ekran.orta, Paint.Align.CENTER);
        }
        ekran.dugme(c, EQ_OTO, "Otomatik", !Radyo.eqSeninAyarin());
        ekran.dugme(c, EQ_KAPAT, "Kapat", false);
    }

    private void eqDokun(float x, float y, int olay) {
        if (olay == MotionEvent.ACTION_DOWN) {
            bant = -1;
            for (int i = 0; i < kz.length; i++)
                if (Math.abs(x - bantX(i)) < 60 && y > UST - 30 && y < ALT + 30) bant = i;
        }
        if (bant >= 0) {
            float v = EqHesap.SINIR_DB - 2 * EqHesap.SINIR_DB * (y - UST) / (ALT - UST);
            kz[bant] = Math.round(Math.max(-EqHesap.SINIR_DB, Math.min(EqHesap.SINIR_DB, v)));
            if (olay == MotionEvent.ACTION_UP) { Radyo.eqKaydet("Elle", kz); bant = -1; }
            return;
        }
        if (olay != MotionEvent.ACTION_UP) return;
        for (int i = 0; i < EqHesap.HAZIR.length; i++)
            if (hazir(i).contains(x, y)) { kz = EqHesap.hazir(EqHesap.HAZIR[i][0]); Radyo.eqKaydet(EqHesap.HAZIR[i][0], kz); }
        if (EQ_OTO.contains(x, y)) { Radyo.eqOtomatik(); kz = EqHesap.kazanclar(); }
        if (EQ_KAPAT.contains(x, y)) eqAcik = false;
    }

    // === Dokunma ===

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!acik) return false;
        float s = ekran.olcek();
        if (s <= 0) return true;
        float[] k = ekran.pikselden(0, 0, 0, 0);
        float x = (e.getX() - k[0]) / s, y = (e.getY() - k[1]) / s;
        int olay = e.getActionMasked();
        if (eqAcik && x < 1210 && y > 96) eqDokun(x, y, olay);
        else if (olay == MotionEvent.ACTION_DOWN) {
            basX = x; basY = y; basKaydir = kaydir; surukle = false;
        } else if (olay == MotionEvent.ACTION_MOVE && LISTE.contains(basX, basY)) {
            if (Math.abs(y - basY) > 15) surukle = true;
            if (surukle) kaydir = basKaydir - (y - basY);
        } else if (olay == MotionEvent.ACTION_UP && !surukle) {
            dokun(x, y);
        }
        invalidate();
        return true;
    }

    private void dokun(float x, float y) {
        if (KAPAT.contains(x, y)) { kapat("düğme"); return; }
        if (KALITE.contains(x, y)) ekran.mesaj(Radyo.kaliteDegis());
        else if (EQ.contains(x, y)) {
            if (Radyo.calan == null) ekran.mesaj("Önce bir radyo çal — ekolayzır radyonun türüne göre saklanır");
            else { eqAcik = !eqAcik; kz = EqHesap.kazanclar(); }
        } else if (YENILE.contains(x, y)) yenile();
        else if (CAL.contains(x, y)) Radyo.calDur();
        else if (eqAcik) return;
        else if (BOLGE.contains(x, y)) { bolge = sonraki(Radyo.BOLGE_AD.keySet(), bolge); fav = false; kaydir = 0; }
        else if (TUR.contains(x, y)) { tur = sonraki(Radyo.TUR_AD.keySet(), tur); fav = false; kaydir = 0; }
        else if (YAKIN.contains(x, y)) {
            String[] yer = Radyo.konumum();
            if (yer == null) ekran.mesaj("Konum yok — yakındaki radyolar için araç çalışırken GPS gerekli");
            else {
                bolge = yer[1]; fav = false; kaydir = 0;
                ekran.mesaj("Yakınımda: " + yer[0] + " · " + Radyo.BOLGE_AD.getOrDefault(yer[1], yer[1]));
            }
        } else if (FAV.contains(x, y)) { fav = !fav; kaydir = 0; }
        else if (LISTE.contains(x, y)) {
            List<Radyo.Ist> l = gorunen();
            int i = (int) ((y - LISTE.top + kaydir) / SATIR);
            if (i < 0 || i >= l.size()) return;
            Radyo.Ist s = l.get(i);
            if (x > LISTE.right - 90) ekran.mesaj(Radyo.favDegis(s));
            else if (fav && x > LISTE.right - 250 && x < LISTE.right - 180) tasi(l, i, -1);
            else if (fav && x > LISTE.right - 170 && x < LISTE.right - 100) tasi(l, i, 1);
            else Radyo.cal(s);
        }
    }

    /** Süzgeçte sıradaki anahtar; sonuncudan sonra "hepsi" (null). */
    private static String sonraki(Set<String> anahtarlar, String su) {
        List<String> l;
        synchronized (Radyo.class) { l = new ArrayList<>(anahtarlar); }
        int i = su == null ? 0 : l.indexOf(su) + 1;
        return i < l.size() ? l.get(i) : null;
    }

    /**
     * Favoriyi bir yukarı/aşağı taşır. favTasi saklı sıradaki konumu ister: katalogda artık olmayan
     * kimlikler favoriler()'de görünmez ama sırada durur, o yüzden komşunun saklı sırası verilir.
     */
    private void tasi(List<Radyo.Ist> f, int i, int yon) {
        int j = i + yon;
        if (j < 0 || j >= f.size()) return;
        List<String> sira = Arrays.asList(getContext().getSharedPreferences("radyo", Context.MODE_PRIVATE)
                .getString("fav", "").split(","));
        String m = Radyo.favTasi(f.get(i).id, sira.indexOf(f.get(j).id));
        if (m != null) ekran.mesaj(m);
    }

    /** Zorla yenileme: ağ işi ana iş parçacığında yapılmaz. */
    private void yenile() {
        if (yenileniyor) return;
        yenileniyor = true;
        new Thread(() -> {
            Radyo.tazele(true);
            yenileniyor = false;
            post(() -> ekran.mesaj("Radyo listesi: " + Radyo.liste.size() + " istasyon"));
        }, "evb-radyo-tazele").start();
    }
}
