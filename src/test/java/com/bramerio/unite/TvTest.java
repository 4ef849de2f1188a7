/*
 * Exercises the Tv player end to end under Robolectric. The setup writes accounts, channels, media
 * files and playlists into the local server's tv folder, starts the activity and the Nabiz
 * service, and sets the car value keyed by HIZ to 0. Tests tap views inside Tv.al().katman() and
 * pick dialog items through the helpers at the bottom. They read state back from the status text,
 * the list rows, AnaEkran's message and TvKaynak. Network work runs in real time while the main
 * Looper's clock is moved by hand, so every wait goes through bekle, which does both in turns.
 */
package com.bramerio.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import araba.Araba;
import sunucu.Sunucu;
import sunucu.XtreamSunucu;

/** TV: ana ekranın açtığı oynatıcı, Xtream stand-in'i, araç stand-in'inin hızı ve telefondan gönderme. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = {Araba.Baglanti.class, Araba.Ozellikler.class})
public class TvTest {

    // Key of the car value the tests vary with Araba.koy: at 0f video shows, at 30f it turns off.
    private static final int HIZ = 291504647;
    // Live-stream base built from the first account's name and password in hesaplar.txt; the
    // playlist and USB files append 1.ts, 2.ts, 3.ts and 9.ts to it.
    private static final String CANLI = XtreamSunucu.adres() + "/live/ali/1234/";

    private Application app;
    private ActivityController<OlcumActivity> ekranK;

    @Before
    public void kur() throws Exception {
        File tv = new File(Sunucu.baslat(new File("target/sunucu-veri")), "tv");
        tv.mkdirs();
        // Two accounts, one per line, with tab-separated fields that start with user name and
        // password; the second password holds / ? # % and a space for the special-character test.
        Files.writeString(new File(tv, "hesaplar.txt").toPath(), "ali\t1234\t0\t2\tm3u8,ts\nveli\tg/z ?#%1\t0\t1\tm3u8,ts\n");
        // Rows are type, category, name and file; series rows add season, episode and title, which
        // the tests expect to see as S1 · B1 · İlk.
        Files.writeString(new File(tv, "kanallar.txt").toPath(),
                "live\tHaber\tKanal 1\ty.ts\nlive\tHaber\tKanal 2\ty.ts\nlive\tSpor\tKanal 3\ty.ts\n"
                + "movie\tSinema\tFilm 1\tf.wav\nseries\tDiziler\tDizi 1\tf.wav\t1\t1\tİlk\nseries\tDiziler\tDizi 1\tf.wav\t1\t2\tİkinci\n");
        // 200 packets of 188 bytes, a whole number of MPEG-TS packets.
        Files.write(new File(tv, "y.ts").toPath(), new byte[188 * 200]);
        // 40 sn'lik WAV (8 kHz, tek kanal, 16 bit): oynatıcı süresini bilir, film ve bölümler sarılabilir
        ByteBuffer w = ByteBuffer.allocate(44 + 640_000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + 640_000);
        w.put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(640_000);
        Files.write(new File(tv, "f.wav").toPath(), w.array());
        // Deneme yayını (Apple örnek) stand-in'i: ana liste, bir çeşidi ve parçası
        new File(tv, "ornek/v1").mkdirs();
        // A master playlist with one variant, whose media playlist has a single 10 s segment and
        // #EXT-X-ENDLIST, followed by that segment file.
        Files.writeString(new File(tv, "ornek/master.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=1280x720\nv1/prog_index.m3u8\n");
        Files.writeString(new File(tv, "ornek/v1/prog_index.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nfileSequence0.ts\n#EXT-X-ENDLIST\n");
        Files.write(new File(tv, "ornek/v1/fileSequence0.ts").toPath(), new byte[188 * 200]);
        // Four entries, the last named Ölü on 9.ts; listeyiAl and the M3U test expect exactly one
        // of the four to be hidden and three rows left.
        Files.writeString(new File(tv, "liste.m3u").toPath(), "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Haber\",Bir\n" + CANLI + "1.ts\n#EXTINF:-1,İki\n" + CANLI + "2.ts\n"
                + "#EXTINF:-1,Üç\n" + CANLI + "3.ts\n#EXTINF:-1,Ölü\n" + CANLI + "9.ts\n");
        app = AnaEkranTest.onceKurulu();
        izinli();
        ekranK = Robolectric.buildActivity(OlcumActivity.class).setup();
        // Starts Nabiz from the intent the activity queued, then runs its onCreate and one
        // startCommand.
        Robolectric.buildService(Nabiz.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Araba.koy(HIZ, 0f);
    }

    @After
    public void bitir() {
        // Closes the player only if a test left it open, and resets TvGonder and Araba so their
        // state does not carry into the next test.
        if (Tv.acik) Tv.al().kapat("test");
        TvGonder.durdur();
        Araba.temizle();
    }

    @Test
    public void xtreamGirisiKategoriKanalVeSonraki() throws Exception {
        acParkEt();
        bas("Ekle");
        sec("Xtream girişi");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dialog children 1 to 3 take the server address, user name and password, in that order.
        ViewGroup ic = (ViewGroup) shadowOf(d).getView();
        ((EditText) ic.getChildAt(1)).setText(XtreamSunucu.adres());
        ((EditText) ic.getChildAt(2)).setText("ali");
        ((EditText) ic.getChildAt(3)).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(() -> satirlar().contains("Spor  ›"));
        satiraBas("Haber  ›");
        bekle(() -> satirlar().contains("Kanal 2"));
        satiraBas("Kanal 1");
        bekle(() -> oynuyor("Kanal 1"));
        // ▶ moves to the next channel in the category: Kanal 1 → Kanal 2.
        bas("▶");
        bekle(() -> oynuyor("Kanal 2"));
    }

    @Test
    public void hizGoruntuyuKapatirDurunca3SnSonraAcar() throws Exception {
        acParkEt();
        Araba.koy(HIZ, 30f);
        bekle(() -> !Tv.goruntu && Tv.kisa.startsWith("TV ses"));
        assertEquals(View.GONE, Tv.al().katman().getVisibility());
        Araba.koy(HIZ, 0f);
        // Two seconds after the value drops to 0, video is still off; bekle then advances the
        // clock further until it returns.
        sure(2000);
        assertFalse(Tv.goruntu);
        bekle(() -> Tv.goruntu);
    }

    /** Yalnız ses bloğu kapanan oturumda kalır: yeni oturum hemen "TV sesi" bildirmez. */
    @Test
    public void sesBlogusonrakiOturumaTasinmaz() throws Exception {
        acParkEt();
        linkEkle(CANLI + "1.ts");
        bekle(() -> oynuyor("127.0.0.1"));
        Araba.koy(HIZ, 30f);
        bekle(() -> !Tv.goruntu);
        // Closes with the value still at 30, then lets 11 minutes (660,000 ms) pass before
        // reopening.
        Tv.al().kapat("menü");
        sure(11 * 60_000);
        Tv.al().ac();
        idle();
        // The new session's message must name the stream, not the audio-only notice.
        assertTrue(mesaj(), mesaj().startsWith("TV: 127.0.0.1"));
    }

    /** Ekran arka plana gidince görüntü yayımı ve katman kapanır; dönünce görüntü yine açılır. */
    @Test
    public void arkaPlandaGoruntuKapaliDonunceAcilir() throws Exception {
        acParkEt();
        // Pausing drops video and hides the layer but keeps the player open (Tv.acik stays true).
        ekranK.pause();
        assertFalse(Tv.goruntu);
        assertEquals(View.GONE, Tv.al().katman().getVisibility());
        assertTrue(Tv.acik);
        ekranK.resume();
        bekle(() -> Tv.goruntu);
    }

    @Test
    public void favoriVeNumaraEkranYenidenKurulundaKalir() throws Exception {
        listeyiAl();
        bas("Liste");
        satiraBas("İki");
        bekle(() -> oynuyor("İki"));
        // Number button 1 and its confirm dialog give number 1 to the playing channel, seen later
        // as the "1 · " prefix.
        bas("1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bas("Liste");
        satiraUzunBas("İki");
        sec("Favorilere ekle");

        // Destroys and rebuilds the activity; the player is closed afterwards, so the number and
        // favourite must survive the rebuild.
        ekranK.pause().stop().destroy();
        ekranK = Robolectric.buildActivity(OlcumActivity.class).setup();
        assertFalse(Tv.acik);
        acParkEt();
        // Reopening resumes the last played channel, İki.
        bekle(() -> oynuyor("İki"));
        bas("Liste");
        sekme("★ Favoriler");
        assertEquals(List.of("1 · ★ İki"), satirlar());
    }

    /** M3U link: liste eklenir, açılmayan gizlenir; "Geri getir" gizlileri döndürür. */
    @Test
    public void m3uLinkiEklenirOluGizlenir() throws Exception {
        listeyiAl();
        bas("Liste");
        bekle(() -> satirlar().size() == 3);
        // The playlist's group title follows the name: Bir   · Haber.
        assertEquals("Bir   · Haber", satirlar().get(0));
        // The "çalışmayan 1 gizli" button plus its confirm dialog brings the hidden entry back,
        // giving four rows.
        bas(bul(TextView.class, t -> t.getText().toString().startsWith("çalışmayan 1 gizli")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(() -> satirlar().size() == 4);
    }

    /** Listede zaten olan link eklenince oynatılır ve ▶ listedeki yerinden sürer. */
    @Test
    public void listedekiLinkYerindenZaplanir() throws Exception {
        listeyiAl();
        // The link is already in the list as İki, so adding it plays that entry.
        linkEkle(CANLI + "2.ts");
        bekle(() -> new TvKaynak(app).son().id.equals(CANLI + "2.ts"));
        bas("▶");
        // ▶ continues from İki's place in the list to Üç.
        assertEquals("Üç", new TvKaynak(app).son().ad);
    }

    /** Cihaz toplamı ölçülemeyen ünitede (-1) yavaş açılan yayın ölü sayılmaz. */
    @Test
    public void olculemeyenVeriYavasYayiniOldurmez() throws Exception {
        // Port 0 lets the OS pick a free port, read back later with getLocalPort.
        try (ServerSocket ss = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                List<Socket> tut = new ArrayList<>();
                try {
                    // The first connection is the link probe and gets a minimal HLS playlist
                    // header. Later connections are accepted and held open in tut with no reply.
                    Socket ilk = ss.accept();   // link incelemesi: tek yayın (HLS)
                    ilk.getInputStream().read(new byte[4096]);
                    ilk.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n#EXT-X-VERSION:3\n".getBytes());
                    ilk.close();
                    while (true) tut.add(ss.accept());   // oynatıcıya yanıt gelmez
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so the thread blocked in accept does not keep the JVM alive after
            // the test.
            t.setDaemon(true);
            t.start();
            acParkEt();
            linkEkle("http://127.0.0.1:" + ss.getLocalPort() + "/yavas.m3u8");
            bekle(() -> bilgi().startsWith("127.0.0.1") && bilgi().contains("yükleniyor"));
            // 26 s of clock time pass with no data arriving.
            sure(26_000);
            assertTrue(bilgi().contains("⚠ çok yavaş"));
            // The slow stream is flagged in the status text but not counted as dead.
            assertEquals(0, new TvKaynak(app).oluSay());
        }
    }

    /** Şifresinde / ? # % ve boşluk olan hesabın canlı yayını açılır (get.php linkiyle giriş). */
    @Test
    public void ozelKarakterliSifreyleYayinAcilir() throws Exception {
        acParkEt();
        // URLEncoder turns g/z ?#%1 into g%2Fz+%3F%23%251: / → %2F, space → +, ? → %3F, # → %23, %
        // → %25.
        linkEkle(XtreamSunucu.adres() + "/get.php?username=veli&password="
                + URLEncoder.encode("g/z ?#%1", "UTF-8") + "&type=m3u");
        bekle(() -> satirlar().contains("Spor  ›"));
        satiraBas("Spor  ›");
        bekle(() -> satirlar().contains("Kanal 3"));
        satiraBas("Kanal 3");
        bekle(() -> oynuyor("Kanal 3"));
    }

    /** Ünitenin Wi-Fi adresi (aygıt): bu makinede wlan yok, sunucu her arayüzü dinler. */
    @Implements(value = TvGonder.class, isInAndroidSdk = false)
    public static class WifiAgi {
        /**
         * Replaces TvGonder.ip(); the tests that use it list TvGonder in instrumentedPackages so
         * Robolectric applies it.
         */
        @Implementation
        protected static String ip() {
            return "127.0.0.1";
        }
    }

    @Test
    @Config(shadows = WifiAgi.class, instrumentedPackages = "com.bramerio.unite.TvGonder")
    public void telefondanGelenVideoListemeGirerYanlisSifreReddedilir() throws Exception {
        acParkEt();
        bas("Ekle");
        sec("Telefondan video gönder");
        String pin = TvGonder.pin();
        // Picks a wrong PIN that always differs from the real one and expects 403, before the
        // correct PIN gets 200.
        assertEquals(403, gonder(pin.equals("0000") ? "1111" : "0000"));
        assertEquals(200, gonder(pin));
        bekle(() -> new TvKaynak(app).liste().size() == 1);
        TvKaynak.Oge o = new TvKaynak(app).liste().get(0);
        assertEquals("📱 tatil.mp4", o.ad);
        // The id after its first seven characters must name an existing file, so the upload was
        // saved on disk.
        assertTrue(new File(o.id.substring(7)).isFile());
        bekle(() -> oynuyor("📱 tatil.mp4"));
    }

    /** Gönderim sürerken kapatılıp yeniden açılan sayfa, o gönderim yarıda kalınca da açık kalır. */
    @Test
    @Config(shadows = WifiAgi.class, instrumentedPackages = "com.bramerio.unite.TvGonder")
    public void gonderimSurerkenKapatilipAcilanSayfaAcikKalir() throws Exception {
        acParkEt();
        bas("Ekle");
        sec("Telefondan video gönder");
        String pin = TvGonder.pin();
        File video = app.getExternalFilesDir("video");
        try (Socket s = new Socket("127.0.0.1", TvGonder.PORT)) {
            // Announces a 100,000-byte body but sends none, which keeps the upload open.
            s.getOutputStream().write(("POST /yukle HTTP/1.1\r\nX-Pin: " + pin + "\r\nContent-Length: 100000\r\n\r\n").getBytes());
            bekle(() -> video.list().length == 1);   // .yari dosyası: gönderim sürüyor
            // Closes and reopens the send page while the upload is still running.
            ShadowDialog.getLatestDialog().dismiss();
            idle();
            bas("Ekle");
            sec("Telefondan video gönder");
            // Ending output mid-body leaves the upload incomplete; read returning -1 means the
            // server closed the connection without sending anything.
            s.shutdownOutput();   // telefonun gönderimi yarıda kopar
            assertEquals(-1, s.getInputStream().read());
        }
        // A full upload afterwards still gets 200, so the reopened page is still accepting.
        assertEquals(200, gonder(pin));
    }

    /** Hiçbir şey kurulmamışken deneme yayını (Apple örneği) açılır. */
    @Test
    public void denemeYayiniAcilir() throws Exception {
        acParkEt();
        bekle(() -> oynuyor(Tv.TEST_AD));
    }

    /** Listeden numara verilir; numaraya basılı tutunca şu anki kanal konur. */
    @Test
    public void numaraListedenVerilirTusundanDegisir() throws Exception {
        listeyiAl();
        bas("Liste");
        satiraUzunBas("İki");
        sec("Numara ver");
        // Picks slot 2 from the number dialog; the item text marks the slot as empty.
        sec("2   — boş");
        assertEquals("2 · İki", satirlar().get(1));
        satiraBas("Bir   · Haber");
        // Long-pressing the number view 2 offers to put the currently playing channel, Bir, on
        // that number.
        bul(TextView.class, t -> t.getText().toString().equals("2")).performLongClick();
        sec("Şu anki kanalı koy: Bir");
        bas("Liste");
        // Bir now holds number 2 and is listed first; İki has lost its number.
        assertEquals(List.of("2 · Bir   · Haber", "İki", "Üç"), satirlar());
    }

    /** Duraklatılan filmde ±30 sn: başta 0'da, sonda sürenin 1 sn gerisinde durur. */
    @Test
    public void filmIleriGeriSarilir() throws Exception {
        xtreamGir();
        sekme("Film");
        bekle(() -> satirlar().contains("Sinema  ›"));
        satiraBas("Sinema  ›");
        bekle(() -> satirlar().contains("Film 1"));
        satiraBas("Film 1");
        bekle(() -> oynuyor("Film 1"));
        bas("Duraklat");
        // Clamped at the start: 0:00 − 30 s stays at 0:00.
        bas("−30 sn");
        bekle(() -> bilgi().startsWith("Film 1  ·  0:00 / 0:40"));
        bas("+30 sn");
        bekle(() -> bilgi().startsWith("Film 1  ·  0:30 / 0:40"));
        bas("+30 sn");
        // 0:30 + 30 s would pass the 40 s length, so playback stops one second short at 0:39; 0:39
        // − 30 s then gives 0:09.
        bekle(() -> bilgi().startsWith("Film 1  ·  0:39 / 0:40"));
        bas("−30 sn");
        bekle(() -> bilgi().startsWith("Film 1  ·  0:09 / 0:40"));
    }

    /** Dizinin bölümleri Xtream'in dizi bilgisinden gelir; biten bölümden sonraki açılır. */
    @Test
    public void diziBolumleriListelenirBitenSonrakineGecer() throws Exception {
        xtreamGir();
        sekme("Dizi");
        bekle(() -> satirlar().contains("Diziler  ›"));
        satiraBas("Diziler  ›");
        bekle(() -> satirlar().contains("Dizi 1  ›"));
        satiraBas("Dizi 1  ›");
        bekle(() -> satirlar().equals(List.of("S1 · B1 · İlk", "S1 · B2 · İkinci")));
        satiraBas("S1 · B1 · İlk");
        bekle(() -> oynuyor("S1 · B1 · İlk"));
        // 0:00 → 0:30 → 0:39; the episode then plays out its last second and the next one starts.
        bas("+30 sn");
        bas("+30 sn");   // sonun 1 sn gerisi
        bekle(() -> oynuyor("S1 · B2 · İkinci"));
    }

    /** Kategoriye basılı tutunca listeye alınır (yalnız o görünür), yine basılı tutunca çıkar. */
    @Test
    public void kategoriSabitlenirCikarilir() throws Exception {
        xtreamGir();
        satiraUzunBas("Spor  ›");
        sec("Listeme al");
        bekle(() -> satirlar().contains("Spor  ›") && !satirlar().contains("Haber  ›"));
        satiraUzunBas("Spor  ›");
        sec("Listemden çıkar");
        bekle(() -> satirlar().contains("Haber  ›"));
    }

    /** Açılmayan kanal gizlenir; zapta sıradakine geçilir, üst üste en çok 15 kez. */
    @Test
    public void oluKanalGizlenirZap15KezAtlar() throws Exception {
        StringBuilder k = new StringBuilder();
        // Appends 18 live channels, A1 to A18 in category Arşiv, all on yok.ts, a file that is
        // never written.
        for (int i = 1; i <= 18; i++) k.append("live\tArşiv\tA").append(i).append("\tyok.ts\n");
        Files.writeString(new File(Sunucu.veri(), "tv/kanallar.txt").toPath(), k, StandardOpenOption.APPEND);
        xtreamGir();
        satiraBas("Arşiv  ›");
        bekle(() -> satirlar().contains("A18"));
        satiraBas("A1");
        bekle(() -> mesaj().equals("TV: \"A1\" çalışmıyor — listeden gizlendi (7 gün)"));
        // A1 is already hidden; ▶ tries A2 and then skips up to 15 more times, ending at A17. A1
        // plus A2 to A17 make 17 dead channels, and A18 is never tried.
        bas("▶");
        bekle(() -> mesaj().equals("TV: \"A17\" çalışmıyor — listeden gizlendi (7 gün)"));
        assertEquals(17, new TvKaynak(app).oluSay());
    }

    /** Öğe menüsünden listeden silinir; Ekle menüsünden Xtream hesabı kaldırılır. */
    @Test
    public void listedenSilinirXtreamKaldirilir() throws Exception {
        listeyiAl();
        bas("Liste");
        satiraUzunBas("İki");
        sec("Listeden sil");
        assertEquals(List.of("Bir   · Haber", "Üç"), satirlar());
        xtreamGir();
        bas("Ekle");
        sec("Xtream hesabını kaldır");
        // With the account removed, the list shows only the login prompt row.
        assertEquals(List.of("Xtream hesabı yok — dokun, giriş yap  ›"), satirlar());
    }

    /** USB bellek kökündeki .m3u ve tv.txt Listem'e girer; yokken "bulunamadı" denir. */
    @Test
    public void usbBellektenListeOkunur() throws Exception {
        acParkEt();
        bas("Ekle");
        sec("USB bellekten oku");
        // The first read runs before any USB folder exists and expects the not-found message.
        bekle(() -> mesaj().startsWith("TV: USB bellekte .m3u / tv.txt bulunamadı"));
        // Bellek ünitedeki gibi /storage/<kimlik> altında (başlatıcı da oraya takar)
        File storage = new File("/storage"), kok = new File(storage, "1A2B-3C4D");
        // Remembers whether /storage already existed, so the finally block removes only what the
        // test created.
        boolean vardi = storage.exists();
        kok.mkdirs();
        try {
            Files.writeString(new File(kok, "kanal.m3u").toPath(), "#EXTM3U\n#EXTINF:-1,Beş\n" + CANLI + "2.ts\n");
            // tv.txt lines are name|link.
            Files.writeString(new File(kok, "tv.txt").toPath(), "Dört|" + CANLI + "1.ts\n");
            bas("Ekle");
            sec("USB bellekten oku");
            bekle(() -> mesaj().equals("TV: 2 kanaldan 2 çalışıyor, 0 gizlendi"));
            bas("Liste");
            // Compared as a set because the order of the two sources is not asserted.
            assertEquals(Set.of("Beş", "Dört"), new HashSet<>(satirlar()));
        } finally {
            for (File f : kok.listFiles()) f.delete();
            kok.delete();
            if (!vardi) storage.delete();
        }
    }

    /** Başlığa dokununca kategoriden kategorilere, oradan da liste kapanır. */
    @Test
    public void basliktanGeriDonulur() throws Exception {
        xtreamGir();
        satiraBas("Haber  ›");
        bekle(() -> satirlar().contains("Kanal 2"));
        bas(bul(TextView.class, t -> t.getText().toString().startsWith("‹ Geri  ·  Haber")));
        bekle(() -> satirlar().contains("Spor  ›"));
        bas(bul(TextView.class, t -> t.getText().toString().startsWith("TV · ")));
        // Tapping the "TV · " header closes the list, so satirlar finds no attached ListView and
        // returns empty.
        assertEquals(List.of(), satirlar());
    }

    // ---- yardımcılar ----

    /** Ünite eşlenir; bulutta hesabı deneme kanalına alınır ve ödenir (yalnız test kodu öder). */
    private void izinli() throws Exception {
        Bulut.hazirla(app);
        String cihaz = BulutTest.esle();
        BulutTest.hesabaYaz(cihaz, "kanal", "deneme");
        // Paid until 24 h (86,400,000 ms) from now.
        BulutTest.odendi(cihaz, System.currentTimeMillis() + 86_400_000L);
        BulutTest.tur(Bulut::esleTur, Tv::izinli);
    }

    /** Ana ekranın menüsündeki "TV" gibi açar; araç durur, 3 sn sonra görüntü gelir. */
    private void acParkEt() throws Exception {
        Tv.al().ac();
        Araba.koy(HIZ, 0f);
        bekle(() -> Tv.goruntu);
    }

    /** TV açık; Ekle › Link ile liste.m3u alınır, yoklama biter (Ölü gizlenir). */
    private void listeyiAl() throws Exception {
        acParkEt();
        linkEkle(XtreamSunucu.adres() + "/dosya/liste.m3u");
        // Waits for the link check to hide exactly one channel, so the rows are stable before
        // tests read them.
        bekle(() -> new TvKaynak(app).oluSay() == 1);
    }

    /** TV açık; Xtream hesabı get.php linkiyle girilir, liste TV kategorilerinde açılır. */
    private void xtreamGir() throws Exception {
        // Opens the player only if it is closed, so this can follow listeyiAl without reopening.
        if (!Tv.acik) acParkEt();
        linkEkle(XtreamSunucu.adres() + "/get.php?username=ali&password=1234&type=m3u");
        bekle(() -> satirlar().contains("Spor  ›"));
    }

    private void linkEkle(String link) throws Exception {
        bas("Ekle");
        sec("Link ekle");
        // Child 1 of the link dialog is the text field that takes the link.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText(link);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static int gonder(String pin) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + TvGonder.PORT + "/yukle").openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setRequestProperty("X-Pin", pin);
        h.setRequestProperty("X-Ad", "tatil.mp4");
        // A 100,000-byte zero body, sent with fixed-length streaming.
        byte[] govde = new byte[100_000];
        h.setFixedLengthStreamingMode(govde.length);
        try (OutputStream o = h.getOutputStream()) {
            o.write(govde);
        } catch (Exception e) {
            // yanlış şifrede sunucu gövdeyi okumadan yanıtlar
        }
        // getResponseCode returns the server's status even when writing the body failed.
        return h.getResponseCode();
    }

    private static String mesaj() {
        // The layer's parent holds AnaEkran as child 0, and its mesajYazi field is read directly.
        return ((AnaEkran) ((ViewGroup) Tv.al().katman().getParent()).getChildAt(0)).mesajYazi;
    }

    private static String bilgi() {
        // The first TextView directly inside the layer that is not an EditText, found by
        // depth-first search.
        return bul(TextView.class, t -> t.getParent() == Tv.al().katman() && !(t instanceof EditText)).getText().toString();
    }

    /** Durum satırı çalan öğenin adıyla başlar; yükleniyor ya da hata yok. */
    private static boolean oynuyor(String ad) {
        String b = bilgi();
        // The two spaces before · stop a name from matching a longer name that starts the same
        // way.
        return b.startsWith(ad + "  ·") && !b.contains("yükleniyor") && !b.contains("⚠");
    }

    private static List<String> satirlar() {
        ListView lv = bul(ListView.class, v -> true);
        List<String> l = new ArrayList<>();
        // Returns empty when no ListView exists or it is detached, which is how a closed list
        // reads.
        if (lv == null || !lv.isAttachedToWindow()) return l;
        // Builds every row fresh from the adapter with no recycled view and reads its text, so
        // rows off screen are included too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            l.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        return l;
    }

    /** Yazısı böyle biten satıra dokunur (başında numara ya da ★ olabilir). */
    private static void satiraBas(String yazi) {
        ListView lv = bul(ListView.class, v -> true);
        int i = satir(yazi);
        // performItemClick gets a null view and the row index as both position and id.
        lv.performItemClick(null, i, i);
        idle();
    }

    private static void satiraUzunBas(String yazi) {
        ListView lv = bul(ListView.class, v -> true);
        int i = satir(yazi);
        // Calls the list's long-click listener directly, with the row index as both position and
        // id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        idle();
    }

    private static int satir(String yazi) {
        List<String> l = satirlar();
        // Takes the first row whose text ends with yazi, so a "1 · " or "★ " prefix still matches;
        // no match fails and lists the rows.
        for (int i = 0; i < l.size(); i++) if (l.get(i).endsWith(yazi)) return i;
        throw new AssertionError(yazi + " yok: " + l);
    }

    private static void sekme(String ad) {
        // Requires exact text and skips list rows, so a tab is not confused with a row of the same
        // name.
        bas(bul(TextView.class, t -> t.getText().toString().equals(ad) && !(t.getParent() instanceof ListView)));
    }

    private static void bas(String yazi) {
        bas(bul(TextView.class, t -> t.getText().toString().equals(yazi)));
    }

    private static void bas(View v) {
        v.performClick();
        idle();
    }

    /** Açık iletişim kutusunda metni içeren satıra dokunur. */
    private static void sec(String parca) {
        ShadowAlertDialog d = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // Items of the latest AlertDialog: the first item containing parca is clicked and the
        // Looper idled, otherwise an AssertionError is thrown.
        CharSequence[] l = d.getItems();
        for (int i = 0; i < l.length; i++)
            if (l[i].toString().contains(parca)) {
                d.clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError(parca + " yok");
    }

    interface Kosul<T> {
        boolean tut(T t);
    }

    private static <T extends View> T bul(Class<T> tur, Kosul<T> k) {
        return bul(Tv.al().katman(), tur, k);
    }

    private static <T extends View> T bul(View v, Class<T> tur, Kosul<T> k) {
        // Preorder depth-first search: the view itself, then each child in order. The first match
        // wins, and null means nothing matched.
        if (tur.isInstance(v) && k.tut(tur.cast(v))) return tur.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T b = bul(((ViewGroup) v).getChildAt(i), tur, k);
                if (b != null) return b;
            }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saati ilerletir: TV'nin 500 ms'lik adımı ve Nabız çalışır. */
    private static void sure(long ms) {
        // idleFor advances the main Looper's clock by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Ağ işleri gerçek zamanda; ana iş parçacığı saatle birlikte yürür. */
    private static void bekle(BooleanSupplier k) throws Exception {
        // Up to 800 rounds of 25 ms clock time and 20 ms real sleep: 20 s of clock and at least 16
        // s of real time before failing.
        for (int i = 0; i < 800 && !k.getAsBoolean(); i++) {
            sure(25);
            Thread.sleep(20);
        }
        // On failure, the message carries the status text, AnaEkran's message and the rows.
        assertTrue(bilgi() + " | " + mesaj() + " | " + satirlar(), k.getAsBoolean());
    }
}
