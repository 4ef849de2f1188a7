package com.bramerio.unite;

import android.content.Context;
import android.view.View;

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

    boolean calis;
    final Eylem eylem;

    AnaEkran(Context c, Eylem eylem) {
        super(c);
        this.eylem = eylem;
    }

    float olcek() { return Math.min(getWidth() / 1920f, getHeight() / 720f); }

    float[] pikselden(float l, float t, float r, float b) { return new float[] {l, t, r, b}; }

    void mesaj(String m) {}

    boolean tvOrtusu() { return false; }

    boolean geri() { return false; }
}
