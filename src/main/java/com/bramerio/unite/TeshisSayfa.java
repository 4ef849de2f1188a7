/*
 * Diagnostics page that draws two buttons and eight status lines, all read from static fields of
 * other classes. A release tap on the start area begins discovery. The send button is drawn and
 * acted on only while Kesif.durum equals "hazır".
 */
package com.bramerio.unite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/** Teşhis sayfası: keşif raporu ve arka plan işlerinin durumları (her biri bir satır). */
final class TeshisSayfa implements AnaEkran.Sayfa {

    private static final RectF BASLAT = new RectF(60, 90, 460, 170), GONDER = new RectF(500, 90, 900, 170);

    @Override public String ad() { return "Teşhis"; }

    /**
     * Both drawing and touch handling check this, so a tap on the hidden send area does nothing
     * until discovery is ready.
     */
    private boolean gonderilir() { return "hazır".equals(Kesif.durum); }

    @Override public void ciz(AnaEkran e, Canvas c, long simdiEl) {
        e.dugme(c, BASLAT, "Keşif başlat", false);
        if (gonderilir()) e.dugme(c, GONDER, "Keşfi gönder", true);
        String[] satirlar = {
                "keşif: " + Kesif.durum + " · " + Kesif.ozet,
                Bulut.ozet(),
                "bluetooth: " + Bt.sayi() + " bağlı · " + Bt.sonOlay,
                "kütük: " + Kutuk.satir + " satır · " + Kutuk.sonHata,
                "açılış: " + Nabiz.acilisNedeni,
                "uydu: " + Nabiz.uyduKullanilan + "/" + Nabiz.uydu,
                "ağ: " + Ag.ad(Nabiz.agDurum),
                "ritim: " + Ritim.ozet() };
        // Lines start at y 240 and step 56 units, so the eighth line sits at 240 + 7·56 = 632.
        for (int i = 0; i < satirlar.length; i++)
            e.yaz(c, satirlar[i], 60, 240 + i * 56, 30, Stil.METIN, e.orta, Paint.Align.LEFT);
    }

    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) {
        // Only the release completes a tap; down and move events are reported as unhandled.
        if (olay != MotionEvent.ACTION_UP) return false;
        if (BASLAT.contains(x, y)) Kesif.baslat(e.getContext());
        else if (GONDER.contains(x, y) && gonderilir()) Kesif.gonder(e.getContext());
        else return false;
        return true;
    }

    @Override public void kapandi(AnaEkran e) { }
}
