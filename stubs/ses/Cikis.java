/*
 * STAND-IN (stubs/ses): the unit's audio output and its Visualizer (a device). The output mix is the PCM the
 * app writes to its AudioTracks, handed over by Robolectric's ShadowAudioTrack.addAudioDataListener: each
 * track plays what it is given from the moment it comes (after what it already holds), at its own rate,
 * mixed to mono at 48 kHz; where nothing was written the mix is silence. A Visualizer on session 0 reads
 * that mix through ShadowVisualizer.setSource, in the Visualizer's documented formats: the waveform is the
 * latest capture-size samples as 8-bit unsigned mono PCM, the FFT of the same samples 8-bit signed
 * [Rf0, Rf(n/2), Rf1, If1, …, Rf(n/2-1), If(n/2-1)]; capture sizes 128…1024 and at most 20 captures a
 * second, as a unit reports. While it is enabled its listener is called, on the looper it was made on, at
 * the rate the app set. Test and start class path only: Cikis.ac() takes the writes (Robolectric drops the
 * listener after each test), @Config(shadows = Cikis.Gorsel.class) turns the Visualizer on.
 */
package ses;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVisualizer;

public final class Cikis {
    static final int HZ = 48_000;   // çıkışın örnekleme hızı

    /** Bir AudioTrack'in çaldığı: son 3 saniyesi (mono) ve ilk karesinin çaldığı an. */
    private static final class Iz {
        final int hz;
        final short[] son;
        long yazilan;   // yazılan kare sayısı
        long basUs;     // 0. karenin çaldığı an (µs)
        Iz(int hz) { this.hz = hz; son = new short[3 * hz]; }
        long calan(long us) { return Math.floorDiv((us - basUs) * hz, 1_000_000L); }
    }

    private static final Map<AudioTrack, Iz> izler = new WeakHashMap<>();
    private static final ShadowAudioTrack.OnAudioDataWrittenListener dinleyici = Cikis::yazildi;

    /** Uygulamanın AudioTrack'lerine yazılan çıkışa gider. */
    public static synchronized void ac() {
        izler.clear();
        ShadowAudioTrack.removeAudioDataListener(dinleyici);
        ShadowAudioTrack.addAudioDataListener(dinleyici);
    }

    private static long simdiUs() { return SystemClock.elapsedRealtime() * 1000; }

    private static synchronized void yazildi(AudioTrack t, byte[] veri, AudioFormat f) {
        Iz iz = izler.get(t);
        if (iz == null || iz.hz != f.getSampleRate()) izler.put(t, iz = new Iz(f.getSampleRate()));
        long us = simdiUs();
        if (iz.calan(us) >= iz.yazilan) iz.basUs = us - iz.yazilan * 1_000_000L / iz.hz;   // boşalmıştı: şimdi çalar
        int kanal = f.getChannelCount();
        ByteBuffer b = ByteBuffer.wrap(veri).order(ByteOrder.nativeOrder());
        for (int i = 0; i + 2 * kanal <= veri.length; i += 2 * kanal) {
            int top = 0;
            for (int k = 0; k < kanal; k++) top += b.getShort(i + 2 * k);
            iz.son[(int) (iz.yazilan++ % iz.son.length)] = (short) (top / kanal);
        }
    }

    /** Çıkışın son n örneği (48 kHz): izlerin o anlarda çaldıklarının toplamı. */
    static synchronized int[] son(int n) {
        int[] o = new int[n];
        long us = simdiUs();
        for (Iz iz : izler.values())
            for (int j = 0; j < n; j++) {
                long k = iz.calan(us - (n - 1 - j) * 1_000_000L / HZ);
                if (k >= 0 && k < iz.yazilan && k >= iz.yazilan - iz.son.length) o[j] += iz.son[(int) (k % iz.son.length)];
            }
        for (int j = 0; j < n; j++) o[j] = Math.max(-32768, Math.min(32767, o[j]));
        return o;
    }

    /** Oturum 0'ın kaynağı: çıkışın son örnekleri, Visualizer'ın biçimlerinde. */
    private static final class Karisim implements ShadowVisualizer.VisualizerSource {
        @Override public int getSamplingRate() { return HZ * 1000; }   // mHz

        @Override public int getWaveForm(byte[] d) {
            int[] s = son(d.length);
            for (int i = 0; i < d.length; i++) d[i] = (byte) ((s[i] >> 8) + 128);
            return Visualizer.SUCCESS;
        }

        /** n örneğin ayrık Fourier dönüşümü, 8 bit ölçeğinde 2/n ile: tam ölçekli bir sinüs kendi bandında ~127. */
        @Override public int getFft(byte[] d) {
            int n = d.length;
            int[] s = son(n);
            double[] cos = new double[n], sin = new double[n];
            for (int i = 0; i < n; i++) { cos[i] = Math.cos(2 * Math.PI * i / n); sin[i] = Math.sin(2 * Math.PI * i / n); }
            for (int k = 0; k <= n / 2; k++) {
                double re = 0, im = 0;
                for (int j = 0; j < n; j++) { re += s[j] * cos[k * j % n]; im -= s[j] * sin[k * j % n]; }
                int r = bayt(re * 2 / n / 256), i = bayt(im * 2 / n / 256);
                if (k == 0) d[0] = (byte) r;
                else if (k == n / 2) d[1] = (byte) r;
                else { d[2 * k] = (byte) r; d[2 * k + 1] = (byte) i; }
            }
            return Visualizer.SUCCESS;
        }

        private static int bayt(double v) { return (int) Math.max(-128, Math.min(127, Math.round(v))); }
    }

    /** Ünitenin Visualizer'ı: oturum 0 çıkışı dinler; açıkken dinleyicisi uygulamanın hızında çağrılır. */
    @Implements(Visualizer.class)
    public static class Gorsel extends ShadowVisualizer {
        private Handler h;
        private int hizMhz;
        private final Runnable yakala = new Runnable() {
            @Override public void run() {
                triggerDataCapture();
                h.postDelayed(this, 1_000_000L / hizMhz);
            }
        };

        @Implementation protected static int[] getCaptureSizeRange() { return new int[] {128, 1024}; }

        @Implementation protected static int getMaxCaptureRate() { return 20_000; }

        @Implementation protected int native_setup(Object ben, int oturum, int[] kimlik, Parcel kaynak) {
            h = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            if (oturum == 0) setSource(new Karisim());
            return Visualizer.SUCCESS;
        }

        @Implementation @Override protected int setDataCaptureListener(Visualizer.OnDataCaptureListener d, int hiz,
                                                                     boolean dalga, boolean fft) {
            int r = super.setDataCaptureListener(d, hiz, dalga, fft);
            if (r == Visualizer.SUCCESS) hizMhz = d == null ? 0 : hiz;
            zamanla();
            return r;
        }

        @Implementation @Override protected int native_setEnabled(boolean acik) {
            int r = super.native_setEnabled(acik);
            zamanla();
            return r;
        }

        @Implementation @Override protected void native_release() {
            hizMhz = 0;
            zamanla();
            super.native_release();
        }

        private void zamanla() {
            h.removeCallbacks(yakala);
            if (native_getEnabled() && hizMhz > 0) h.postDelayed(yakala, 1_000_000L / hizMhz);
        }
    }
}
