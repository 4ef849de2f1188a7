package com.bramerio.unite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Müzik sayfası: çalan parça ve kumandası, ses-tepkili görseller, çalan kaynağın sistem ekolayzırı
 * ve SESSİZ düğmesi.
 */
final class MuzikSayfa implements AnaEkran.Sayfa {

    private static final RectF BANT = new RectF(30, 90, 1190, 180), SAHNE = new RectF(30, 230, 1190, 600),
            EKOLAYZIR = new RectF(30, 620, 1190, 700);
    private static final RectF GERI = new RectF(1230, 90, 1430, 180), CAL = new RectF(1450, 90, 1650, 180),
            ILERI = new RectF(1670, 90, 1870, 180), SESSIZ = new RectF(1230, 200, 1870, 280);
    private static final float UST = 400, ALT = 630;   // EQ sürgü yolu

    private final Stil.Boya boya = new Stil.Boya(Stil.METIN);
    private MuzikGorsel gorsel;        // tek örnek; yazı tipleri ekranınkiler
    private int stil;                  // sahne: MuzikGorsel.STIL[stil % 7]
    private boolean gosteriliyor;      // ritim izni bu açılışta soruldu
    private int bant = -1;             // sürüklenen EQ bandı
    private float[] kz;                // sürüklenirken kazançlar

    @Override public String ad() { return "Müzik"; }

    private static float bantX(int i) { return 1275 + i * 95; }

    @Override public void ciz(AnaEkran e, Canvas c, long simdiEl) {
        long el = SystemClock.elapsedRealtime();
        if (gorsel == null) gorsel = new MuzikGorsel(Stil.yazi(e.dar), Stil.yazi(e.orta), Stil.yazi(e.kalin));
        if (!gosteriliyor) {
            gosteriliyor = true;
            Ritim.izinIste(e.getContext());
        }
        Ritim.tazele(e.getContext(), Muzik.caliyor, el);
        Sessiz.tazele(e.getContext(), el);

        // çalan parça, görseller
        gorsel.bant(c, BANT.left, BANT.top, BANT.right, BANT.bottom, el);
        e.yaz(c, Muzik.kaynak(), BANT.left + 20, 215, 26, Stil.SOLUK, e.orta, Paint.Align.LEFT);
        gorsel.sahne(c, SAHNE.left, SAHNE.top, SAHNE.right, SAHNE.bottom, el, stil);
        e.yaz(c, MuzikGorsel.STIL[stil % MuzikGorsel.STIL.length], SAHNE.right - 20, SAHNE.top + 36, 24,
                Stil.SOLUK, e.orta, Paint.Align.RIGHT);
        gorsel.ekolayzir(c, EKOLAYZIR.left, EKOLAYZIR.top, EKOLAYZIR.right, EKOLAYZIR.bottom, el);

        // kumanda (Android Auto'da yok) ve SESSİZ
        if (Muzik.kumandaOlur()) {
            e.dugme(c, GERI, "⏮", false);
            e.dugme(c, CAL, "⏯", Muzik.caliyor);
            e.dugme(c, ILERI, "⏭", false);
        }
        e.dugme(c, SESSIZ, "SESSİZ", Sessiz.acik);

        // çalan kaynağın sistem ekolayzırı
        e.yaz(c, "Ekolayzır: " + SistemEq.kaynakAdi(SistemEq.kaynak) + " · " + SistemEq.ad
                + (SistemEq.kayitli() ? " · kayıtlı" : "") + (Bulut.proAcik() ? "" : " · kapalı (TEMEL)"),
                1230, 335, 26, Stil.SOLUK, e.orta, Paint.Align.LEFT);
        float[] g = bant >= 0 ? kz : SistemEq.kazanclar();
        for (int i = 0; i < g.length; i++) {
            float x = bantX(i), y = UST + (ALT - UST) * (EqHesap.SINIR_DB - g[i]) / (2 * EqHesap.SINIR_DB);
            boya.setColor(Stil.INCE);
            c.drawRect(x - 4, UST, x + 4, ALT, boya);
            boya.setColor(i == bant ? Stil.AMBER : Stil.METIN);
            c.drawRect(x - 30, y - 12, x + 30, y + 12, boya);
            e.yaz(c, String.format(Locale.US, "%+.0f", g[i]), x, UST - 24, 22, Stil.SOLUK, e.orta,
                    Paint.Align.CENTER);
            e.yaz(c, EqHesap.ETIKET[i], x, ALT + 40, 24, Stil.METIN, e.orta, Paint.Align.CENTER);
        }
    }

    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) {
        if (olay == MotionEvent.ACTION_DOWN) {
            bant = -1;
            for (int i = 0; i < EqHesap.FREKANS.length; i++)
                if (Math.abs(x - bantX(i)) < 45 && y > UST - 30 && y < ALT + 30) bant = i;
            if (bant >= 0) kz = SistemEq.kazanclar();
        }
        if (bant >= 0) {       // sürüklerken önizleme, bırakınca kayıt
            float v = EqHesap.SINIR_DB - 2 * EqHesap.SINIR_DB * (y - UST) / (ALT - UST);
            kz[bant] = Math.round(Math.max(-EqHesap.SINIR_DB, Math.min(EqHesap.SINIR_DB, v)));
            if (olay == MotionEvent.ACTION_UP) {
                SistemEq.kaydet("Elle", kz);
                bant = -1;
            } else SistemEq.onizle(kz);
            return true;
        }
        if (olay != MotionEvent.ACTION_UP) return false;
        if (SAHNE.contains(x, y)) stil++;
        else if (SESSIZ.contains(x, y)) Sessiz.degis(e.getContext(), "düğme");
        else if (!Muzik.kumandaOlur()) return false;
        else if (GERI.contains(x, y)) Muzik.komut(e.getContext(), "geri");
        else if (CAL.contains(x, y)) Muzik.komut(e.getContext(), "cal");
        else if (ILERI.contains(x, y)) Muzik.komut(e.getContext(), "ileri");
        else return false;
        return true;
    }

    @Override public void kapandi(AnaEkran e) {
        gosteriliyor = false;
        bant = -1;
        Ritim.durdur("müzik sayfası kapandı");
    }
}
