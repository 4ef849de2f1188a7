package com.bramerio.unite;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Çalan sese takılan ses işlemcisi: 16 bit PCM örneklerini seçilen
 * kazanca göre bant filtrelerinden geçirip geri verir.
 *
 * EQ kapalıyken ve henüz katsayı hesaplanmamışken veri olduğu gibi
 * geçirilir.
 */
final class Ekolayzir extends BaseAudioProcessor {

    /**
     * Both counters are static and volatile so other threads can read them. tasma counts samples
     * whose filter output went NaN or infinite. sonHz holds the last configured sample rate.
     */
    static volatile int tasma = 0;
    static volatile int sonHz = 0;

    private double[][] katsayilar = new double[EqHesap.FREKANS.length][5];
    /**
     * One filter-state set per channel, eight rows. onConfigure caps kanal at 8, so kanalIdx
     * always stays inside these rows.
     */
    private double[][][] durum = new double[8][EqHesap.FREKANS.length][4];
    private int islenen = -1;
    private int kanal = 2;
    private float hz = 48000f;

    // Ön kazanç: tepe sınırın altında kalsın diye kısılır; değişince
    // hedefe yumuşakça yaklaşır, ani seviye sıçraması olmaz.
    private double on = 1.0;
    private double onHedef = 1.0;

    static final Ekolayzir TEK = new Ekolayzir();

    private Ekolayzir() {
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat alan) throws UnhandledAudioFormatException {
        if (alan.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(alan);
        }
        this.hz = alan.sampleRate;
        this.kanal = Math.min(8, alan.channelCount);
        // Forces new coefficients for the new sample rate, and makes the next yeniKatsayi count as
        // a first setup.
        this.islenen = -1;
        sonHz = alan.sampleRate;
        durum = new double[8][EqHesap.FREKANS.length][4];
        return alan;
    }

    @Override
    public void queueInput(ByteBuffer giris) {
        int len = giris.remaining();
        if (len == 0) {
            return;
        }
        ByteBuffer cikis = replaceOutputBuffer(len);
        // Pass-through lasts only until the first processing. After that, turning the EQ off still
        // runs the filters with 0 dB bands. Those bands reduce to identity, so the switch causes
        // no jump.
        if (!EqHesap.acik && islenen < 0) {
            // Kapalı ve hiç işlenmedi: veriyi olduğu gibi geçir.
            cikis.put(giris);
            cikis.flip();
            return;
        }
        if (islenen != EqHesap.surum) {
            yeniKatsayi();
        }
        giris.order(ByteOrder.LITTLE_ENDIAN);
        int ornek = len / 2;
        for (int i = 0; i < ornek; i++) {
            // Samples are interleaved, so i % kanal is the channel and index 0 starts a frame. The
            // gain closes 0.0005 of the gap per frame: about 2000 frames (~42 ms at 48 kHz) covers
            // 63% of it.
            int kanalIdx = i % kanal;
            if (kanalIdx == 0) {
                // Kazancı her çerçevede hedefe doğru biraz yaklaştır.
                on += (onHedef - on) * 0.0005;
            }
            double x = (giris.getShort() / 32768.0) * on;
            double y = zincir(katsayilar, durum[kanalIdx], x);
            if (Double.isNaN(y) || Double.isInfinite(y)) {
                // Filtre kararsızlaştıysa durumu sıfırla — sessizce bozulup
                // kalmasın.
                durum[kanalIdx] = new double[EqHesap.FREKANS.length][4];
                y = 0;
                tasma++;
            }
            // Yumuşak kırpma: ±0,95'in üstü tanh eğrisiyle sıkıştırılır;
            // hiçbir örnek ±1'e ulaşıp sert kesilmez.
            if (y > 0.95) {
                y = 0.95 + 0.05 * Math.tanh((y - 0.95) / 0.05);
            } else if (y < -0.95) {
                y = -0.95 - 0.05 * Math.tanh((-y - 0.95) / 0.05);
            }
            // Clamping before scaling by 32767 keeps +1 at 32767 instead of wrapping to -32768.
            short cikti = (short) Math.round(
                    Math.max(-1, Math.min(1, y)) * 32767);
            cikis.putShort(cikti);
        }
        cikis.flip();
    }

    // Bir örneği ardışık bant filtrelerinden geçirir. Her bandın durumu
    // (x[n-1], x[n-2], y[n-1], y[n-2]) yerinde güncellenir.
    private static double zincir(double[][] kat, double[][] dur, double x) {
        for (int i = 0; i < kat.length; i++) {
            double[] c = kat[i];
            double[] s = dur[i];
            double y = c[0] * x + c[1] * s[0] + c[2] * s[1] - c[3] * s[2] - c[4] * s[3];
            s[1] = s[0];
            s[0] = x;
            s[3] = s[2];
            s[2] = y;
            x = y;
        }
        return x;
    }

    private void yeniKatsayi() {
        boolean ilkSefer = islenen < 0;
        islenen = EqHesap.surum;
        float[] k = EqHesap.acik
                ? EqHesap.kazanc
                : new float[EqHesap.FREKANS.length];
        double[][] yeni = new double[EqHesap.FREKANS.length][];
        for (int i = 0; i < EqHesap.FREKANS.length; i++) {
            yeni[i] = EqHesap.katsayi(i, k[i], hz);
        }
        // The new table is built whole and then swapped in.
        katsayilar = yeni;
        // 20 Hz–20 kHz aralığını tarayıp en yüksek tepkiyi bul; EQ açıksa
        // ön kazancı tepenin 0,5 dB altında kalacak şekilde hedefle.
        double tepe = 0;
        // Steps of 6% from 20 Hz give about 118 points up to 20 kHz. At 16 kHz the sweep stops at
        // 8 kHz.
        for (float frek = 20f; frek < Math.min(20000f, hz / 2f); frek *= 1.06f) {
            tepe = Math.max(tepe, EqHesap.tepkiDb(k, frek, hz));
        }
        // Example: a 6 dB peak gives 10^(-6.5/20) ≈ 0.473. A flat or negative peak still gives
        // 0.944. Off gives 1.
        double gerek = EqHesap.acik
                ? Math.pow(10, -(Math.max(0, tepe) + 0.5) / 20)
                : 1;
        onHedef = gerek;
        if (ilkSefer) {
            // İlk kurulumda kazancı patlatma: doğrudan hedefte başla.
            on = gerek;
        }
    }

    @Override
    protected void onFlush() {
        // Only filter history is cleared; coefficients and gain are kept.
        durum = new double[8][EqHesap.FREKANS.length][4];
    }

    @Override
    protected void onReset() {
        durum = new double[8][EqHesap.FREKANS.length][4];
        // Unlike flush, reset also forces coefficients to be rebuilt.
        islenen = -1;
    }
}
