/*
 * Shows the vehicle page: a photo for the chosen view, recoloured to the selected colour, with a
 * brake-light layer over it while power is negative, plus colour swatches and status text. The
 * photo pixels, body mask and brake layer are cached per view index. AracRenk.boya repaints the
 * photo whenever AracRenk.surum differs from the value used last time. The buttons flip static
 * state in AracSurum, Kayit, Kamera and Stil, and the next draw shows the change.
 */
package com.bramerio.unite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Araç sayfası: aracın fotoğrafı seçili renge boyanmış (renk örnekleri), sürümü (Comfort/Luxury),
 * 360 kameranın sinyal ve deneme düğmeleri, ekran kaydı ve PRO3 görünümü.
 */
final class AracSayfa implements AnaEkran.Sayfa {

    /** Görünümler: yandan, önden, arkadan, üstten; fotoğrafa dokunmak sıradakini açar. */
    private static final int[] FOTO = {R.drawable.arac_00, R.drawable.arac_01, R.drawable.arac_02, R.drawable.mg4_ust};
    /**
     * Parallel to FOTO by view index. FREN has only three entries, so the last view gets no brake
     * layer.
     */
    private static final int[] GOVDE = {R.drawable.govde_00, R.drawable.govde_01, R.drawable.govde_02, R.drawable.govde_ust};
    private static final int[] FREN = {R.drawable.fren_00, R.drawable.fren_01, R.drawable.fren_02};

    static final RectF RESIM = new RectF(60, 100, 980, 560);
    static final RectF COMFORT = new RectF(1040, 150, 1440, 230), LUXURY = new RectF(1480, 150, 1880, 230),
            KAYIT = new RectF(1040, 290, 1440, 370), SINYAL = new RectF(1480, 290, 1880, 370),
            PRO3 = new RectF(1040, 390, 1440, 470), DENEME = new RectF(1480, 390, 1880, 470);

    /** Renk örneği i'nin yeri (AracRenk.ORNEK sırasıyla). */
    static RectF ornek(int i) { return new RectF(60 + i * 155, 610, 185 + i * 155, 690); }

    /**
     * Also reused to fill the swatch colours, with the bitmap filter flag kept for the photo
     * draws.
     */
    private final Paint boya = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int gorunum;
    private Bitmap foto, fren;          // boyanmış fotoğraf ve fren lambası katmanı
    private int[] piksel, maske;        // boyanmamış fotoğraf ve gövde maskesi
    private int boyanan = -1, yuklenen = -1;   // AracRenk.surum ve gorunum, son boyamada

    @Override public String ad() { return "Araç"; }

    @Override public void ciz(AnaEkran e, Canvas c, long simdiEl) {
        // yuklenen starts at −1, so the first draw loads view 0.
        if (yuklenen != gorunum) yukle(e);
        if (boyanan != AracRenk.surum) {     // renk değişti: fotoğraf yeniden boyanır
            boyanan = AracRenk.surum;
            // foto is rewritten in place from the untouched pixels in piksel, using maske to limit
            // the change to the body.
            AracRenk.boya(foto, piksel, maske);
        }
        c.drawBitmap(foto, null, RESIM, boya);
        Float kw = Nabiz.guc();
        if (fren != null && kw != null && kw < 0) c.drawBitmap(fren, null, RESIM, boya);   // rejenerasyonda fren
        e.yaz(c, "Renk: " + AracRenk.ad() + (AracRenk.profilden ? " · Profilim'den" : ""), 60, 595, 28,
                Stil.METIN, e.orta, Paint.Align.LEFT);
        for (int i = 0; i < AracRenk.ORNEK.length; i++) {
            RectF r = ornek(i);
            // An empty-label button serves as the swatch frame, highlighted for the selected
            // colour.
            e.dugme(c, r, "", i == AracRenk.secili);
            boya.setColor(AracRenk.ORNEK[i]);      // örnek aracın gerçek rengi: PRO3'te de dönüştürülmez
            c.drawRoundRect(r.left + 10, r.top + 10, r.right - 10, r.bottom - 10, 8, 8, boya);
        }

        e.yaz(c, "Sürüm: " + AracSurum.uzunAd() + (AracSurum.profilden ? " · Profilim'den" : ""), 1040, 130, 30,
                Stil.METIN, e.orta, Paint.Align.LEFT);
        e.dugme(c, COMFORT, "MG4 Comfort\n51 kWh", AracSurum.COMFORT.equals(AracSurum.surum));
        // Luxury is highlighted whenever the version is anything other than COMFORT.
        e.dugme(c, LUXURY, "MG4 Luxury\n64 kWh", !AracSurum.COMFORT.equals(AracSurum.surum));
        e.dugme(c, KAYIT, Kayit.acik ? "Kaydı durdur" : "Ekranı kaydet", Kayit.acik);
        e.dugme(c, SINYAL, "Sinyal kamerası\n" + (Kamera.sinyalAcik ? "açık" : "kapalı"), Kamera.sinyalAcik);
        e.dugme(c, PRO3, "PRO3 görünümü", Stil.pro3);
        e.dugme(c, DENEME, "Kamera denemesi\n" + (Kamera.denemeSira >= 0 ? "sonraki" : "başlat"), Kamera.denemeSira >= 0);

        // Without the native library, the reason is shown in place of the camera state.
        String kamera = !Kamera.yerel ? "kitaplık yok · " + Kamera.yerelHata
                : (Kamera.aktif >= 0 ? Kamera.ad(Kamera.aktif) + " açık" : "kapalı") + " · kip " + Kamera.KIP_AD[Kamera.kip];
        e.yaz(c, "360 kamera: " + kamera, 1040, 530, 26, Stil.SOLUK, e.orta, Paint.Align.LEFT);
        String not = Kamera.not;
        if (not != null && !not.isEmpty()) e.yaz(c, not, 1040, 570, 26, Stil.AMBER, e.orta, Paint.Align.LEFT);
        e.yaz(c, "Kayıt: " + (Kayit.acik ? "açık · " + Kayit.parca + ". parça"
                : Kayit.durum.isEmpty() ? "kapalı" : Kayit.durum), 1040, 630, 26,
                Stil.SOLUK, e.orta, Paint.Align.LEFT);
        e.yaz(c, Kayit.yer, 1040, 670, 22, Stil.SOLUK, e.orta, Paint.Align.LEFT);
    }

    /** Görünümün fotoğrafı, gövde maskesi ve fren katmanı; boyama bir sonraki çizimde. */
    private void yukle(AnaEkran e) {
        Bitmap f = BitmapFactory.decodeResource(e.getResources(), FOTO[gorunum]);
        piksel = AracRenk.pikseller(f);
        maske = AracRenk.pikseller(BitmapFactory.decodeResource(e.getResources(), GOVDE[gorunum]));
        // The decoded resource is copied to a mutable ARGB_8888 bitmap so boya can write its
        // pixels.
        foto = f.copy(Bitmap.Config.ARGB_8888, true);
        fren = gorunum < FREN.length ? BitmapFactory.decodeResource(e.getResources(), FREN[gorunum]) : null;
        yuklenen = gorunum;
        // Resetting boyanan forces the new view to be repainted on the next draw.
        boyanan = -1;
    }

    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) {
        // Only a release acts; other events return false.
        if (olay != MotionEvent.ACTION_UP) return false;
        // Swatches are checked before the other areas.
        for (int i = 0; i < AracRenk.ORNEK.length; i++) if (ornek(i).contains(x, y)) { AracRenk.sec(i); return true; }
        // A tap on the photo cycles the views 0→1→2→3→0.
        if (RESIM.contains(x, y)) gorunum = (gorunum + 1) % FOTO.length;
        else if (COMFORT.contains(x, y)) AracSurum.sec(AracSurum.COMFORT);
        else if (LUXURY.contains(x, y)) AracSurum.sec(AracSurum.LUXURY);
        else if (KAYIT.contains(x, y)) {
            if (Kayit.acik) Kayit.dur("elle");
            else e.mesaj(Kayit.basla(e.getContext()));
        }
        else if (SINYAL.contains(x, y)) Kamera.sinyalDegis();
        else if (PRO3.contains(x, y)) Stil.pro3 = !Stil.pro3;
        else if (DENEME.contains(x, y)) e.mesaj(Kamera.denemeIlerle());
        else return false;
        return true;
    }

    /**
     * Nothing is held open, so closing needs no cleanup.
     */
    @Override public void kapandi(AnaEkran e) { }
}
