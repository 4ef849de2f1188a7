package com.bramerio.unite;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Teşhis sayfası: keşif raporu ve arka plan işlerinin durumları (her biri bir satır). */
final class TeshisSayfa implements AnaEkran.Sayfa {

    private final Stil.Boya dugme = new Stil.Boya(Stil.KART);
    private final Stil.Boya yazi = new Stil.Boya(Stil.METIN);

    TeshisSayfa() { yazi.setTextSize(30); yazi.setAntiAlias(true); }

    @Override public String ad() { return "Teşhis"; }

    private boolean gonderilir() { return "hazır".equals(Kesif.durum); }

    @Override public void ciz(AnaEkran e, Canvas c, long simdiEl) {
        c.drawRect(60, 90, 460, 170, dugme);
        c.drawText("Keşif başlat", 90, 142, yazi);
        if (gonderilir()) {
            c.drawRect(500, 90, 900, 170, dugme);
            c.drawText("Keşfi gönder", 530, 142, yazi);
        }
        String[] satirlar = {
                "keşif: " + Kesif.durum + " · " + Kesif.ozet,
                Bulut.ozet(),
                "bluetooth: " + Bt.sayi() + " bağlı · " + Bt.sonOlay,
                "kütük: " + Kutuk.satir + " satır · " + Kutuk.sonHata,
                "açılış: " + Nabiz.acilisNedeni,
                "uydu: " + Nabiz.uyduKullanilan + "/" + Nabiz.uydu,
                "ağ: " + Ag.ad(Nabiz.agDurum) };
        for (int i = 0; i < satirlar.length; i++) c.drawText(satirlar[i], 60, 240 + i * 56, yazi);
    }

    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) {
        if (olay != MotionEvent.ACTION_UP || y < 90 || y > 170) return false;
        if (x >= 60 && x <= 460) Kesif.baslat(e.getContext());
        else if (x >= 500 && x <= 900 && gonderilir()) Kesif.gonder(e.getContext());
        else return false;
        return true;
    }

    @Override public void kapandi(AnaEkran e) { }
}
