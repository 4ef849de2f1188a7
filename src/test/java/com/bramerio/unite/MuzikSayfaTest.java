/*
 * Drives the music page of AnaEkran against real MediaSession objects that play the part of other
 * apps' players, bridged to a MediaController through Kopru, with a shadowed five-band system
 * equalizer. Each test sets up a session or a radio stream and runs tur to imitate Nabız's
 * per-second refresh of Muzik and SistemEq. It then draws the page onto a text-recording Tuval, or
 * sends touches at fixed screen coordinates, and checks what reached the session, the saved
 * preferences, the equalizer or the radio player. yeniSurec resets the static state of Muzik,
 * SistemEq and Sessiz before every test, because that state otherwise carries over between tests
 * in one JVM.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadata;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import oturum.Calar;
import oturum.Kopru;
import oturum.Odak;
import ses.Cikis;
import sunucu.Sunucu;

/** Müzik sayfası: başka bir uygulamanın çalan oturumu, kumanda, sistem ekolayzırı, SESSİZ, ritim. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MuzikSayfaTest.BesBant.class, Cikis.Gorsel.class})
public class MuzikSayfaTest {

    private final Application a = RuntimeEnvironment.getApplication();
    // Filled by the session callbacks in arrival order, so the tests compare it with an exact
    // list; an empty list means no command reached the session.
    private final List<String> gelen = new ArrayList<>();   // oturuma ulaşan komutlar
    // oturum and kumanda are replaced by each calan call, and yayinla writes to both, so they must
    // be assigned before it runs.
    private MediaSession oturum;
    private MediaController kumanda;

    /** Yazıları toplayan tuval. */
    static class Tuval extends Canvas {
        final List<String> yazilar = new ArrayList<>();
        Tuval() { super(Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888)); }
        /**
         * Records the string and then still draws it, so assertions can search for exact strings
         * such as the artist–title line; only this drawText overload is captured.
         */
        @Override public void drawText(String s, float x, float y, Paint p) { yazilar.add(s); super.drawText(s, x, y, p); }
    }

    /** Başka bir uygulamanın gerçek medya oturumu; ileri komutu gelince sonraki parçaya geçer. */
    private void calan(String paket, String sanatci, String baslik) {
        oturum = new MediaSession(a, "deneme");
        oturum.setCallback(new MediaSession.Callback() {
            // Republishing with the title "Sonraki" lets the first test see the track change after
            // its next tur.
            @Override public void onSkipToNext() { gelen.add("ileri"); yayinla(sanatci, "Sonraki"); }
            @Override public void onPlay() { gelen.add("cal"); }
            @Override public void onPause() { gelen.add("dur"); }
            @Override public boolean onMediaButtonEvent(Intent i) { gelen.add("tuş"); return true; }
        });
        oturum.setActive(true);
        // The token's binder is a proxy for ISessionController that delegates to Kopru, which
        // wraps the session's mCbStub field; commands sent through kumanda therefore land in this
        // session's callback.
        kumanda = new MediaController(a, new MediaSession.Token(Process.myUid(),
                ReflectionHelpers.createDelegatingProxy(ISessionController.class,
                        new Kopru(ReflectionHelpers.getField(oturum, "mCbStub")))));
        // The page shows this package name, and the Android Auto test relies on it to hide the
        // controls.
        shadowOf(kumanda).setPackageName(paket);
        yayinla(sanatci, baslik);
        // The controller is registered with the shadow MediaSessionManager only after its metadata
        // and state are set, so it first appears already playing.
        shadowOf((MediaSessionManager) a.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(kumanda);
    }

    /** Oturum yeni durumunu yayınlar; sistem bunu kumandalara taşır. */
    private void yayinla(String sanatci, String baslik) {
        MediaMetadata md = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, sanatci)
                .putString(MediaMetadata.METADATA_KEY_TITLE, baslik).build();
        PlaybackState ps = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build();
        oturum.setMetadata(md);
        oturum.setPlaybackState(ps);
        // Metadata and state are also set on the shadow controller directly, because the page
        // reads them through the controller and the session does not pass them on here.
        shadowOf(kumanda).setMetadata(md);
        shadowOf(kumanda).setPlaybackState(ps);
    }

    /** Ünitenin genel çıkış ekolayzırı: 5 bant, ±15 dB (Robolectric'inkinde aralık ve bant frekansları 0). */
    @Implements(Equalizer.class)
    public static class BesBant extends ShadowEqualizer {
        /**
         * Centre frequencies in millihertz for bands 0 to 4, from 60 Hz to 14 kHz, following the
         * Equalizer API's millihertz unit.
         */
        private static final int[] MERKEZ_MHZ = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};
        @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            // The first int of the parameter buffer is the parameter id. For PARAM_CENTER_FREQ,
            // the int at byte 4 is the band index, which selects from MERKEZ_MHZ; an index outside
            // 0–4 throws ArrayIndexOutOfBoundsException.
            int ad = AudioEffect.byteArrayToInt(p.array());
            // The level range is two shorts in millibels: -1500 and 1500, which is ±15 dB.
            if (ad == Equalizer.PARAM_LEVEL_RANGE) return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            if (ad == Equalizer.PARAM_CENTER_FREQ)
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(MERKEZ_MHZ[AudioEffect.byteArrayToInt(p.array(), 4)])));
            return super.getDefaultParameter(p);
        }
    }

    @Before public void yeniSurec() {   // süreç yeni açılmış gibi
        // Static fields are reset through reflection, and those that are reachable are set
        // directly. Without this reset, equalizer, mute or last-touch state left by one test would
        // leak into the next.
        ReflectionHelpers.setStaticField(Muzik.class, "sonEl", -9999L);
        for (String f : new String[]{"ctx", "eq", "uygulanan"}) ReflectionHelpers.setStaticField(SistemEq.class, f, null);
        ReflectionHelpers.setStaticField(SistemEq.class, "yok", false);
        SistemEq.kaynak = "";
        Sessiz.acik = false;
        Sessiz.yol = 0;
    }

    private static MuzikSayfa sayfa(AnaEkran e) {
        // Returns the first MuzikSayfa among the screen's pages, and fails with an AssertionError
        // if there is none, so every helper below works on that page.
        for (AnaEkran.Sayfa s : e.sayfalar) if (s instanceof MuzikSayfa) return (MuzikSayfa) s;
        throw new AssertionError("menüde müzik sayfası yok");
    }

    private static List<String> ciz(AnaEkran e) {
        Tuval t = new Tuval();
        // Draws at the current elapsed-realtime clock, which Robolectric moves forward only when
        // the looper is idled or the clock is advanced.
        sayfa(e).ciz(e, t, SystemClock.elapsedRealtime());
        return t.yazilar;
    }

    private static void dokun(AnaEkran e, float x, float y, int... olaylar) {
        // Sends each action in turn at the same point: a tap is ACTION_DOWN then ACTION_UP, and a
        // drag is a DOWN at one point followed by MOVE and UP at another.
        for (int o : olaylar) sayfa(e).dokun(e, x, y, o);
    }

    /** Nabız'ın saniyelik turu. */
    private void tur() {
        // Muzik is refreshed at the current time first, then SistemEq; the equalizer test calls
        // tur after a slider change so that the saved setting gets applied.
        Muzik.tazele(a, SystemClock.elapsedRealtime());
        SistemEq.tazele(a);
    }

    @Test
    public void calanParcaGorunurVeIleriOturumaUlasir() {
        calan("com.ornek.calar", "Sanatçı", "Parça A");
        tur();
        AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
        List<String> y = ciz(e);
        // Artist and title are joined by two spaces, a dash and two spaces; the package name and
        // the ⏭ glyph are separate drawText calls.
        assertTrue(y.toString(), y.contains("Sanatçı  —  Parça A") && y.contains("com.ornek.calar") && y.contains("⏭"));

        dokun(e, 1770, 135, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);   // ⏭
        // Five seconds of looper time pass, so any follow-up the page schedules has run before
        // gelen is checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("ileri"), gelen);   // ilk yol işe yaradı, başka tuş gönderilmedi
        tur();
        // The callback already republished the metadata, but the page shows the new title only
        // after another tur.
        assertTrue(ciz(e).contains("Sanatçı  —  Sonraki"));
    }

    @Test
    public void calKomutunuYokSayanOynaticiyaMedyaTusuGider() {
        // Kutuk is opened so that the command log line checked at the end gets written.
        Kutuk.ac(a);
        calan("com.ornek.calar", "Sanatçı", "Parça A");
        // oynatıcı ▶/❚❚ komutlarını yok sayar, medya tuşuyla durur
        oturum.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent i) {
                gelen.add("tuş");
                // Moving the controller to paused is the only visible effect of the press; the log
                // line checked at the end expects it to count as the second path having worked.
                shadowOf(kumanda).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build());
                return true;
            }
        });
        tur();
        dokun(new AnaEkran(a, new AnaEkranTest.Eylemler()), 1550, 135, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);   // ⏯
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("tuş", "tuş"), gelen);   // bir basış (iniş, çıkış); sistemin tuşu denenmedi
        assertFalse(BulutTest.kutukSatiri("müzik komutu: cal → com.ornek.calar · yol 2 işe yaradı").isEmpty());
    }

    @Test
    public void androidAutoKumandaEdilmez() {
        calan("com.allgo.app.androidauto", "Sanatçı", "Parça A");
        tur();
        AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
        assertFalse(ciz(e).contains("⏭"));
        dokun(e, 1770, 135, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // An empty list after five seconds shows that neither a direct command nor a media key
        // reached the session.
        assertEquals(new ArrayList<String>(), gelen);
    }

    @Test
    public void kaydedilenSistemEqCalanKaynagaUygulanir() {
        // Pro'lu ünite: bulutun son cevabından kalan Pro bitişi (Bulut'un kendi yazdığı gibi)
        a.getSharedPreferences("nabiz", 0).edit().putLong("proBitisMs", System.currentTimeMillis() + 86_400_000L).commit();
        // Bulut.hazirla runs after the preference is written, so it picks up the stored Pro end
        // time; the finally block clears it again.
        Bulut.hazirla(a);
        try {
            // The com.android.bluetooth package is why the setting is saved under seq_bt and the
            // page labels the source as Bluetooth.
            calan("com.android.bluetooth", "Sanatçı", "Parça A");
            tur();
            AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
            dokun(e, 1275, 515, MotionEvent.ACTION_DOWN);                        // 60 Hz sürgüsü, 0 dB
            dokun(e, 1275, 400, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);  // en üste: +12 dB
            tur();
            // The stored value is the mode name "Elle", a bar, then seven comma-separated gains in
            // dB: the moved slider's 12.0 first, and 0.0 for the rest.
            assertEquals("Elle|12.0,0.0,0.0,0.0,0.0,0.0,0.0", a.getSharedPreferences("radyo", 0).getString("seq_bt", null));
            Equalizer eq = ReflectionHelpers.getStaticField(SistemEq.class, "eq");
            // +12 dB bas: 60 Hz bandı tepe (0 dB), öbürleri ondan aşağı; 14 kHz en altta
            assertTrue(eq.getEnabled());
            assertEquals(0, eq.getBandLevel((short) 0));
            assertTrue(eq.getBandLevel((short) 4) < eq.getBandLevel((short) 1) && eq.getBandLevel((short) 1) < 0);
            assertTrue(ciz(e).contains("Ekolayzır: Telefon · Bluetooth · Elle · kayıtlı"));
        } finally {
            ReflectionHelpers.setStaticField(Bulut.class, "proBitisMs", 0L);   // Pro sonraki testlere kalmasın
        }
    }

    @Test
    public void sessizDugmesiCalanRadyoyuSusturupAcar() throws Exception {
        // The file's path under the server's data directory matches the path in ist.u, so the
        // radio fetches these 32,000 zero bytes.
        File yayin = new File(Sunucu.baslat(new File("target/sunucu-veri")), "radyo/yayin/muzik-sessiz.mp3");
        yayin.getParentFile().mkdirs();
        Files.write(yayin.toPath(), new byte[32_000]);
        Radyo.Ist ist = new Radyo.Ist();
        ist.id = "muzik-sessiz"; ist.ad = "Deneme FM"; ist.u = "https://catalog.example/unite/radyo/yayin/muzik-sessiz.mp3";
        Radyo.baslat(a);
        Radyo.cal(ist);
        // Up to 100 rounds of idling the main looper and sleeping 100 ms, about 10 s, until the
        // radio reports this station and has finished loading; the assertion turns a timeout into
        // a failure that carries Radyo.hata.
        for (int i = 0; i < 100 && (Radyo.calan != ist || Radyo.yukleniyor); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        assertTrue("radyo çalmadı: " + Radyo.hata, Radyo.caliyor && !Radyo.yukleniyor);
        AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
        try {
            dokun(e, 1550, 240, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);   // SESSİZ
            ShadowLooper.idleMainLooper();
            assertTrue(Sessiz.acik && Radyo.sessiz && Radyo.caliyor);         // yayın sürüyor, ses kısık
            // The player's volume field is read through reflection: it is 0 while muted, and back
            // to 1 after the second press, with playback running throughout.
            assertEquals(0f, (float) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Radyo.class, "oyn"), "volume"), 0f);
            dokun(e, 1550, 240, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            ShadowLooper.idleMainLooper();
            assertFalse(Sessiz.acik || Radyo.sessiz);
            assertEquals(1f, (float) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Radyo.class, "oyn"), "volume"), 0f);
        } finally {
            // Stopping in finally ends the stream even when an assertion fails, and idling lets
            // the stop finish before the next test.
            Radyo.durdur("test bitti");
            ShadowLooper.idleMainLooper();
        }
    }

    /** 8 kHz 16 bit mono WAV: 4 sn her 500 ms'de 100 ms'lik 60 Hz bas vuruşu, altında hafif 1,5 kHz; sonra 4 sn sessizlik. */
    private static byte[] ritimWav() {
        // 8000 samples per second for 8 seconds gives n = 64,000 samples; at 2 bytes each, that is
        // 128,000 data bytes after a 44-byte header.
        int hz = 8000, n = 8 * hz;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header: RIFF size 36 plus the data length, a 16-byte fmt chunk with
        // PCM format 1, one channel, 8000 Hz, byte rate 16,000, block align 2, 16 bits, then the
        // data length.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(hz).putInt(2 * hz).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double t = (double) i / hz;
            // At t = 0.05 s, t % 0.5 = 0.05 is below 0.1, so the 20,000-amplitude 60 Hz burst adds
            // to the 2,000-amplitude tone. At t = 0.3 s only the tone remains, and from t = 4 s
            // every sample is 0. One burst every 0.5 s is 120 beats per minute, and the 22,000
            // peak fits in a short.
            double v = t >= 4 ? 0 : 2000 * Math.sin(2 * Math.PI * 1500 * t) + (t % 0.5 < 0.1 ? 20000 * Math.sin(2 * Math.PI * 60 * t) : 0);
            b.putShort((short) v);
        }
        return b.array();
    }

    /** Ekranın bir karesi: Nabız'ın turu, sayfanın çizimi, 50 ms (yayın gerçek zamanda gelir). */
    private void kare(AnaEkran e) throws InterruptedException {
        tur();
        ciz(e);
        // Both clocks move: the looper's by 50 ms for scheduled work, and real time by the sleep
        // for the streamed audio.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }

    @Test
    public void ritimCalanRadyonunTemposunuOlcerSessizlikteBirakir() throws Exception {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);   // ünite bir süredir açık
        Cikis.ac();
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);   // kullanıcı ses iznini verdi
        File yayin = new File(Sunucu.baslat(new File("target/sunucu-veri")), "radyo/yayin/muzik-ritim.wav");
        yayin.getParentFile().mkdirs();
        Files.write(yayin.toPath(), ritimWav());
        Radyo.Ist ist = new Radyo.Ist();
        ist.id = "muzik-ritim"; ist.ad = "Ritim FM"; ist.u = "https://catalog.example/unite/radyo/yayin/muzik-ritim.wav";
        Radyo.baslat(a);
        Radyo.cal(ist);
        for (int i = 0; i < 100 && (Radyo.calan != ist || Radyo.yukleniyor); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        // sistemin oturum listesi: radyonun oturumu çalıyor (Robolectric oturumun durumunu kumandaya taşımaz)
        MediaController radyo = new MediaController(a, ((MediaSession) ReflectionHelpers.getStaticField(Radyo.class, "oturum")).getSessionToken());
        shadowOf(radyo).setPackageName(a.getPackageName());
        shadowOf(radyo).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf((MediaSessionManager) a.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(radyo);
        AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
        try {
            // Runs up to 100 frames, each sleeping at least 50 ms, and stops once Ritim is
            // measuring a tempo strictly between 115 and 125.
            for (int i = 0; i < 100 && !(Ritim.olcuyor && Math.abs(Ritim.tempo - 120) < 5); i++) kare(e);
            assertTrue(Ritim.ozet(), Ritim.olcuyor && Math.abs(Ritim.tempo - 120) < 5);
            // Up to 160 frames, at least 8 s of sleeps, which is enough to reach the silent tail
            // that starts at 4 s; the loop stops as soon as olcuyor turns false.
            for (int i = 0; i < 160 && Ritim.olcuyor; i++) kare(e);   // 4. saniyeden sonra yayın sessiz
            assertTrue(Ritim.ozet(), Ritim.ozet().startsWith("açıldı"));   // Visualizer açık, ses yok
        } finally {
            // The page is told it has closed before the radio stops, in finally so that this runs
            // even after a failed assertion.
            sayfa(e).kapandi(e);
            Radyo.durdur("test bitti");
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(shadows = Odak.class)   // ünitenin ses odağı: odağı kaybeden çalar durur
    public void sessizBaskaUygulamayiOdakAlarakSusturur() {
        // The player is created with a package name, an artist and two titles; kapat in finally
        // closes it even if an assertion fails.
        Calar calar = new Calar(a, "com.ornek.calar", "Sanatçı", "Parça A", "Parça B");
        try {
            AnaEkran e = new AnaEkran(a, new AnaEkranTest.Eylemler());
            tur();
            dokun(e, 1550, 240, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);   // SESSİZ: odak bizde
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            tur();
            // The second tur lets Muzik see that the other player stopped after SESSİZ took the
            // focus.
            assertTrue(Sessiz.acik && !Muzik.caliyor);
            dokun(e, 1550, 240, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);   // odak geri verilir
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            tur();
            assertTrue(!Sessiz.acik && Muzik.caliyor);
            // The third press turns SESSİZ on again; the player taking focus back then turns it
            // off without any further tap.
            dokun(e, 1550, 240, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            calar.next("");                                                    // çalar odağı kalıcı alır
            ShadowLooper.idleMainLooper();
            assertFalse(Sessiz.acik);
        } finally {
            calar.kapat();
        }
    }

    @Test
    public void acilistaCalanMuzikDurdurulmaz() {
        // önceki oturumda SESSİZ müziği durdurmuştu (yol 3); müzik o arada yeniden çalmaya başladı
        a.getSharedPreferences("nabiz", 0).edit().putInt("sessizYol", 3).commit();
        calan("com.ornek.calar", "Sanatçı", "Parça A");
        // With sessizYol stored as 3 and a session playing, gelen staying empty after five seconds
        // shows that no stop or media key was sent.
        Sessiz.acilis(a);                    // Nabiz.onCreate, ilk turdan önce
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(new ArrayList<String>(), gelen);
        assertFalse(Sessiz.acik);
    }
}
