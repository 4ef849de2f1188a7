package com.bramerio.unite;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Ana kadran ekranı (İSKELET — doldurulacak). */
class AnaEkran extends View {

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
     * AnaEkran ölçekler ve ortalar); dokunuşlar da tasarım koordinatlarıyla gelir.
     */
    interface Sayfa {
        String ad();                                        // menüdeki yazı
        void ciz(AnaEkran e, Canvas c, long simdiEl);
        boolean dokun(AnaEkran e, float x, float y, int olay); // olay: MotionEvent.ACTION_*
        void kapandi(AnaEkran e);                           // sayfa kapanınca / ekran duraklayınca
    }

    /** Menüdeki sayfalar; her sayfa buraya bir satırla eklenir. */
    final List<Sayfa> sayfalar = new ArrayList<>();

    boolean calis;
    final Eylem eylem;

    AnaEkran(Context c, Eylem eylem) {
        super(c);
        this.eylem = eylem;
        sayfalar.add(new TeshisSayfa());
        sayfalar.add(new HaritaSayfa());
    }

    float olcek() { return Math.min(getWidth() / 1920f, getHeight() / 720f); }

    float[] pikselden(float l, float t, float r, float b) { return new float[] {l, t, r, b}; }

    void mesaj(String m) {}

    boolean tvOrtusu() { return false; }

    boolean geri() { return false; }
}
