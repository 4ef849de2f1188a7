/*
 * Runs an in-vehicle TV player on ExoPlayer that decodes video only after the value from
 * Arac.sayi(5) has stayed below 1 for three seconds, and otherwise keeps only the audio playing. A
 * 500 ms tick on the main handler drives it. Each tick toggles the video track, sizes the overlay
 * through yerlestir, treats streams that never open as dead, adds up time and byte counters and
 * writes a summary every minute. Items come from TvKaynak as Xtream categories, a user list,
 * favourites or numbered slots. Loading runs on a single-thread executor, results return through
 * the main handler, and a request counter drops stale ones. Volatile statics such as acik,
 * goruntu, tamAcik and kisa expose the state, and al() returns the live instance.
 */
package com.bramerio.unite;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TV oynatıcı: görüntü yalnız araç dururken, araç hareket ederken yalnız ses.
 */
final class Tv {

    /** Yalnız deneme kanalında ve Pro açıkken kullanılabilir. */
    static boolean izinli() {
        // Both conditions must hold. Without them ac shows a message and returns before any player
        // is built.
        return "deneme".equals(Guncelle.kanal()) && Bulut.proAcik();
    }

    /**
     * Set by the constructor to the most recently built instance. uzaktan posts to it, and uzakBak
     * is skipped while this is still null.
     */
    private static Tv tek;

    /**
     * Returns null until a Tv has been constructed, so callers check for null.
     */
    static Tv al() {
        return tek;
    }

    /**
     * Used to build every view and dialog and to open the "tv" SharedPreferences through ayar().
     */
    private final Activity akt;
    /**
     * Host screen that supplies the scale factor, coordinate mapping, user messages and the
     * tvOrtusu flag that blocks video.
     */
    private final AnaEkran ekran;
    /**
     * Holds channels, user lists, favourites, numbered slots, resume positions and dead-item
     * marks; every list operation here goes through it.
     */
    private final TvKaynak kay;

    /**
     * Root overlay returned by katman(). yerlestir hides it whenever video is not shown and
     * otherwise sizes it to the panel area or the whole screen.
     */
    private final FrameLayout katman;

    /**
     * Black frame behind the TextureView, so letterbox bars stay black. Tapping it closes the open
     * list, or else toggles the bottom bar.
     */
    private final FrameLayout cerceve;

    /**
     * Render target given to the player with setVideoTextureView. yerlestir sets its size so the
     * video keeps its aspect ratio inside cerceve.
     */
    private final TextureView doku;
    /**
     * Top status line. The tick rewrites it through bilgiYaz, but only while video is visible.
     */
    private final TextView bilgi;
    /**
     * Button row. dugme appends each button in call order, and yerlestir restyles every child as a
     * TextView.
     */
    private final LinearLayout cubuk;
    private final HorizontalScrollView cubukKap;
    private final LinearLayout alt;
    /**
     * Row of the numbered slot keys, placed above the button row inside alt.
     */
    private final LinearLayout numaraSat;
    /**
     * Index 0 is never filled. Slots 1 to 9 hold the number keys, so a key's number equals its
     * array index.
     */
    private final TextView[] numD = new TextView[10];

    /**
     * All view changes and player calls run on the main looper. Work done on the executor or on
     * threads posts back through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so list loads, link probes, logins and USB scans run one after another, never
     * in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Kept as fields because dugmeleriAyarla, kaliteUygula and yerlestir later change their
     * visibility or text.
     */
    private TextView oncekiD, sonrakiD, geriSarD, durD, ileriSarD, kaliteDugme,
            tamDugme, doldurDugme;

    // liste paneli
    private LinearLayout listePanel, sekmeSatiri;
    /**
     * baslik is the list title and doubles as the back button. gizliD shows the hidden-item count
     * and opens the restore dialog.
     */
    private TextView baslik, gizliD;
    private ListView lv;
    /**
     * Holds the rows of the list; satirlar swaps its rows list and notifies it.
     */
    private final SatirAdapter adapter = new SatirAdapter();
    /**
     * sekme indexes SEKME and SEKME_TUR and starts at the TV tab. seviye is the depth: 0 shows
     * categories, 1 the items of katId, 2 the episodes of dizi.
     */
    private int sekme = 1, seviye = 0;
    /**
     * Incremented by goster and by listeKapat. A background list result is shown only if its
     * captured number still matches, so closing the list or asking again discards late results.
     */
    private int istekNo = 0;
    /**
     * Category id and display name used at level 1; katAd also serves as the fallback name when
     * listeAc reopens a category.
     */
    private String katId = "", katAd = "";
    /**
     * dizi is the series whose episodes level 2 shows. su is the item loaded in the player, or
     * null when nothing is loaded.
     */
    private TvKaynak.Oge dizi, su;

    /**
     * Created in ac, released and set to null in kapat. Every other use checks for null first.
     */
    private ExoPlayer oyn;

    /**
     * True for full-screen layout and false for the panel. It is cleared whenever video is hidden
     * by movement or by going to the background.
     */
    private boolean tam = false;
    /** Doldur ayarı tam ekran ve panel için ayrı tutulur. */
    private boolean doldur = false, doldurP = true;
    /**
     * True while video is enabled and laid out. Only the tick sets it to true; ac and arkaPlan set
     * it to false.
     */
    private boolean gorunur = false;
    /**
     * True while the list panel is attached to katman. goster results and several refreshes check
     * it before touching the list.
     */
    private boolean listeAcik = false;
    /**
     * Set on the first STATE_READY after oynat. Before that, a definite error or the open timeout
     * marks the item dead; after that, neither does.
     */
    private boolean oynadi = false;

    /**
     * Elapsed-realtime stamps: when the vehicle stopped (0 while moving), when the bar was last
     * shown, and when the current item began loading. rxOgeBas holds the device receive-byte total
     * at that moment.
     */
    private long durmaEl = 0L, cubukEl = 0L, oynatEl = 0L, rxOgeBas = 0L;
    /**
     * Video display size used only for its ratio. oynat resets it to 16:9 for each item until
     * onVideoSizeChanged reports the real size.
     */
    private int vidW = 16, vidH = 9;
    /**
     * True between a successful start of ac and kapat. The tick stops rescheduling itself as soon
     * as it is false.
     */
    static volatile boolean acik = false;
    /**
     * Written only by yerlestir and kapat: true while the player is open and video is shown.
     */
    static volatile boolean goruntu = false;
    /** Görüntü tam ekranda mı. */
    static volatile boolean tamAcik = false;
    /** Panel yerleşimi: yatay kayma ve alt sınır. */
    static volatile float kayma = 0f, altSinir = 720f;
    /**
     * Panel rectangle that yerlestir passes to ekran.pikselden, shifted right by kayma and with
     * its bottom capped by altSinir. Full-screen mode passes 0 to 1920 by 0 to 720 in the same
     * units.
     */
    private static final float PL = 300f, PT = 0f, PR = 1400f, PB = 720f;
    /** Telefondan gelen TV kaynağı bildirimi; aynı sürüm ikinci kez işlenmez. */
    static volatile long uzakSurum = 0;
    /**
     * Link and name of the last notice from uzaktan; uzakBak reads them on the main thread.
     */
    static volatile String uzakLink = "", uzakAd = "";

    /** Telefondan yeni kaynak bildirildi: kaydedip ana iş parçacığında bakılır. */
    static void uzaktan(long surum, String link, String ad) {
        // Ignores non-positive versions, empty links and a repeat of the version already held in
        // memory. Across restarts, uzakBak also compares with the version saved in preferences.
        if (surum <= 0 || link == null || link.isEmpty() || surum == uzakSurum) return;
        // The statics are written before the post so the main-thread uzakBak reads the new link.
        // If no Tv exists yet, the post does nothing and the constructor's own uzakBak call picks
        // the link up.
        uzakSurum = surum;
        uzakLink = link;
        uzakAd = ad == null ? "" : ad;
        new Handler(Looper.getMainLooper()).post(() -> {
            Tv t = Tv.al();
            if (t != null) t.uzakBak();
        });
    }

    /** Henüz eklenmemiş bir telefon kaynağı varsa ekler. */
    void uzakBak() {
        // Reads the volatile once. A version not above the saved one was already added; for
        // example, saved 5 and received 5 returns here.
        long surum = uzakSurum;
        if (surum <= 0 || surum <= ayar().getLong("uzakSurum", 0)) return;
        // Saved before linkEkle starts, so a slow or failing add is not repeated on the next
        // session.
        ayar().edit().putLong("uzakSurum", surum).apply();
        Kutuk.yaz("tv: telefondan TV kaynağı geldi · " + TvAd.host(uzakLink), true);
        ekran.mesaj("TV: telefondan bağlantı geldi (" + TvAd.host(uzakLink) + ") — ekleniyor…");
        linkEkle(uzakLink, uzakAd);
    }

    /**
     * Labels parallel to KALITE, shown on the quality button and in the log lines.
     */
    private static final String[] KALITE_AD = {"En iyi", "720p", "480p"};
    /** Kalite başına en büyük görüntü boyutu. */
    private static final int[][] KALITE = {
            {Integer.MAX_VALUE, Integer.MAX_VALUE}, {1280, 720}, {854, 480}};
    /**
     * Index into KALITE and KALITE_AD. The constructor replaces it with the saved value, and the
     * button cycles 0, 1, 2, 0.
     */
    private int kalite = 1;

    /**
     * Count of consecutive automatic skips over dead items. oluIsaretle stops skipping after 15
     * and resets it to 0.
     */
    private int atla = 0;
    /**
     * Direction of the last manual channel change, -1 or 1. A value of 0 means a dead item is
     * hidden without moving to another one.
     */
    private int zapYon = 0;
    /**
     * Retries of the current item after a server refusal, at most 2. Only oynat resets it.
     */
    private int tekrar = 0;
    /**
     * List the current item was played from; kanalDegis walks it and zapSira is the current index.
     * It starts as a one-item list until zapYukle replaces it.
     */
    private List<TvKaynak.Oge> zap = new ArrayList<>();
    private int zapSira = 0;

    /**
     * Tab titles. SEKME_TUR at the same index gives the TvKaynak type; it is null for favourites,
     * which mix types and never reach the typed loaders.
     */
    private static final String[] SEKME = {"★ Favoriler", "TV", "Film", "Dizi", "Listem"};
    private static final String[] SEKME_TUR = {null, "canli", "film", "dizi", "liste"};

    // veri sayacı — oynatıcının ağdan çektiği baytlar; dakikada bir yazılır
    private final AtomicLong baytTop = new AtomicLong();
    /**
     * Start of the current minute window: the baytTop value and the time at its start, both reset
     * by dakikaYaz.
     */
    private long baytDkBas = 0L, dkBasEl = 0L;

    // açılış denetimi: bu sürede bu kadar veri gelmezse yayın çalışmıyor sayılır
    private static final long ACILMA_MS = 25000L;
    /**
     * 262144 bytes is 256 KiB of device-wide received data, measured against rxOgeBas after
     * ACILMA_MS.
     */
    private static final long ACILMA_BAYT = 262144L;

    /**
     * Session start, used for the session length in kapat and for the hourly rate in bilgiYaz.
     */
    private long acilisEl = 0L;
    /**
     * Device-wide receive totals at session start and at minute start. A value of -1 means not
     * sampled, and the summaries then print "?".
     */
    private long rxBas = -1L, rxDkBas = -1L;

    /**
     * Start of the current audio-only block. The tick reports usage every 10 minutes from it and
     * clears it to 0 whenever video is shown.
     */
    private long sesBlokEl = 0L;
    /**
     * baytTop value at the start of the audio-only block, used to compute that block's usage.
     */
    private long sesBlokBayt = 0L;
    /**
     * GB per hour from the last minute window of at least half a minute. It is quoted in the
     * message shown when the vehicle starts moving.
     */
    private double sonSaatGB = 0;
    /**
     * dusenDk counts dropped frames since the last minute summary; dusenTop counts them for the
     * whole session.
     */
    private int dusenDk = 0, dusenTop = 0;
    /**
     * Decoder name and format text reported by the analytics listener. An empty hata means no
     * error is known; a non-empty one blocks the open-timeout check for the current item.
     */
    private String kodCozucu = "?", bicim = "", hata = "";

    /**
     * Accumulated visible-video and audio-only milliseconds; sonTikEl is the previous tick time
     * used to split the difference.
     */
    private long gorunurMs = 0L, sesMs = 0L, sonTikEl = 0L;

    /**
     * How long audio keeps playing after arkaPlan before the tick closes the player.
     */
    static final long ARKA_MS = 60000L;
    /**
     * Short status refreshed every tick, for example "TV ses 12 MB" while audio only; kapat clears
     * it.
     */
    static volatile String kisa = "";
    /**
     * Time the screen went to the background, 0 while in the foreground. A non-zero value also
     * keeps video off in the tick.
     */
    private long arkaEl = 0L;

    /**
     * Attached only to the player's HTTP data source in ac, so it counts stream bytes, not other
     * traffic of the app.
     */
    private final TransferListener sayac = new TransferListener() {
        @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean n) {}
        @Override public void onTransferStart(DataSource s, DataSpec d, boolean n) {}
        @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean n, int b) {
            // n is the isNetwork flag, so only network transfers are added. The callback runs on a
            // loader thread, which is why the counter is atomic.
            if (n) baytTop.addAndGet(b);
        }
        @Override public void onTransferEnd(DataSource s, DataSpec d, boolean n) {}
    };

    /**
     * Player analytics hooks that feed the dropped-frame counters, decoder name and format text
     * used in the summaries and the status line.
     */
    private final AnalyticsListener dinleyici = new AnalyticsListener() {
        @Override
        public void onDroppedVideoFrames(EventTime et, int sayi, long ms) {
            // dusenDk is cleared after every minute summary, while dusenTop covers the whole
            // session for kapat.
            dusenDk += sayi;
            dusenTop += sayi;
        }
        @Override
        public void onVideoDecoderInitialized(EventTime et, String ad, long ay, long sure) {
            kodCozucu = ad;
            Kutuk.yaz("tv: kod çözücü " + ad + " (" + sure + " ms)", true);
        }
        @Override
        public void onAudioDecoderInitialized(EventTime et, String ad, long ay, long sure) {
            Kutuk.yaz("tv: ses çözücü " + ad, false);
        }
        @Override
        public void onVideoInputFormatChanged(EventTime et, Format f, DecoderReuseEvaluation r) {
            // Example: width 1280, height 720, bitrate 2500000 and no codecs give "1280×720 2.5
            // Mbit"; a bitrate of 0 or less adds nothing.
            bicim = f.width + "×" + f.height
                    + (f.bitrate > 0 ? String.format(Locale.US, " %.1f Mbit", f.bitrate / 1e6) : "")
                    + (f.codecs != null ? " " + f.codecs : "");
            Kutuk.yaz("tv: görüntü biçimi " + bicim
                    + (f.frameRate > 0 ? String.format(Locale.US, " %.0f kare/sn", f.frameRate) : ""),
                    true);
        }
    };

    /**
     * First visible row per key from yerAnahtar, so returning to a tab, level or category restores
     * its scroll position.
     */
    private final HashMap<String, Integer> yerler = new HashMap<>();

    /**
     * Builds the whole view tree once and loads saved settings. The player itself is created only
     * in ac, so none of the player code runs until then.
     */
    Tv(Activity akt, AnaEkran ekran) {
        this.akt = akt;
        this.ekran = ekran;
        // Becomes the instance that al() and uzaktan use from now on.
        // Önceki ekranın oynatıcısı kapanır: acik ve öteki statikler tek oynatıcınındır.
        if (tek != null) tek.kapat("ekran yeniden kuruldu");
        tek = this;
        this.kay = new TvKaynak(akt);
        // Oturum başı bir kez: telefondan gelen bağlantı var mı?
        mainHandler.post(this::uzakBak);

        // Starts hidden; only yerlestir makes it visible, once video is allowed.
        katman = new FrameLayout(akt);
        katman.setVisibility(View.GONE);

        // siyah çerçeveli görüntü alanı (panelde oranı/kırpmayı gösterir)
        cerceve = new FrameLayout(akt);
        cerceve.setBackgroundColor(Color.BLACK);
        // Child 0 of katman. listeAc inserts the list panel at index 1, above this frame and below
        // bilgi and the bottom bar.
        katman.addView(cerceve, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        doku = new TextureView(akt);
        // Starts full size; yerlestir replaces these params with the aspect-correct size, still
        // centered.
        cerceve.addView(doku, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // bilgi satırı (üstte)
        bilgi = new TextView(akt);
        bilgi.setTextColor(0xFFEAF1F8);
        bilgi.setTypeface(Typeface.DEFAULT_BOLD);
        bilgi.setShadowLayer(6, 0, 2, 0xFF000000);
        // Added after cerceve so it draws above the video.
        katman.addView(bilgi, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START));

        cubuk = new LinearLayout(akt);
        cubuk.setOrientation(LinearLayout.HORIZONTAL);
        cubuk.setGravity(Gravity.CENTER);
        cubukKap = new HorizontalScrollView(akt);
        cubukKap.setHorizontalScrollBarEnabled(false);
        // Lets the row stretch across the width when all buttons fit, so CENTER gravity centers
        // them; otherwise the row scrolls sideways.
        cubukKap.setFillViewport(true);
        cubukKap.addView(cubuk, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // alt bant: numara tuşları + çubuk
        alt = new LinearLayout(akt);
        alt.setOrientation(LinearLayout.VERTICAL);
        alt.setBackgroundColor(0xC0060B16);
        numaraSat = new LinearLayout(akt);
        numaraSat.setOrientation(LinearLayout.HORIZONTAL);
        numaraSat.setGravity(Gravity.CENTER);
        // Only keys 1 to 9 are created, matching the slot numbers used by kay.numara.
        for (int i = 1; i <= TvKaynak.NUMARA_SAY; i++) {
            final int n = i;
            // n is an effectively final copy of i, so each listener keeps its own number.
            TextView d = yap(String.valueOf(i), v -> numaraBas(n));
            // uzun bas: numaraya kanal koy ya da numarayı boşalt
            d.setOnLongClickListener(v -> { numaraUzun(n); return true; });
            numD[i] = d;
            numaraSat.addView(d);
        }
        alt.addView(numaraSat, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        alt.addView(cubukKap, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        katman.addView(alt, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // A tap on the video first closes an open list; only when no list is open does it toggle
        // the bottom bar.
        cerceve.setOnClickListener(v -> {
            if (listeAcik) { listeKapat(); return; }
            cubukGoster(alt.getVisibility() != View.VISIBLE);
        });
        // SOL = önceki kanal, SAĞ = sonraki; liste sonunda başa döner.
        oncekiD = dugme("◀", v -> kanalDegis(-1, false));
        sonrakiD = dugme("▶", v -> kanalDegis(1, false));
        geriSarD = dugme("−30 sn", v -> sar(-30000));
        // Pause applies only while a player exists and then refreshes the label between "Duraklat"
        // and "Sürdür".
        durD = dugme("Duraklat", v -> {
            if (oyn != null) { oyn.setPlayWhenReady(!oyn.getPlayWhenReady()); dugmeleriAyarla(); cubukGoster(true); }
        });
        ileriSarD = dugme("+30 sn", v -> sar(30000));
        dugme("Liste", v -> { if (listeAcik) listeKapat(); else listeAc(); });
        dugme("Ekle", v -> eklePenceresi());
        kaliteDugme = dugme("", v -> {
            // Cycles through all KALITE entries, saves the choice and applies it to the running
            // player at once.
            kalite = (kalite + 1) % KALITE.length;
            ayar().edit().putInt("kalite", kalite).apply();
            kaliteUygula();
            cubukGoster(true);
        });
        // Switches between panel and full screen; yerlestir recomputes the whole layout and
        // publishes tamAcik.
        tamDugme = dugme("Tam ekran", v -> {
            tam = !tam;
            yerlestir();
            cubukGoster(true);
            Kutuk.yaz("tv: " + (tam ? "tam ekran" : "panel"), false);
        });
        // tam ekran ve panel için ayrı anahtar
        doldurDugme = dugme("Doldur", v -> {
            if (tam) { doldur = !doldur; ayar().edit().putBoolean("doldur", doldur).apply(); }
            else { doldurP = !doldurP; ayar().edit().putBoolean("doldurPanel", doldurP).apply(); }
            yerlestir();
            cubukGoster(true);
            Kutuk.yaz("tv: " + (tam ? "tam ekran " : "panel ") + (doldurNe() ? "doldur (kenarlar kesilir)" : "sığdır"), false);
        });
        // Gets an extra orange outline; this works because yap gave it its own GradientDrawable.
        TextView kapat = dugme("Kapat", v -> kapat("düğme"));
        ((GradientDrawable) kapat.getBackground()).setStroke(3, 0xFFFFA040);

        // Saved settings are read after all buttons exist, because dugmeleriAyarla uses the button
        // fields. With no player and no item it shows previous and next and hides the seek and
        // pause buttons.
        kalite = ayar().getInt("kalite", 1);
        doldur = ayar().getBoolean("doldur", false);
        doldurP = ayar().getBoolean("doldurPanel", true);
        dugmeleriAyarla();
    }

    /**
     * The host adds this view to its own layout; Tv only changes its size, children and
     * visibility.
     */
    View katman() {
        return katman;
    }

    /**
     * Every saved setting of this class lives in the private "tv" preferences file: quality, fill
     * flags, pinned categories, category names and the remote version.
     */
    private SharedPreferences ayar() {
        return akt.getSharedPreferences("tv", Activity.MODE_PRIVATE);
    }

    /**
     * Buttons appear in the bar in the order dugme is called, which the constructor fixes.
     */
    private TextView dugme(String yazi, View.OnClickListener dinle) {
        TextView d = yap(yazi, dinle);
        cubuk.addView(d);
        return d;
    }

    /**
     * Each view gets a new GradientDrawable, so later setColor or setStroke calls on one key or
     * button, as in numaraAyarla or on Kapat, change no other.
     */
    private TextView yap(String yazi, View.OnClickListener dinle) {
        TextView d = new TextView(akt);
        d.setText(yazi);
        d.setTextColor(0xFFEAF1F8);
        d.setTypeface(Typeface.DEFAULT_BOLD);
        d.setGravity(Gravity.CENTER);
        GradientDrawable arka = new GradientDrawable();
        arka.setColor(0xFF0B1830);
        arka.setStroke(3, 0xFF2FD3E7);
        arka.setCornerRadius(18);
        d.setBackground(arka);
        d.setOnClickListener(dinle);
        return d;
    }

    // ---------------------------------------------------------------------

    void ac() {
        // A second call while open does nothing, so no second player or tick loop is created.
        if (acik) return;
        if (!izinli()) { ekran.mesaj("TV denemesi yalnız deneme kanalındaki Pro ünitede"); return; }
        acik = true;
        // Every per-session counter and flag is reset here, because the same Tv instance serves
        // all sessions.
        tam = false;
        gorunur = false;
        durmaEl = 0;
        atla = 0;
        zapYon = 0;
        arkaEl = 0;
        baytTop.set(0);
        baytDkBas = 0;
        sesBlokEl = sesBlokBayt = 0;
        sonSaatGB = 0;
        dusenTop = dusenDk = 0;
        sesMs = gorunurMs = 0;
        hata = "";
        kodCozucu = "?";
        bicim = "";
        // All timers start at the same instant, so the first tick adds no stale time to sesMs or
        // gorunurMs.
        sonTikEl = dkBasEl = acilisEl = SystemClock.elapsedRealtime();
        // Device-wide receive counter covering all apps, kept beside the player's own baytTop for
        // comparison in the summaries.
        rxBas = rxDkBas = TrafficStats.getTotalRxBytes();

        try {
            // Cross-protocol redirects are allowed, so an http stream that redirects to https, or
            // back, still loads. The timeouts bound each connect and read, and the transfer
            // listener feeds baytTop.
            HttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setUserAgent("EV-BUDDY/" + BuildConfig.VERSION_NAME)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(10000)
                    .setReadTimeoutMs(15000)
                    .setTransferListener(sayac);
            oyn = new ExoPlayer.Builder(akt)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            new DefaultDataSource.Factory(akt, http)))
                    .build();
            // medya sesi; ses odağını oynatıcı yönetir
            oyn.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            // The player renders into doku, so the layout size of doku alone decides fit or fill.
            oyn.setVideoTextureView(doku);
            oyn.addAnalyticsListener(dinleyici);
            oyn.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize w) {
                    // piksel oranı (SAR) hesaba katılır
                    if (w.width > 0 && w.height > 0) {
                        // Uses the pixel aspect ratio; for example, 720×576 with ratio 1.4222
                        // gives vidW 1024 and vidH 576, which is laid out as 16:9.
                        vidW = Math.round(w.width * w.pixelWidthHeightRatio);
                        vidH = w.height;
                        yerlestir();
                    }
                }

                @Override
                public void onPlaybackStateChanged(int s) {
                    // Only the first READY after each oynat counts; later buffering and READY
                    // changes do not log or reset again.
                    if (s == Player.STATE_READY && !oynadi && su != null) {
                        oynadi = true;
                        atla = 0;
                        hata = "";
                        Kutuk.yaz(String.format(Locale.US, "tv: yayın başladı · %s · %.1f sn",
                                su.ad, (SystemClock.elapsedRealtime() - oynatEl) / 1000f), true);
                    }
                    // Only episodes advance to the next entry in zap when they end; films and live
                    // items just stop.
                    if (s == Player.STATE_ENDED && su != null && "bolum".equals(su.tur)) kanalDegis(1, false);
                }

                @Override
                public void onIsPlayingChanged(boolean c) {
                    dugmeleriAyarla();
                }

                @Override
                public void onPlayerError(PlaybackException e) {
                    hataIsle(e);
                }
            });
            // The size cap is applied before video is disabled, so it is already in place when the
            // tick turns video on.
            kaliteUygula();
            // görüntü araç durana kadar kapalı, yalnız ses
            oyn.setTrackSelectionParameters(oyn.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
        } catch (Throwable t) {
            // Any failure while building the player ends here; Arac.kok reduces the throwable and
            // kay.temiz cleans the text before it is logged and shown.
            Kutuk.yaz("tv: açılamadı " + kay.temiz(Arac.kok(t)), true);
            ekran.mesaj("TV açılamadı: " + kay.temiz(Arac.kok(t)));
            // acik is already true, so kapat runs its full cleanup and releases a partly built
            // player.
            kapat("hata");
            return;
        }

        // Resumes the last played item when there is one.
        TvKaynak.Oge son = kay.son();
        // Xtream de, liste de yoksa deneme yayını hazır gelsin
        if (son == null && !kay.xtreamVar() && kay.liste().isEmpty()) {
            // Built only when there is no last item, no Xtream account and an empty user list, so
            // a fresh setup still has something to play.
            son = new TvKaynak.Oge("liste", TEST_URL, "", TEST_AD, "");
        }
        if (son != null) {
            // Starts with a one-item zap list so playback begins at once; zapYukle later swaps in
            // the full list if the same item is still playing.
            List<TvKaynak.Oge> tek = new ArrayList<>();
            tek.add(son);
            oynat(son, tek, 0);
            zapYukle(son);
            ekran.mesaj("TV: " + son.ad + " — görüntü yalnız araç dururken (3 sn)");
        } else {
            ekran.mesaj("TV açık — araç durunca Liste'den kanal seç");
        }
        Kutuk.yaz("tv: AÇILDI · kalite " + KALITE_AD[kalite]
                + (kay.xtreamVar() ? " · Xtream " + kay.xtreamSunucu() : "")
                + " · liste " + kay.liste().size() + " · favori " + kay.favoriler().size()
                + " · gizli " + kay.oluSay(), true);
        // Removing first guarantees a single tick loop even if an earlier loop was still queued.
        mainHandler.removeCallbacks(tick);
        mainHandler.post(tick);
    }

    /** Ekran arka plana gitti: görüntü kapanır, ses ARKA_MS boyunca sürer;
     *  ekran geri gelirse TV devam eder. */
    void arkaPlan() {
        // Repeated calls keep the first timestamp, so the 60-second window is not extended by
        // later calls.
        if (!acik || arkaEl > 0) return;
        arkaEl = SystemClock.elapsedRealtime();
        gorunur = false;
        tam = false;
        // görüntü izini kapat
        try {
            // Video is turned off directly because the tick may not run before the screen goes
            // away; audio keeps playing.
            if (oyn != null) oyn.setTrackSelectionParameters(oyn.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
        } catch (Throwable ignore) {}
        try { listeKapat(); } catch (Throwable ignore) {}
        try { yerlestir(); } catch (Throwable ignore) {}
        Kutuk.yaz("tv: ekran arka plana gitti — ses " + (ARKA_MS / 1000)
                + " sn sürüyor, Nabız geri gelirse devam", true);
    }

    /** Ekran geri geldi: TV kaldığı yerden sürer. */
    void onPlan() {
        // Does nothing unless arkaPlan ran. Video is not turned on here; the next tick does that
        // once the vehicle has stopped and no overlay covers it.
        if (arkaEl <= 0) return;
        Kutuk.yaz(String.format(Locale.US, "tv: ekran geri geldi (%.0f sn sonra) — TV sürüyor",
                (SystemClock.elapsedRealtime() - arkaEl) / 1000.0), true);
        arkaEl = 0;
        // With gorunur still false this hides katman and clears goruntu until the tick decides
        // again.
        try { yerlestir(); } catch (Throwable ignore) {}
    }

    /**
     * Fallback stream that ac plays only when there is no last item, no Xtream account and an
     * empty user list.
     */
    static final String TEST_URL = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_ts/master.m3u8";
    static final String TEST_AD = "Deneme yayını (Apple örnek)";

    /**
     * arkaEl is cleared even when already closed, so a stale background time cannot close a later
     * session.
     */
    void kapat(String sebep) {
        arkaEl = 0;
        if (!acik) return;
        // The position is saved while the player can still report it. dakikaYaz(true) writes a
        // final minute unless that window is under 10 seconds.
        konumKaydet();
        dakikaYaz(true);
        long sn = (SystemClock.elapsedRealtime() - acilisEl) / 1000;
        // A rxBas of -1 prints "?" for the device total instead of a wrong difference.
        long rxT = rxBas < 0 ? -1 : TrafficStats.getTotalRxBytes() - rxBas;
        Kutuk.yaz(String.format(Locale.US, "tv: KAPANDI (%s) · %d dk %d sn · yayın %.1f MB "
                        + "· ünite toplam %s · görüntü %d sn, yalnız ses %d sn · düşen kare %d",
                sebep, sn / 60, sn % 60, baytTop.get() / 1048576.0,
                rxT < 0 ? "?" : String.format(Locale.US, "%.1f MB", rxT / 1048576.0),
                gorunurMs / 1000, sesMs / 1000, dusenTop), true);
        // acik goes false before release, so a tick that is already queued returns without
        // touching the player.
        acik = false;
        kisa = "";
        tamAcik = goruntu = false;
        listeKapat();
        mainHandler.removeCallbacks(tick);
        try {
            if (oyn != null) {
                oyn.removeAnalyticsListener(dinleyici);
                oyn.release();
            }
        } catch (Throwable ignore) {
        }
        // su is cleared with the player, so later konumKaydet and hataIsle calls return early.
        oyn = null;
        su = null;
        katman.setVisibility(View.GONE);
        ekran.invalidate();
    }

    /* Oynatıcı */

    private void oynat(TvKaynak.Oge o, List<TvKaynak.Oge> liste, int sira) {
        // Does nothing before ac or after kapat, when the player is null.
        if (oyn == null || o == null) return;
        // Saves the previous item's position before su is replaced.
        konumKaydet();
        su = o;
        zap = liste;
        zapSira = sira;
        String url = kay.adres(o);
        MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
        // Sets the HLS MIME type whenever ".m3u8" appears anywhere in the lowercased URL,
        // including before a query string, instead of leaving the type to the file extension.
        if (url.toLowerCase(Locale.US).contains(".m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        hata = "";
        bicim = "";
        // Per-item state is reset so errors, format text, aspect ratio, the started flag and the
        // retry count of the last item do not carry over.
        vidW = 16;
        vidH = 9;
        oynadi = false;
        tekrar = 0;
        oynatEl = SystemClock.elapsedRealtime();
        // Baseline for the open check in the tick, which compares device-wide receive bytes after
        // 25 seconds.
        rxOgeBas = TrafficStats.getTotalRxBytes();
        oyn.setMediaItem(mb.build());
        // Live items always start at the default position; VOD items take the saved position. For
        // example, a saved 95000 ms seeks to 90000, and a saved 25000 starts at 0.
        long konum = o.vod() ? kay.konum(o) : 0L;
        // 30 sn altındaki kayıt sarılmaz; 5 sn geriden başlanır
        if (konum > 30000) oyn.seekTo(konum - 5000);
        oyn.prepare();
        oyn.setPlayWhenReady(true);
        // Stored so the next ac resumes this item.
        kay.sonYaz(o);
        Kutuk.yaz("tv: oynat · " + o.tur + " · " + o.ad
                + " · sunucu " + TvAd.host(url)
                + (konum > 30000 ? String.format(Locale.US, " · %d. dakikadan sürüyor", konum / 60000) : ""), true);
        dugmeleriAyarla();
        yerlestir();
        // Redraws the list so the playing highlight moves to the new item.
        if (listeAcik) adapter.notifyDataSetChanged();
    }

    /** Öğenin ait olduğu listeyi arka planda yükleyip zap sırasını ona göre ayarlar. */
    private void zapYukle(TvKaynak.Oge su) {
        // On the executor, loads the list the item belongs to. Live channels reload their
        // category, episodes reload through a "dizi" item built from su.kat, and list items use
        // the user list. Films keep the one-item list.
        executor.execute(() -> {
            List<TvKaynak.Oge> l = null;
            try {
                if ("canli".equals(su.tur) && kay.xtreamVar())
                    l = kay.ogeler("canli", su.kat);
                else if ("bolum".equals(su.tur) && kay.xtreamVar()) {
                    l = kay.bolumler(new TvKaynak.Oge("dizi", su.kat, "", "", ""));
                } else if ("liste".equals(su.tur)) l = kay.liste();
            } catch (Throwable ignore) {
            }
            final List<TvKaynak.Oge> hazir = l;
            mainHandler.post(() -> {
                // yalnız hâlâ aynı öğe oynuyorsa ve listede bulunursa
                if (hazir == null || this.su == null || !this.su.anahtar().equals(su.anahtar())) return;
                // If the item is missing from the loaded list, the one-item list stays and
                // kanalDegis reports that there are no other channels.
                for (int i = 0; i < hazir.size(); i++) {
                    if (hazir.get(i).anahtar().equals(su.anahtar())) {
                        this.zap = hazir;
                        this.zapSira = i;
                        return;
                    }
                }
            });
        });
    }

    /**
     * otomatik is true only when oluIsaretle skips onward, which must keep zapYon and the atla
     * count; a manual change resets both.
     */
    private void kanalDegis(int yon, boolean otomatik) {
        if (!otomatik) {
            zapYon = yon;
            atla = 0;
        }
        int n = zap.size();
        // With fewer than 2 entries there is nothing to move to, even if the single item is dead.
        if (n < 2) {
            ekran.mesaj("TV: bu listede başka kanal yok — Liste'den seç");
            return;
        }
        // Walks at most n steps from the current index and skips dead items; adding n keeps the
        // modulus non-negative. Example: n 5, zapSira 0 and yon -1 give (0 - 1 + 5) % 5 = 4.
        int hedef = zapSira;
        for (int i = 0; i < n; i++) {
            hedef = (hedef + yon + n) % n;
            if (!kay.olu(zap.get(hedef))) {
                oynat(zap.get(hedef), zap, hedef);
                cubukGoster(true);
                return;
            }
        }
        // Reached only when every entry, including the current one, is marked dead.
        ekran.mesaj("TV: bu listedeki kanalların hepsi çalışmıyor");
    }

    /**
     * Clamps the target to 0 and, when the duration is known, to one second before the end. For
     * example, at 10 s a step of -30 s seeks to 0.
     */
    private void sar(long fark) {
        if (oyn == null) return;
        long top = oyn.getDuration(), hedef = Math.max(0, oyn.getCurrentPosition() + fark);
        if (top > 0) hedef = Math.min(hedef, top - 1000);
        oyn.seekTo(hedef);
        cubukGoster(true);
    }

    /**
     * Only VOD items that actually started playing are saved, so a failed load never overwrites a
     * good position.
     */
    private void konumKaydet() {
        if (su == null || !su.vod() || oyn == null || !oynadi) return;
        long top = oyn.getDuration(), konum = oyn.getCurrentPosition();
        // Within the last 2 minutes the item counts as finished and 0 is stored, so the next play
        // starts from the beginning.
        if (top > 0 && konum > top - 120000) konum = 0;
        kay.konumYaz(su, konum);
    }

    /**
     * Films hide the previous and next buttons; the seek and pause buttons appear only for VOD
     * items. It runs on every play-state change and every oynat.
     */
    private void dugmeleriAyarla() {
        boolean vod = su != null && su.vod();
        boolean film = su != null && "film".equals(su.tur);
        oncekiD.setVisibility(film ? View.GONE : View.VISIBLE);
        sonrakiD.setVisibility(film ? View.GONE : View.VISIBLE);
        geriSarD.setVisibility(vod ? View.VISIBLE : View.GONE);
        durD.setVisibility(vod ? View.VISIBLE : View.GONE);
        ileriSarD.setVisibility(vod ? View.VISIBLE : View.GONE);
        // The label reflects playWhenReady, not buffering, so a paused stream reads "Sürdür".
        durD.setText(oyn != null && !oyn.getPlayWhenReady() ? "Sürdür" : "Duraklat");
    }

    /**
     * The button text is set even without a player, as from the constructor; the size cap needs a
     * player. Index 1 caps at 1280×720, and index 0 uses Integer.MAX_VALUE, which sets no limit.
     */
    private void kaliteUygula() {
        kaliteDugme.setText("Kalite: " + KALITE_AD[kalite]);
        if (oyn == null) return;
        oyn.setTrackSelectionParameters(oyn.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(KALITE[kalite][0], KALITE[kalite][1]).build());
        Kutuk.yaz("tv: kalite " + KALITE_AD[kalite], false);
    }

    /**
     * Checks run in a fixed order: live-window recovery, refusal retries, dead marking before the
     * first start, refusal message, network message, and finally a generic message.
     */
    private void hataIsle(PlaybackException e) {
        if (su == null || oyn == null) return;
        // Falling behind the live window is handled by jumping to the live edge and preparing
        // again; it is not recorded in hata.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            oyn.seekToDefaultPosition();
            oyn.prepare();
            return;
        }
        // Example: "ERROR_CODE_IO_BAD_HTTP_STATUS" becomes "IO_BAD_HTTP_STATUS", which is what the
        // status line and the minute summary show.
        String ad = e.getErrorCodeName().replace("ERROR_CODE_", "");
        hata = ad;
        // 0 when no HTTP response exception is found in the cause chain.
        int http = httpKodu(e);
        Kutuk.yaz("tv: OYNATMA HATASI " + ad + (http > 0 ? " HTTP " + http : "") + " · " + su.ad
                + " · " + kay.temiz(Arac.kok(e)), true);
        // geçici sunucu reddinde 3 sn sonra en çok iki kez yeniden dene
        if ((http == 458 || http == 509 || http == 429 || http == 403) && tekrar < 2) {
            tekrar++;
            // denenen is captured so the delayed retry is skipped if another item has started in the
            // meantime. tekrar resets only in oynat, so one item gets two retries in total.
            TvKaynak.Oge denenen = su;
            Kutuk.yaz("tv: " + http + " — 3 sn sonra yeniden deneniyor (" + tekrar
                    + "/2, önceki bağlantı kapanıyor olabilir)", true);
            mainHandler.postDelayed(() -> {
                if (oyn != null && su == denenen) {
                    oyn.prepare();
                    oyn.setPlayWhenReady(true);
                }
            }, 3000);
            return;
        }
        // hiç oynamamış ve hata kesinse kanal çalışmıyor sayılır
        boolean kesin = kesinOlu(e.errorCode, http);
        // After a successful start, the same error leaves the item unmarked, because the stream
        // has been seen working.
        if (!oynadi && kesin) {
            oluIsaretle(ad + (http > 0 ? " " + http : ""));
            return;
        }
        // sunucu reddi: kanal ölü sayılmaz, kullanıcıya sebep söylenir
        if (http == 401 || http == 403 || http == 429 || http == 456 || http == 458 || http == 509) {
            // 403, 429, 458 and 509 reach this message only after their two retries are used up.
            ekran.mesaj("TV: sunucu reddetti (" + http + ") — hesap süresi ya da "
                    + "aynı anda bağlantı sınırı (telefonda da açık mı?)");
            return;
        }
        // Connection failures and timeouts get a network message; no item is marked for them here.
        if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            ekran.mesaj("TV: internet yok ya da sunucu yanıt vermiyor");
        } else {
            ekran.mesaj("TV: yayın açılamadı (" + hata + ")");
        }
    }

    /** Hata, kanalın kesin çalışmadığını mı gösteriyor? HTTP durum hatasında
     *  yalnız belirli kodlar sayılır. */
    static boolean kesinOlu(int kod, int http) {
        // For a bad HTTP status only 400, 404, 410, 500, 502 and 504 count. 403, 429 or 503, for
        // example, return false here.
        if (kod == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            return http == 400 || http == 404 || http == 410 || http == 500 || http == 502 || http == 504;
        return kod == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || kod == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || kod == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || kod == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || kod == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || kod == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || kod == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || kod == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
    }

    /**
     * Walks at most 8 links of the cause chain and returns the response code of the first
     * InvalidResponseCodeException; 0 means none was found.
     */
    private static int httpKodu(Throwable e) {
        for (int i = 0; e != null && i < 8; i++, e = e.getCause()) {
            if (e instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
        }
        return 0;
    }

    /**
     * Marks the current item dead through kay. After a manual zap it then moves on in the same
     * direction, up to 15 consecutive dead items, after which it stops and resets atla.
     */
    private void oluIsaretle(String neden) {
        if (su == null) return;
        kay.oluEkle(su);
        Kutuk.yaz("tv: ÇALIŞMIYOR, gizlendi (7 gün) · " + su.tur + " · " + su.ad + " · " + neden, true);
        // zap.size() > 1 keeps a one-item list from calling kanalDegis, which would only repeat
        // its "no other channel" message.
        if (zapYon != 0 && atla < 15 && zap.size() > 1) {
            atla++;
            ekran.mesaj("TV: \"" + su.ad + "\" çalışmıyor — gizlendi, sıradakine geçiliyor");
            kanalDegis(zapYon, true);
        } else {
            atla = 0;
            ekran.mesaj("TV: \"" + su.ad + "\" çalışmıyor — listeden gizlendi (7 gün)");
        }
        // Refreshes the open list so the hidden item and the hidden count update.
        if (listeAcik) goster();
    }

    /* Gözlem kaydı */

    private boolean internetVar() {
        try {
            ConnectivityManager cm = (ConnectivityManager) akt.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo n = cm.getActiveNetworkInfo();
            return n != null && n.isConnected();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * dk is the window length in minutes, with at least 1 ms. Example: 90000 ms gives 1.5 minutes;
     * 200 MB in that window gives about 7.81 GB per hour.
     */
    private void dakikaYaz(boolean kapanis) {
        long simdi = SystemClock.elapsedRealtime();
        float dk = Math.max(1f, simdi - dkBasEl) / 60000f;
        // On close, windows under 10 seconds are not logged, because their rate would be
        // meaningless.
        if (kapanis && simdi - dkBasEl < 10000) return;   // çok kısa süre ölçülmez
        long b = baytTop.get(), dm = b - baytDkBas;
        // sonSaatGB is updated only for windows of at least half a minute, so a short last window
        // does not replace a good estimate.
        if (dk >= 0.5f) sonSaatGB = dm / 1073741824.0 / dk * 60.0;
        long rxT = TrafficStats.getTotalRxBytes();
        // -1 from an unsampled start prints "?" rather than a negative size.
        long rxDm = rxDkBas < 0 ? -1 : rxT - rxDkBas;
        Kutuk.yaz(String.format(Locale.US,
                "tv: %s · %s · %s · son %.1f dk yayın %.1f MB (saatte %.2f GB) · ünite toplam %s · oturum %.1f MB "
                        + "· düşen kare %d · kod çözücü %s · sıcaklık %s · kalite %s%s",
                gorunur ? (tam ? "TAM EKRAN" : "panel") : "yalnız ses",
                su == null ? "—" : su.tur + " " + su.ad,
                bicim.isEmpty() ? "biçim ?" : bicim, dk, dm / 1048576.0, dm / 1073741824.0 / dk * 60.0,
                rxDm < 0 ? "?" : String.format(Locale.US, "%.1f MB", rxDm / 1048576.0),
                b / 1048576.0, dusenDk, kodCozucu, sicaklik(), KALITE_AD[kalite],
                hata.isEmpty() ? "" : " · HATA " + hata), true);
        // The window restarts here, so the next summary covers only the time after this one.
        baytDkBas = b;
        dusenDk = 0;
        dkBasEl = simdi;
        rxDkBas = rxT;
    }

    /**
     * The session length has a floor of 0.2 minutes (12 s), so the hourly estimate is not inflated
     * in the first seconds. Example: 10 MB at 0.2 minutes shows about 2.9 GB per hour.
     */
    private void bilgiYaz(long simdi) {
        float oturum = Math.max(0.2f, (simdi - acilisEl) / 60000f);
        long b = baytTop.get();
        String durum = hata.isEmpty() ? "" : "  ⚠ " + hata;
        // Buffering is shown only when no error is set, so an error stays visible.
        if (hata.isEmpty() && oyn != null && oyn.getPlaybackState() == Player.STATE_BUFFERING)
            durum = "  · yükleniyor…";
        String sure = "";
        if (su != null && su.vod() && oyn != null && oyn.getDuration() > 0)
            sure = "  ·  " + saat(oyn.getCurrentPosition()) + " / " + saat(oyn.getDuration());
        // The Turkish locale prints decimal commas in this user-facing line, unlike the log lines,
        // which use Locale.US.
        bilgi.setText(String.format(Locale.forLanguageTag("tr"),
                "%s%s  ·  %s  ·  %.0f MB (saatte ~%.1f GB)%s",
                su == null ? "kanal seçilmedi — Liste" : su.ad, sure,
                bicim.isEmpty() ? "—" : bicim,
                b / 1048576.0, b / 1073741824.0 / oturum * 60.0, durum));
    }

    /**
     * Example: 3725000 ms gives "1:02:05", and 125000 ms gives "2:05".
     */
    private static String saat(long ms) {
        long sn = ms / 1000;
        return sn >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", sn / 3600, sn / 60 % 60, sn % 60)
                : String.format(Locale.US, "%d:%02d", sn / 60, sn % 60);
    }

    /**
     * Returns the hottest thermal zone below 150 °C with its type name. Values over 1000 are taken
     * as milli-degrees, for example 45000 becomes 45.0.
     */
    private static String sicaklik() {
        File[] d = new File("/sys/class/thermal").listFiles();
        // "?" when the thermal directory cannot be listed.
        if (d == null) return "?";
        float en = -999;
        String ad = "";
        for (File z : d) {
            if (!z.getName().startsWith("thermal_zone")) continue;
            try {
                float c = Float.parseFloat(satir(new File(z, "temp")));
                if (c > 1000) c /= 1000;   // mili-derece gelirse düzelt
                if (c > en && c < 150) {
                    en = c;
                    try {
                        ad = satir(new File(z, "type"));
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        // The -999 start value remains when no zone could be read, which gives "?".
        return en < -100 ? "?" : String.format(Locale.US, "%.1f°C (%s)", en, ad);
    }

    /**
     * Returns the first line trimmed, or "" for an empty file. Read or parse errors propagate to
     * sicaklik, which skips that zone.
     */
    private static String satir(File f) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
            String s = r.readLine();
            return s == null ? "" : s.trim();
        }
    }

    /* Yerleşim */

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 500 ms while acik is true; ac and kapat remove pending
            // posts, so only one loop runs.
            if (!acik) return;
            long simdi = SystemClock.elapsedRealtime();
            // arka planda ARKA_MS'den uzun kalınca kapat
            if (arkaEl > 0 && simdi - arkaEl > ARKA_MS) {
                // The background limit is checked first, so nothing else runs on the tick that
                // closes the player.
                kapat("ekran 60 sn arka planda kaldı");
                return;
            }

            // A null reading counts as moving, so video stays off when the speed cannot be read.
            Float hiz = Arac.sayi(5);
            boolean durdu = hiz != null && hiz < 1;
            // durmaEl keeps the first tick of the current stop and is reset to 0 on any tick with
            // movement.
            if (!durdu) durmaEl = 0; else if (durmaEl == 0) durmaEl = simdi;

            // görüntü araç 3 sn durunca açılır, hareket edince hemen kapanır
            int bekleme = gorunur ? 0 : 3000;
            // The 3-second wait applies only to turning video on. While video is shown bekleme is
            // 0, so movement turns it off on the next tick. Example: stopped at t, video appears
            // on the first tick at or after t + 3000.
            boolean bekledi = durdu && (simdi - durmaEl) >= bekleme;
            boolean ortu = ekran.tvOrtusu();
            // Video also stays off while the host overlay covers it or the screen is in the
            // background.
            boolean gorsun = bekledi && !ortu && arkaEl == 0;

            if (gorsun != gorunur) {
                gorunur = gorsun;
                // Turning off only the video track keeps the audio playing; the adaptive size cap
                // from kaliteUygula stays in place.
                if (oyn != null)
                    oyn.setTrackSelectionParameters(oyn.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !gorunur).build());
                if (!gorunur) listeKapat();
                // !bekledi separates movement from the overlay and background cases; those hide
                // video without the movement message or a new audio block.
                if (!gorunur && !bekledi) {
                    tam = false;
                    Kutuk.yaz(String.format(Locale.US,
                            "tv: araç hareket etti (%s) — görüntü KAPANDI, ses sürüyor",
                            hiz == null ? "hız okunamadı" : String.format(Locale.US, "%.0f km/s", hiz)), true);
                    ekran.mesaj("Araç hareket etti — TV görüntüsü kapandı, ses sürüyor"
                            + (sonSaatGB > 0 ? String.format(Locale.forLanguageTag("tr"),
                            " · bu kanal görüntü kapalıyken de saatte ~%.1f GB harcar", sonSaatGB) : "")
                            + " (Menü › TV ile kapat)");
                    // Starts an audio-only block for the 10-minute usage report below.
                    sesBlokEl = simdi;
                    sesBlokBayt = baytTop.get();
                } else if (gorunur) {
                    Kutuk.yaz("tv: araç duruyor — görüntü açık", false);
                }
                yerlestir();
            }
            // açılmayan yayın: veri gelmiyorsa çalışmıyor sayılır, geliyorsa yavaştır
            if (su != null && !su.id.startsWith("file://") && !oynadi && hata.isEmpty() && simdi - oynatEl > ACILMA_MS) {
                long rx = TrafficStats.getTotalRxBytes();
                // -1 (ölçülemiyor) veri gelmedi sayılmaz
                if (rxOgeBas >= 0 && rx >= 0 && rx - rxOgeBas < ACILMA_BAYT && internetVar()) {
                    hata = "25 sn'de açılmadı";
                    oluIsaretle("25 sn'de veri gelmedi");
                } else {
                    hata = "çok yavaş";
                    ekran.mesaj("TV: yayın çok yavaş açılıyor (internet zayıf olabilir)");
                }
            }

            // görüntü ve yalnız ses süreleri ayrı sayılır
            long adim = simdi - sonTikEl;
            // The time since the last tick goes to the video or audio-only total according to the
            // state after this tick.
            sonTikEl = simdi;
            if (gorunur) gorunurMs += adim;
            else sesMs += adim;
            // Video state needs no size; audio-only shows the session's stream megabytes.
            kisa = gorunur ? "TV görüntü" : String.format(Locale.US, "TV ses %.0f MB", baytTop.get() / 1048576.0);

            /* Yalnız seste 10 dk'da bir harcanan veri bildirilir. */
            if (!gorunur && sesBlokEl > 0 && simdi - sesBlokEl >= 600000) {
                // Example: 150 MB over 10 minutes gives about 0.88 GB per hour.
                long d = baytTop.get() - sesBlokBayt;
                float blokDk = (simdi - sesBlokEl) / 60000f;
                ekran.mesaj(String.format(Locale.forLanguageTag("tr"),
                        "TV sesi: son %.0f dk %.0f MB · saatte ~%.1f GB",
                        blokDk, d / 1048576.0, d / 1073741824.0 / blokDk * 60.0));
                Kutuk.yaz(String.format(Locale.US, "tv: yalnız ses blok · %.1f dk %.1f MB (saatte %.2f GB)",
                        blokDk, d / 1048576.0, d / 1073741824.0 / blokDk * 60.0), true);
                sesBlokEl = simdi;
                sesBlokBayt = baytTop.get();
            }
            // Any tick with video on clears the block, so the next movement starts a new 10-minute
            // count.
            if (gorunur) sesBlokEl = 0;

            // The status text is refreshed only while it can be seen.
            if (gorunur) bilgiYaz(simdi);
            // çubuk 6 sn dokunulmazsa gizlenir
            if (gorunur && alt.getVisibility() == View.VISIBLE && !listeAcik
                    && simdi - cubukEl > 6000) cubukGoster(false);
            // About once a minute, judged from dkBasEl, the summary is written and the resume
            // position is saved.
            if (simdi - dkBasEl >= 60000) {
                dakikaYaz(false);
                konumKaydet();   // çökse bile en çok bir dakika geri
            }
            mainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Besides laying out the overlay, this is where goruntu and tamAcik are published for other
     * code.
     */
    void yerlestir() {
        goruntu = acik && gorunur;
        tamAcik = goruntu && tam;
        // Hidden or closed: katman is removed from the layout and the host redraws without it.
        if (!acik || !gorunur) {
            katman.setVisibility(View.GONE);
            ekran.invalidate();
            return;
        }
        // panelde ekranın ayrılan alanı, tam ekranda bütün ekran
        float[] alan = ekran.pikselden(tam ? 0f : kayma + PL, PT,
                tam ? AnaEkran.G : PR + kayma, tam
                        ? AnaEkran.Y : Math.min(PB, altSinir));
        // alan holds left, top, right and bottom in pixels from pikselden. Full screen then uses
        // the host's whole size at origin 0, 0 instead.
        int w = Math.round(alan[2] - alan[0]), h = Math.round(alan[3] - alan[1]);
        if (tam) {
            w = ekran.getWidth();
            h = ekran.getHeight();
            alan[0] = 0;
            alan[1] = 0;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = Math.round(alan[0]);
        lp.topMargin = Math.round(alan[1]);
        katman.setLayoutParams(lp);

        // Math.max keeps a zero height from dividing by zero.
        float oran = (float) vidW / Math.max(1, vidH);
        /* Oran korunur: sığdır'da görüntü alana sığar, doldur'da alanı doldurur
         * (kenarlar kesilir). */
        int cw = w, ch = h;
        int genisliktenBoy = Math.round(w / oran);
        // Example: a 1000×500 area and 16:9 video give a height-from-width of 563. Fit: 563 > 500,
        // so the width becomes 889 and bars appear at the sides. Fill: 563 is not below 500, so
        // 1000×563 overflows and top and bottom are cut.
        if (doldurNe() ? genisliktenBoy < h : genisliktenBoy > h) cw = Math.round(h * oran);
        else ch = genisliktenBoy;
        doku.setLayoutParams(new FrameLayout.LayoutParams(cw, ch, Gravity.CENTER));

        // All sizes below scale with the host's factor; full screen uses larger text.
        float s = ekran.olcek();
        float d = s * (tam ? 30 : 24);
        int pad = Math.round(s * 14);
        // Every bar child is assumed to be a TextView, which holds because only dugme adds to
        // cubuk.
        for (int i = 0; i < cubuk.getChildCount(); i++) {
            TextView dg = (TextView) cubuk.getChildAt(i);
            dg.setTextSize(TypedValue.COMPLEX_UNIT_PX, d);
            dg.setPadding(Math.round(s * 20), pad, Math.round(s * 20), pad);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            dlp.setMargins(Math.round(s * 5), pad / 2, Math.round(s * 5), pad / 2);
            dg.setLayoutParams(dlp);
        }
        for (int i = 1; i <= TvKaynak.NUMARA_SAY; i++) {
            TextView t = numD[i];
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * (tam ? 34 : 28));
            t.setPadding(0, Math.round(s * 8), 0, Math.round(s * 8));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(Math.round(s * (tam ? 96 : 80)), WRAP_CONTENT);
            tlp.setMargins(Math.round(s * 5), Math.round(s * 10), Math.round(s * 5), Math.round(s * 8));
            t.setLayoutParams(tlp);
        }
        alt.setPadding(0, 0, 0, Math.round(s * 6));
        // Slot colours are refreshed on each layout, since the playing item may have changed.
        numaraAyarla();
        tamDugme.setText(tam ? "Küçült" : "Tam ekran");
        doldurDugme.setText(doldurNe() ? "Sığdır" : "Doldur");
        bilgi.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * (tam ? 26 : 22));
        bilgi.setPadding(pad, pad / 2, pad, pad);

        // Visibility is set only after all sizes are in place, so no wrongly sized frame is shown.
        katman.setVisibility(View.VISIBLE);
        // cubukEl is 0 only until the bar has been shown once for this instance, so the bar
        // appears on the first layout.
        if (cubukEl == 0) cubukGoster(true);
        if (listeAcik) listeYerlestir();
    }

    /**
     * Full screen and panel each keep their own fit/fill flag, saved under "doldur" and
     * "doldurPanel".
     */
    private boolean doldurNe() {
        return tam ? doldur : doldurP;
    }

    /* Numara tuşları 1-9: atanmış kanala tek dokunuşla geçilir. Atama uzun
     * basarak ya da listede öğeye basılı tutarak yapılır. */

    private void numaraAyarla() {
        // Three states per key: empty (dim text and a translucent fill), assigned, or playing
        // (green fill).
        for (int i = 1; i <= TvKaynak.NUMARA_SAY; i++) {
            TvKaynak.Oge o = kay.numara(i);
            boolean calan = o != null && su != null && su.anahtar().equals(o.anahtar());
            TextView t = numD[i];
            t.setTextColor(o == null ? 0xFF55657A : calan ? 0xFF04121E : 0xFFEAF1F8);
            GradientDrawable b = (GradientDrawable) t.getBackground();
            b.setColor(calan ? 0xFF2FE77A : o == null ? 0x660B1830 : 0xFF0B1830);
            b.setStroke(3, o == null ? 0xFF2A3A50 : calan ? 0xFF2FE77A : 0xFF2FD3E7);
        }
    }

    /**
     * An empty slot offers to assign the playing item; a slot holding the playing item just
     * reports that it is already on.
     */
    private void numaraBas(int n) {
        cubukGoster(true);
        TvKaynak.Oge o = kay.numara(n);
        if (o == null) {
            numaraAtaSor(n);
            return;
        }
        if (su != null && su.anahtar().equals(o.anahtar())) {
            ekran.mesaj("TV: " + n + " · " + o.ad + " zaten açık");
            return;
        }
        Kutuk.yaz("tv: numara " + n + " · " + o.ad, false);
        // Choosing by number is not a zap, so auto-skip after a dead channel is turned off.
        zapYon = 0;
        atla = 0;
        listeKapat();
        // Starts with a one-item list; zapYukle later loads the neighbours so previous and next
        // work.
        List<TvKaynak.Oge> tek = new ArrayList<>();
        tek.add(o);
        oynat(o, tek, 0);
        zapYukle(o);
        ekran.mesaj("TV: " + n + " · " + o.ad);
    }

    /**
     * The local su is captured so the dialog assigns the item named in its question, even if
     * playback changes before the tap.
     */
    private void numaraAtaSor(int n) {
        TvKaynak.Oge su = this.su;
        if (su == null) {
            ekran.mesaj("TV: " + n + " boş — Liste'de kanala basılı tut › Numara ver");
            return;
        }
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Numara " + n)
                .setMessage("Şu an açık olan \"" + su.ad + "\" " + n + " numaraya atansın mı?")
                .setPositiveButton("Ata", (d, w) -> numaraAta(n, su))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * For a filled slot it offers to replace it with the playing item or to empty it.
     */
    private void numaraUzun(int n) {
        cubukGoster(true);
        TvKaynak.Oge su = this.su;   // soruda adı geçen öğe atanır (numaraAtaSor gibi)
        TvKaynak.Oge o = kay.numara(n);
        if (o == null) {
            numaraAtaSor(n);
            return;
        }
        List<String> sec = new ArrayList<>();
        // The replace option is offered only when something else is playing; otherwise the single
        // option at index 0 empties the slot.
        boolean calaniOner = su != null && !su.anahtar().equals(o.anahtar());
        if (calaniOner) sec.add("Şu anki kanalı koy: " + su.ad);
        sec.add("Numarayı boşalt");
        // calaniOner && w == 0 picks the playing item; every other choice passes null, which empties
        // the slot.
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(n + " · " + o.ad)
                .setItems(sec.toArray(new String[0]), (d, w) ->
                        numaraAta(n, calaniOner && w == 0 ? su : null))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /** Numarayı öğeye atar; öğe null ise numarayı boşaltır. */
    private void numaraAta(int n, TvKaynak.Oge o) {
        // The previous holder is read before overwriting, only for the log line.
        TvKaynak.Oge onceki = kay.numara(n);
        kay.numaraAta(n, o);
        Kutuk.yaz("tv: numara " + n + (o == null ? " boşaltıldı" : " ← " + o.ad)
                + (onceki != null && o != null && !onceki.anahtar().equals(o.anahtar())
                ? " (önce " + onceki.ad + ")" : ""), false);
        ekran.mesaj("TV: " + (o == null ? n + " boşaltıldı" : o.ad + " → " + n));
        numaraAyarla();
        if (listeAcik) adapter.notifyDataSetChanged();
    }

    /**
     * Row w of the dialog maps to slot w + 1 and shows that slot's current holder or "boş".
     */
    private void numaraSec(TvKaynak.Oge o) {
        String[] sec = new String[TvKaynak.NUMARA_SAY];
        for (int i = 1; i <= TvKaynak.NUMARA_SAY; i++) {
            TvKaynak.Oge tutan = kay.numara(i);
            sec[i - 1] = i + "   " + (tutan == null ? "— boş" : tutan.ad);
        }
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(o.ad + " · numara seç")
                .setItems(sec, (d, w) -> {
                    numaraAta(w + 1, o);
                    goster();
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * bilgi is hidden when the bar is hidden or the list is open; showing the bar restarts the
     * 6-second hide timer in the tick.
     */
    private void cubukGoster(boolean goster) {
        alt.setVisibility(goster ? View.VISIBLE : View.GONE);
        bilgi.setVisibility(!goster || listeAcik ? View.GONE : View.VISIBLE);
        if (goster) {
            cubukEl = SystemClock.elapsedRealtime();
            numaraAyarla();   // çalan kanalın numarası vurgulansın
        }
    }

    /**
     * Works only while video is shown. The panel is built on first use and inserted at index 1,
     * above the video frame and below the status line and the bar.
     */
    private void listeAc() {
        if (!gorunur) return;
        if (listePanel == null) listeKur();
        listeAcik = true;
        cubukGoster(true);
        if (listePanel.getParent() == null) katman.addView(listePanel, 1);
        listeYerlestir();
        // liste, çalan öğenin kategorisinde açılır
        if (su != null && !su.kat.isEmpty() && seviye != 2) {
            // Only tabs 1 to 3 are searched. A type without a tab, such as bolum or liste, leaves
            // the tab as it was, and level 2 (episodes) is never left here.
            int s = -1;
            for (int i = 1; i <= 3; i++)
                if (SEKME_TUR[i].equals(su.tur)) s = i;
            if (s > 0) {
                sekme = s;
                seviye = 1;
                katId = su.kat;
                // Uses the category name saved when that category was last opened; without one,
                // the previous katAd stays.
                katAd = ayar().getString("katAd_" + su.kat, katAd);
            }
        }
        goster();
    }

    /**
     * Incrementing istekNo makes any in-flight goster result drop itself when it arrives.
     */
    private void listeKapat() {
        listeAcik = false;
        istekNo++;
        if (listePanel != null && listePanel.getParent() != null)
            katman.removeView(listePanel);
        // Shows the status line again only if the bar is still visible.
        if (acik && gorunur && alt.getVisibility() == View.VISIBLE)
            bilgi.setVisibility(View.VISIBLE);
    }

    /**
     * The bottom margin uses the bar's current measured height, which is 0 before its first
     * layout.
     */
    private void listeYerlestir() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        lp.bottomMargin = alt.getHeight();   // alt bant açıkken onun üstünde kalsın
        listePanel.setLayoutParams(lp);
        float s = ekran.olcek();
        for (int i = 0; i < sekmeSatiri.getChildCount(); i++) {
            TextView t = (TextView) sekmeSatiri.getChildAt(i);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 24);
            t.setPadding(Math.round(s * 18), Math.round(s * 10), Math.round(s * 18), Math.round(s * 10));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            tlp.setMargins(0, 0, Math.round(s * 8), 0);
            t.setLayoutParams(tlp);
        }
        baslik.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 24);
        gizliD.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 20);
        baslik.setPadding(0, Math.round(s * 8), 0, Math.round(s * 8));
    }

    /**
     * Creates the panel once; later openings only reattach and restyle it.
     */
    private void listeKur() {
        float s = ekran.olcek();
        listePanel = new LinearLayout(akt);
        listePanel.setOrientation(LinearLayout.VERTICAL);
        listePanel.setBackgroundColor(0xF2060B16);
        listePanel.setPadding(Math.round(s * 14), Math.round(s * 10), Math.round(s * 14), 0);
        // A clickable panel consumes taps, so they do not reach cerceve and toggle the bar.
        listePanel.setClickable(true);

        sekmeSatiri = new LinearLayout(akt);
        sekmeSatiri.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < SEKME.length; i++) {
            final int idx = i;
            TextView t = new TextView(akt);
            t.setText(SEKME[i]);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setGravity(Gravity.CENTER);
            // Changing tab always returns to level 0 of that tab.
            t.setOnClickListener(v -> {
                sekme = idx;
                seviye = 0;
                goster();
            });
            sekmeSatiri.addView(t);
        }
        listePanel.addView(sekmeSatiri);

        LinearLayout satirB = new LinearLayout(akt);
        satirB.setOrientation(LinearLayout.HORIZONTAL);
        satirB.setGravity(Gravity.CENTER_VERTICAL);
        baslik = new TextView(akt);
        baslik.setTextColor(0xFF2FD3E7);
        baslik.setTypeface(Typeface.DEFAULT_BOLD);
        baslik.setSingleLine(true);
        baslik.setEllipsize(TextUtils.TruncateAt.END);
        // The title doubles as the back control: one level up, or close at level 0.
        baslik.setOnClickListener(v -> geri());
        satirB.addView(baslik, new LinearLayout.LayoutParams(0, -2, 1));
        gizliD = new TextView(akt);
        gizliD.setTextColor(0xFFFFA040);
        gizliD.setOnClickListener(v -> gizlenenleriSor());
        satirB.addView(gizliD);
        listePanel.addView(satirB);

        lv = new ListView(akt);
        lv.setAdapter(adapter);
        lv.setFastScrollEnabled(true);
        lv.setDivider(new ColorDrawable(0x332FD3E7));
        lv.setDividerHeight(1);
        // Rows without a click action, such as "boş", do nothing on tap.
        lv.setOnItemClickListener((p, v, pos, id) -> {
            Satir r = adapter.rows.get(pos);
            if (r.click != null) r.click.run();
        });
        // A row's own long action comes first, as with pinning a category; item rows fall back to
        // the item menu.
        lv.setOnItemLongClickListener((p, v, pos, id) -> {
            Satir r = adapter.rows.get(pos);
            if (r.uzun != null) r.uzun.run();
            else if (r.oge != null) ogeMenusu(r.oge);
            return true;
        });
        listePanel.addView(lv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /* Liste doldurma — ağ işi arka planda, çizim ana iş parçacığında */

    private void geri() {
        // Saves the scroll of the current level before leaving it, so returning restores it.
        yerKaydet();
        if (seviye > 0) {
            seviye--;
            goster();
        } else listeKapat();
    }

    private void satirlar(String yazi, List<Satir> l) {
        satirlar(yazi, l, 0);
    }

    /**
     * sec is clamped to the list; for an empty list, min gives -1 and max turns it into 0.
     */
    private void satirlar(String yazi, List<Satir> l, int sec) {
        baslik.setText(yazi);
        adapter.rows = l;
        adapter.notifyDataSetChanged();
        lv.setSelection(Math.max(0, Math.min(sec, l.size() - 1)));
    }

    /**
     * Example: tab 1, level 1, category 12 gives "1|1|12"; at level 0 the category is left out.
     */
    private String yerAnahtar() {
        return sekme + "|" + seviye + "|" + (seviye > 0 ? katId : "");
    }

    private void yerKaydet() {
        try {
            if (lv != null) yerler.put(yerAnahtar(), lv.getFirstVisiblePosition());
        } catch (Throwable ignore) {
        }
    }

    /**
     * Puts the playing item two rows from the top when it is in the list, for example index 10
     * selects 8; otherwise it uses the remembered position or 0.
     */
    private int calanSira(List<Satir> l) {
        if (su != null) {
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).oge != null && l.get(i).oge.anahtar().equals(su.anahtar()))
                    return Math.max(0, i - 2);
            }
        }
        Integer y = yerler.get(yerAnahtar());
        return y == null ? 0 : y;
    }

    // ----- kategori sabitleme -----
    // Kategoriye basılı tutarak listeye alınır ya da çıkarılır; varsayılan
    // olarak yalnız listeye alınan kategoriler gösterilir.

    private Set<String> sabitler(String tur) {
        // Returns a new HashSet, because SharedPreferences does not allow changing the set
        // returned by getStringSet in place.
        return new HashSet<>(ayar().getStringSet("katSabit_" + tur, new HashSet<>()));
    }

    private boolean yalnizSabit(String tur) {
        // Defaults to true, so once anything is pinned only pinned categories show until the user
        // switches.
        return ayar().getBoolean("katYalniz_" + tur, true);
    }

    /**
     * Toggle: remove returns true when the category was pinned; otherwise it is added.
     */
    private void sabitDegistir(String tur, String kat, String katAd) {
        Set<String> s = sabitler(tur);
        boolean cikardi = s.remove(kat);
        if (!cikardi) s.add(kat);
        ayar().edit().putStringSet("katSabit_" + tur, s).apply();
        Kutuk.yaz("tv: kategori " + (cikardi ? "çıkarıldı" : "sabitlendi")
                + " · " + tur + " · " + katAd + " (" + s.size() + ")", false);
        ekran.mesaj("TV: " + katAd + (cikardi ? " listenden çıkarıldı" : " listene alındı"));
        goster();
    }

    /**
     * A single-option dialog whose text depends on whether the category is already pinned.
     */
    private void kategoriMenusu(String tur, String kat, String katAd) {
        boolean sab = sabitler(tur).contains(kat);
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(katAd)
                .setItems(new String[]{sab ? "📌 Listemden çıkar" : "📌 Listeme al (yalnız seçtiklerim görünsün)"},
                        (d, w) -> sabitDegistir(tur, kat, katAd))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Builds the one-row lists used for empty states, errors and prompts; a null action makes the
     * row grey and inert.
     */
    private static List<Satir> tekSatir(String yazi, Runnable git) {
        List<Satir> l = new ArrayList<>();
        l.add(new Satir(yazi, null, git));
        return l;
    }

    /**
     * Favourites and Listem are built at once on the main thread. Xtream tabs show "yükleniyor…"
     * and load on the executor, and their result is shown only if no newer request or close
     * happened.
     */
    private void goster() {
        if (listePanel == null) return;
        // The number is captured before any work, so the background result can tell whether it is
        // still current.
        final int no = ++istekNo;
        for (int i = 0; i < sekmeSatiri.getChildCount(); i++) {
            TextView t = (TextView) sekmeSatiri.getChildAt(i);
            boolean secili = i == sekme;
            GradientDrawable arka = new GradientDrawable();
            arka.setCornerRadius(16);
            arka.setColor(secili ? 0xFF2FD3E7 : 0xFF0B1830);
            arka.setStroke(2, 0xFF2FD3E7);
            t.setBackground(arka);
            t.setTextColor(secili ? 0xFF06101C : 0xFFEAF1F8);
        }
        int gizli = kay.oluSay();
        // Empty text when nothing is hidden, which leaves the restore control blank.
        gizliD.setText(gizli > 0 ? "çalışmayan " + gizli + " gizli  ↻" : "");

        String ust = seviye > 0 ? "‹ Geri  ·  " : "";
        String tur = SEKME_TUR[sekme];

        if (sekme == 0) {   // Favoriler — hepsi tek yerde
            // Favourites are listed whether dead or not, with a "çalışmadı" tag, and zap follows
            // the favourites order.
            List<TvKaynak.Oge> f = kay.favoriler();
            List<Satir> l = new ArrayList<>();
            for (int i = 0; i < f.size(); i++) {
                TvKaynak.Oge o2 = f.get(i);
                String etiket = "film".equals(o2.tur) ? "  (film)"
                        : "dizi".equals(o2.tur) ? "  (dizi)"
                        : "bolum".equals(o2.tur) ? "  (bölüm)" : "";
                final int ix = i;
                l.add(new Satir(o2.ad + etiket + (kay.olu(o2) ? "  — çalışmadı" : ""),
                        o2, () -> ogeSec(o2, f, ix)));
            }
            // The empty-state row has no action.
            if (l.isEmpty()) l = tekSatir("Favori yok — bir kanala basılı tut › Favorilere ekle", null);
            satirlar("Favoriler (" + f.size() + ")", l);
            return;
        }

        if (sekme == 4) {   // Listem — link/USB
            List<TvKaynak.Oge> hepsi = kay.liste();
            List<TvKaynak.Oge> l2 = new ArrayList<>();
            // Dead items are left out, so zap indexes refer to the filtered list.
            for (TvKaynak.Oge o2 : hepsi) if (!kay.olu(o2)) l2.add(o2);
            List<Satir> l = new ArrayList<>();
            for (int i = 0; i < l2.size(); i++) {
                TvKaynak.Oge o2 = l2.get(i);
                final int ix = i;
                l.add(new Satir(o2.ad + (o2.kat.isEmpty() ? "" : "   · " + o2.kat), o2,
                        () -> ogeSec(o2, l2, ix)));
            }
            if (l.isEmpty())
                l = tekSatir("Liste boş — Ekle › Link ya da USB", this::eklePenceresi);
            satirlar("Listem (" + l2.size() + ")", l);
            return;
        }

        // Without an Xtream account the typed tabs show a single row that opens the login dialog.
        if (!kay.xtreamVar()) {
            satirlar(SEKME[sekme],
                    tekSatir("Xtream hesabı yok — dokun, giriş yap", this::xtreamPenceresi));
            return;
        }

        // The placeholder clears the old rows at once while the new ones load.
        satirlar(ust + "yükleniyor…", new ArrayList<>());
        executor.execute(() -> {
            List<Satir> l = new ArrayList<>();
            String baslikSonra;
            try {
                if (seviye == 0) {   // kategoriler (sabitleme uygulanmış)
                    List<String[]> kt = kay.kategoriler(tur);
                    Set<String> sab = sabitler(tur);
                    // Filtering applies only when something is pinned, so an empty pin set always
                    // shows all categories.
                    boolean yalniz = yalnizSabit(tur) && !sab.isEmpty();
                    if (sab.isEmpty()) {
                        // Hiç sabit yoksa baştaki satır: dokununca "TR" ile başlayan
                        // kategorilerin hepsi listeye alınır.
                        int tr = 0;
                        // Uppercasing with the Turkish locale maps the dotted "i" correctly, so
                        // names starting "tr" or "Tr" count. k[0] is the id and k[1] the name.
                        for (String[] k : kt) if (k[1].toUpperCase(Locale.forLanguageTag("tr")).startsWith("TR")) tr++;
                        String ustYazi = "📌 Kategoriye basılı tut › Listeme al"
                                + (tr > 0 ? "   ·   ya da dokun: \"TR\" ile başlayan " + tr + " kategoriyi al" : "");
                        // Without matching categories the hint row has no tap action.
                        Runnable ustEylem = tr == 0 ? null : () -> {
                            Set<String> yeni = new HashSet<>();
                            for (String[] k : kt)
                                if (k[1].toUpperCase(Locale.forLanguageTag("tr")).startsWith("TR")) yeni.add(k[0]);
                            // Replaces the pin set and turns filtering on in one edit.
                            ayar().edit().putStringSet("katSabit_" + tur, yeni).putBoolean("katYalniz_" + tur, true).apply();
                            Kutuk.yaz("tv: TR kategorileri alındı · " + tur + " · " + yeni.size(), true);
                            ekran.mesaj("TV: TR ile başlayan " + yeni.size() + " kategori listene alındı (basılı tutarak çıkarabilirsin)");
                            goster();
                        };
                        l.add(new Satir(ustYazi, null, ustEylem));
                    } else {
                        // "Tümü / yalnız seçtiklerim" anahtarı
                        String ustYazi = yalniz
                                ? "📌 Yalnız seçtiklerin (" + sab.size() + ")   ·   dokun: tümünü göster (" + kt.size() + ")"
                                : "📋 Tümü (" + kt.size() + ")   ·   dokun: yalnız seçtiklerini göster (" + sab.size() + ")";
                        // The row toggles between pinned-only and all for this type, then redraws.
                        Runnable ustEylem = () -> {
                            ayar().edit().putBoolean("katYalniz_" + tur, !yalniz).apply();
                            goster();
                        };
                        l.add(new Satir(ustYazi, null, ustEylem));
                    }
                    // g counts the categories actually listed, for the "g / total" title.
                    int g = 0;
                    for (String[] k : kt) {
                        boolean sabit = sab.contains(k[0]);
                        if (yalniz && !sabit) continue;
                        g++;
                        final String ka = k[0], kadi = k[1];
                        final String gorunen = (sabit && !yalniz ? "📌 " : "") + kadi;
                        final Runnable gir = () -> {
                            yerKaydet();
                            katId = ka;
                            katAd = kadi;
                            seviye = 1;
                            // The name is saved so listeAc can reopen this category with its
                            // title.
                            ayar().edit().putString("katAd_" + ka, kadi).apply();
                            goster();
                        };
                        // basılı tut: kategoriyi listeye al / çıkar
                        l.add(new Satir(gorunen, null, gir).uzun(() -> kategoriMenusu(tur, ka, kadi)));
                    }
                    // Pinned-only mode shows "shown / total", for example "12 / 340 kategori".
                    baslikSonra = SEKME[sekme] + " · " + (yalniz ? g + " / " + kt.size() : kt.size()) + " kategori";
                } else if (seviye == 1) {   // o kategorinin öğeleri
                    // Items of the chosen category without dead ones; each row plays with the
                    // filtered list as zap.
                    List<TvKaynak.Oge> hepsi = kay.ogeler(tur, katId), l2 = new ArrayList<>();
                    for (TvKaynak.Oge o2 : hepsi) if (!kay.olu(o2)) l2.add(o2);
                    for (int i = 0; i < l2.size(); i++) {
                        TvKaynak.Oge o2 = l2.get(i);
                        final int ix = i;
                        l.add(new Satir(o2.ad, o2, () -> ogeSec(o2, l2, ix)));
                    }
                    baslikSonra = ust + katAd + " (" + l2.size() + ")";
                } else {   // bölümler
                    // Episodes of dizi without dead ones, in the order the loader returns them.
                    List<TvKaynak.Oge> hepsi = kay.bolumler(dizi), l2 = new ArrayList<>();
                    for (TvKaynak.Oge o2 : hepsi) if (!kay.olu(o2)) l2.add(o2);
                    for (int i = 0; i < l2.size(); i++) {
                        TvKaynak.Oge o2 = l2.get(i);
                        final int ix = i;
                        l.add(new Satir(o2.ad, o2, () -> ogeSec(o2, l2, ix)));
                    }
                    baslikSonra = ust + dizi.ad + " (" + l2.size() + " bölüm)";
                }
                // An empty result still gets one row, so the title and the list never disagree.
                if (l.isEmpty()) l = tekSatir("boş", null);
            } catch (Throwable t) {
                String m = kay.temiz(Arac.kok(t));
                Kutuk.yaz("tv: liste alınamadı · " + tur + " seviye " + seviye + " · " + m, true);
                baslikSonra = ust + "açılamadı";
                // The error row retries by calling goster again.
                l = tekSatir("Alınamadı: " + m + " — dokun, yeniden dene", this::goster);
            }
            final List<Satir> hazir = l;
            final String baslikHazir = baslikSonra;
            mainHandler.post(() -> {
                // Dropped when the list closed or a newer request started after this one.
                if (no != istekNo || !listeAcik) return;
                // Scrolls to the playing item or to the remembered position.
                satirlar(baslikHazir, hazir, calanSira(hazir));
            });
        });
    }

    /**
     * A series opens its episodes instead of playing; one opened from another tab switches to the
     * Dizi tab.
     */
    private void ogeSec(TvKaynak.Oge o, List<TvKaynak.Oge> liste, int sira) {
        yerKaydet();
        if ("dizi".equals(o.tur))   // dizi → içine gir (bölümler)
        {
            dizi = o;
            katId = o.kat;
            if (sekme != 3) {
                sekme = 3;
                katAd = "Dizi";
            }
            seviye = 2;
            goster();
            return;
        }
        // Choosing from the list is not a zap, so auto-skip is turned off.
        zapYon = 0;
        atla = 0;
        listeKapat();
        oynat(o, liste, sira);
        cubukGoster(true);
    }

    /** Öğeye basılı tutunca: favori, numara ve silme seçenekleri. */
    private void ogeMenusu(TvKaynak.Oge o) {
        // Options are built on the fly. Index 0 is always the favourite toggle; the others are
        // matched by their text because their positions vary.
        boolean fav = kay.favori(o);
        List<String> sec = new ArrayList<>();
        sec.add(fav ? "★ Favorilerden çıkar" : "☆ Favorilere ekle");
        int num = kay.numarasi(o);
        if (!"dizi".equals(o.tur))
            sec.add(num > 0 ? "Numara " + num + " · değiştir" : "Numara ver (1–9)");
        if (num > 0) sec.add("Numarayı kaldır (" + num + ")");
        if ("liste".equals(o.tur)) sec.add("Listeden sil");
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(o.ad)
                .setItems(sec.toArray(new String[0]), (d, w) -> {
                    String s = sec.get(w);
                    if (w == 0) {
                        boolean f = kay.favoriDegistir(o);
                        Kutuk.yaz("tv: favori " + (f ? "+" : "−") + " · " + o.tur + " · " + o.ad, false);
                        ekran.mesaj("TV: " + o.ad + (f ? " favorilere eklendi" : " favorilerden çıktı"));
                    } else if (s.startsWith("Numara ver") || s.endsWith("· değiştir")) {
                        numaraSec(o);
                        return;
                    } else if (s.startsWith("Numarayı kaldır")) {
                        numaraAta(num, null);
                    } else {
                        // Deleting a list item first empties its slot, so no key points to a
                        // removed item.
                        if (num > 0) kay.numaraAta(num, null);
                        kay.listedenSil(o);
                        ekran.mesaj("TV: " + o.ad + " silindi");
                    }
                    goster();
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Does nothing when nothing is hidden.
     */
    private void gizlenenleriSor() {
        int n = kay.oluSay();
        if (n == 0) return;
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Çalışmayanlar")
                .setMessage(n + " kanal/film açılmadığı için gizlendi (7 gün sonra kendiliğinden yeniden denenir). "
                        + "Hepsi şimdi geri gelsin mi?")
                .setPositiveButton("Geri getir", (d, w) -> {
                    kay.oluTemizle();
                    Kutuk.yaz("tv: gizlenenler geri getirildi (" + n + ")", true);
                    goster();
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /* Ekle penceresi */

    private void eklePenceresi() {
        // Index 4 exists only with an Xtream account, so the final else runs only then.
        List<String> sec = new ArrayList<>();
        sec.add(kay.xtreamVar()
                ? "Xtream girişi (şu an: " + kay.xtreamSunucu() + ")"
                : "Xtream girişi (sunucu + kullanıcı adı + şifre)");
        sec.add("Link ekle (.m3u liste ya da tek yayın)");
        sec.add("USB bellekten oku (.m3u / tv.txt)");
        sec.add("\uD83D\uDCF1 Telefondan video gönder (hotspot, internetsiz)");
        if (kay.xtreamVar()) sec.add("Xtream hesabını kaldır");
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("TV · Ekle")
                .setItems(sec.toArray(new String[0]), (d, w) -> {
                    if (w == 0) xtreamPenceresi();
                    else if (w == 1) linkPenceresi();
                    else if (w == 2) usbdenOku();
                    else if (w == 3) gonderPenceresi();
                    else {
                        kay.xtreamSil();
                        Kutuk.yaz("tv: Xtream hesabı kaldırıldı", true);
                        ekran.mesaj("TV: Xtream hesabı kaldırıldı");
                        if (listeAcik) goster();
                    }
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Adds a single-line field with the given input type to ic and returns it for reading on
     * confirm.
     */
    private EditText kutu(LinearLayout ic, String ipucu, String deger, int girdi) {
        EditText e = new EditText(akt);
        e.setHint(ipucu);
        e.setSingleLine(true);
        e.setText(deger);
        e.setInputType(girdi);
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * ekran.olcek());
        ic.addView(e);
        return e;
    }

    /**
     * Server and user name come prefilled from kay; the password field always starts empty.
     */
    private void xtreamPenceresi() {
        float s = ekran.olcek();
        LinearLayout ic = new LinearLayout(akt);
        ic.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(s * 24);
        ic.setPadding(pad, pad / 2, pad, 0);
        TextView anlat = new TextView(akt);
        anlat.setText("IPTV sağlayıcının verdiği bilgiler. Sağlayıcı yalnız bir m3u linki verdiyse "
                + "(get.php?username=…) onu Link ekle'ye yapıştır, giriş kendiliğinden yapılır.");
        anlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 20);
        ic.addView(anlat);
        EditText sunucu = kutu(ic, "Sunucu (http://adres:8080)", kay.xtreamAdres(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText kul = kutu(ic, "Kullanıcı adı", kay.xtreamKul(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText sifre = kutu(ic, "Şifre", "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("TV · Xtream girişi")
                .setView(ic)
                .setPositiveButton("Giriş", (d, w) -> xtreamGiris(sunucu.getText().toString(),
                        kul.getText().toString().trim(), sifre.getText().toString()))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Needs all three fields. Login runs on the executor; in any error text the password and the
     * user name are replaced by "***" before it is logged or shown.
     */
    private void xtreamGiris(String adres, String kul, String sifre) {
        if (adres.trim().isEmpty() || kul.isEmpty() || sifre.isEmpty()) {
            ekran.mesaj("TV: sunucu, kullanıcı adı ve şifre üçü de gerekli");
            return;
        }
        ekran.mesaj("TV: Xtream hesabı deneniyor…");
        executor.execute(() -> {
            String ozet = null;
            String hata = null;
            try {
                ozet = kay.girisYap(adres, kul, sifre);
            } catch (Throwable t) {
                hata = kay.temiz(Arac.kok(t)).replace(sifre, "***").replace(kul, "***");
            }
            final String ozetYazi = ozet;
            final String hataYazi = hata;
            mainHandler.post(() -> {
                if (ozetYazi == null) {
                    Kutuk.yaz("tv: Xtream girişi OLMADI · sunucu "
                            + TvAd.host(TvKaynak.sunucuDuzelt(adres)) + " · " + hataYazi, true);
                    ekran.mesaj("TV: Xtream girişi olmadı — " + hataYazi);
                    return;
                }
                Kutuk.yaz("tv: Xtream giriş ✓ · sunucu " + kay.xtreamSunucu() + " · " + ozetYazi, true);
                ekran.mesaj("TV: Xtream ✓ " + ozetYazi);
                // A successful login moves to the TV tab at level 0 and opens the list if the
                // player is open.
                sekme = 1;
                seviye = 0;
                if (acik) listeAc();
            });
        });
    }

    private void linkPenceresi() {
        float s = ekran.olcek();
        LinearLayout ic = new LinearLayout(akt);
        ic.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(s * 24);
        ic.setPadding(pad, pad / 2, pad, 0);
        TextView anlat = new TextView(akt);
        anlat.setText("Kanal listesi (.m3u, get.php…) ya da tek yayın (.m3u8, .ts). "
                + "Ne olduğuna Nabız içeriğe bakıp karar verir; listeler eklenince açılmayan kanallar ayıklanır.");
        anlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 20);
        ic.addView(anlat);
        EditText adres = kutu(ic, "http://…", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText kanal = kutu(ic, "Kanal adı (tek yayın için, boş kalabilir)", "",
                InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("TV · Link ekle")
                .setView(ic)
                .setPositiveButton("Ekle", (d, w) -> linkEkle(adres.getText().toString().trim(),
                        kanal.getText().toString().trim()))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Accepts only http or https links. Links that carry Xtream credentials go straight to login;
     * others are probed on the executor.
     */
    private void linkEkle(String adres, String kanalAdi) {
        if (adres.isEmpty()) return;
        if (!adres.startsWith("http://") && !adres.startsWith("https://")) {
            ekran.mesaj("TV: link http:// ya da https:// ile başlamalı");
            return;
        }
        // Xtream hesap bilgisi taşıyan link ise doğrudan giriş yapılır
        String[] x = TvKaynak.xtreamLinki(adres);
        // x holds the server, user name and password in that order, as passed to xtreamGiris.
        if (x != null) {
            xtreamGiris(x[0], x[1], x[2]);
            return;
        }
        ekran.mesaj("TV: link inceleniyor…");
        executor.execute(() -> {
            List<TvKaynak.Oge> liste = new ArrayList<>();
            boolean listeMi = false;
            String hata = null;
            try {
                // True when the content is a list, whose items it fills into liste; false means a
                // single stream.
                listeMi = TvKaynak.listeMi(adres, liste);
            } catch (Throwable t) {
                hata = kay.temiz(Arac.kok(t));
            }
            final boolean listeCikti = listeMi;
            final String hataYazi = hata;
            mainHandler.post(() -> {
                if (hataYazi != null) {
                    Kutuk.yaz("tv: link açılamadı · " + TvAd.host(adres) + " · " + hataYazi, true);
                    ekran.mesaj("TV: link açılamadı — " + hataYazi);
                    return;
                }
                // A list goes through listeEklendi, which also probes each entry.
                if (listeCikti) listeEklendi(liste, "link");
                else  // tek yayın: listeye tek öğe olarak eklenir
                {
                    TvKaynak.Oge t = new TvKaynak.Oge("liste", adres, "",
                            kanalAdi.isEmpty() ? TvAd.host(adres) : kanalAdi, "");
                    List<TvKaynak.Oge> tek = new ArrayList<>();
                    tek.add(t);
                    kay.listeyeEkle(tek);
                    Kutuk.yaz("tv: tek yayın eklendi · " + t.ad + " · " + TvAd.host(adres), true);
                    if (acik) {
                        zapYon = 0;
                        // Plays at once, with its place in kay.liste() as the zap position; a link
                        // the full list did not take plays on its own.
                        List<TvKaynak.Oge> l = kay.liste();
                        int i = l.size() - 1;
                        while (i >= 0 && !l.get(i).id.equals(t.id)) i--;
                        if (i < 0) oynat(t, tek, 0); else oynat(l.get(i), l, i);   // eklenen kanal açılır
                    }
                }
            });
        });
    }

    /**
     * Scans only the top level of each root. Matching files are parsed into one list, and a file
     * that fails to read is skipped.
     */
    private void usbdenOku() {
        executor.execute(() -> {
            List<TvKaynak.Oge> hepsi = new ArrayList<>();
            StringBuilder bulunan = new StringBuilder();
            for (File kok : usbKokleri()) {
                File[] kid = kok.listFiles();           // yetki varsa listeler
                if (kid == null) continue;
                for (File f : kid) {
                    String ad = f.getName().toLowerCase(Locale.US);
                    if (!f.isFile()) continue;
                    if (ad.endsWith(".m3u") || ad.endsWith(".m3u8") || ad.equals("tv.txt")) {
                        bulunan.append(' ').append(f.getName());
                        try (InputStream giris = new FileInputStream(f)) {
                            TvKaynak.m3uOku(giris, hepsi);
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
            Kutuk.yaz("tv: USB'de bulunan:" + (bulunan.length() == 0 ? " yok" : bulunan), true);
            mainHandler.post(() -> {
                if (hepsi.isEmpty()) {
                    ekran.mesaj("TV: USB bellekte .m3u / tv.txt bulunamadı (kök klasöre koy)");
                    return;
                }
                listeEklendi(hepsi, "USB");
            });
        });
    }

    // ----- telefondan video gönderme -----

    private AlertDialog gonderP;

    /**
     * Needs a Wi-Fi address; then starts TvGonder with a listener and shows a QR code plus manual
     * steps.
     */
    private void gonderPenceresi() {
        String ip = TvGonder.ip();
        if (ip == null) {
            Kutuk.yaz("tv-gönder: ünitenin Wi-Fi adresi yok", true);
            new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Telefondan video gönder")
                    .setMessage("Ünite bir Wi-Fi ağına bağlı değil.\n\nTelefonunun hotspot'unu aç; "
                            + "ünite her zamanki gibi ona bağlanınca yeniden dene.")
                    .setPositiveButton("Tamam", null)
                    .show();
            return;
        }
        final TextView durum = new TextView(akt);
        TvGonder.Dinleyici d = new TvGonder.Dinleyici() {
            @Override
            public void ilerleme(String ad, long alinan, long toplam) {
                // Example: 30000000 of 120000000 bytes shows "%25 · 30 / 120 MB". Math.max(1,
                // toplam) avoids division by zero when the total is 0.
                durum.setText(String.format(Locale.US, "Geliyor: %s\n%%%d · %.0f / %.0f MB",
                        ad, Math.round(100.0 * alinan / Math.max(1, toplam)),
                        alinan / 1e6, toplam / 1e6));
            }

            @Override
            public void bitti(File dosya, String ad, File[] eski) {
                // önceki gelen dosyalar listeden çıkarılır
                for (File e : eski)
                    kay.listedenSil(new TvKaynak.Oge("liste", "file://" + e.getAbsolutePath(), "", "", ""));
                // gelen dosya yerel yoluyla (file://) listeye eklenir
                TvKaynak.Oge o = new TvKaynak.Oge("liste",
                        "file://" + dosya.getAbsolutePath(), "", "\uD83D\uDCF1 " + ad, "");
                List<TvKaynak.Oge> tek = new ArrayList<>();
                tek.add(o);
                kay.listeyeEkle(tek);
                // Closes the dialog after a transfer; its dismiss listener then stops TvGonder.
                if (gonderP != null) {
                    try {
                        gonderP.dismiss();
                    } catch (Throwable ignore) {
                    }
                }
                ekran.mesaj("TV: " + ad + " geldi — Listem'de");
                if (acik) {
                    zapYon = 0;
                    List<TvKaynak.Oge> lst = kay.liste();
                    oynat(o, lst, lst.size() - 1);
                }
                if (listeAcik) goster();
            }

            @Override
            public void hata(String mesaj) {
                durum.setText("⛔ " + mesaj);
            }
        };
        // If the transfer page cannot start, no dialog is shown.
        if (!TvGonder.baslat(akt.getApplicationContext(), d)) {
            ekran.mesaj("TV: gönderme sayfası açılamadı (kütüğe bak)");
            return;
        }
        String url = TvGonder.adres(ip);
        float s = ekran.olcek();
        LinearLayout line = new LinearLayout(akt);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(s * 24);
        line.setPadding(pad, pad, pad, pad);

        ImageView qr = new ImageView(akt);
        int boy = Math.round(s * 360);
        // A null bitmap leaves the image empty; the address and pin in the text still work.
        Bitmap bm = TvGonder.karekod(url, boy);
        if (bm != null) qr.setImageBitmap(bm);
        line.addView(qr, new LinearLayout.LayoutParams(boy, boy));

        // karekodun sağında adımlar ve durum
        LinearLayout kolon = new LinearLayout(akt);
        kolon.setOrientation(LinearLayout.VERTICAL);
        kolon.setPadding(Math.round(s * 30), 0, 0, 0);

        TextView acl = new TextView(akt);
        acl.setText("1. Telefonun hotspot'u açık, ünite ona bağlı (her zamanki gibi)\n"
                + "2. Telefonun kamerasıyla karekodu okut\n"
                + "3. Açılan sayfada videoyu seç › Üniteye gönder\n\n"
                + "Karekod açılmazsa tarayıcıya yaz:\nhttp://" + ip + ":8642"
                + "\nşifre: " + TvGonder.pin()
                + "\n\nİnternet kullanılmaz · mobil veri açık kalabilir · araç dururken izlenir");
        acl.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 24);
        acl.setTextColor(0xFFFFFFFF);
        kolon.addView(acl);

        durum.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 28);
        durum.setTextColor(0xFF00E676);
        durum.setPadding(0, Math.round(s * 16), 0, 0);
        durum.setText("Bekleniyor…");
        kolon.addView(durum);
        line.addView(kolon, new LinearLayout.LayoutParams(0, -2, 1));

        gonderP = new AlertDialog.Builder(akt, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("\uD83D\uDCF1 Telefondan video gönder")
                .setView(line)
                .setNegativeButton("Kapat", null)
                .create();
        // However the dialog closes, the server is stopped and the field cleared.
        gonderP.setOnDismissListener(di -> {
            TvGonder.durdur();
            gonderP = null;
        });
        gonderP.show();
        try {
            // Widens the dialog after show(), when the window exists.
            gonderP.getWindow().setLayout(Math.round(s * 1300), WRAP_CONTENT);
        } catch (Throwable ignore) {
        }
        Kutuk.yaz("tv-gönder: pencere açıldı · " + ip, false);
    }

    /** USB belleğin bağlanabileceği kök klasörler. */
    private static List<File> usbKokleri() {
        // Collects every /storage entry except emulated and self, plus the subfolders of several
        // mount directories; unreadable paths are skipped.
        List<File> l = new ArrayList<>();
        File[] agac = new File("/storage").listFiles();
        if (agac != null)
            for (File f : agac)
                if (!f.getName().equals("emulated") && !f.getName().equals("self")) l.add(f);
        for (String yol : new String[]{"/mnt/media_rw", "/mnt/usb", "/mnt/udisk", "/udisk", "/mnt/usb_storage"}) {
            File[] kid = new File(yol).listFiles();
            if (kid == null) continue;
            for (File f : kid) if (f.isDirectory()) l.add(f);
        }
        return l;
    }

    /** Listeyi ekler, sonra kanalları arka planda yoklayıp çalışmayanları gizler. */
    private void listeEklendi(List<TvKaynak.Oge> liste, String kaynak) {
        // Switches to Listem and then probes all given entries in the background, hiding the
        // failed ones.
        int yeni = kay.listeyeEkle(liste);
        Kutuk.yaz("tv: liste eklendi (" + kaynak + ") · " + liste.size() + " satır, "
                + yeni + " yeni · yoklanıyor", true);
        ekran.mesaj("TV: " + yeni + " yeni kanal — çalışıp çalışmadıkları yoklanıyor…");
        sekme = 4;   // Listem
        seviye = 0;
        if (listeAcik) goster();

        List<TvKaynak.Oge> hepsi = new ArrayList<>(liste);
        // Uses its own thread rather than the executor, so the probes do not hold up list loading;
        // four workers probe each item's id.
        new Thread(() -> {
            ExecutorService havuz = Executors.newFixedThreadPool(4);
            AtomicInteger ok = new AtomicInteger();
            AtomicInteger olu = new AtomicInteger();
            List<TvKaynak.Oge> olular = Collections.synchronizedList(new ArrayList<>());
            for (TvKaynak.Oge o : hepsi)
                havuz.execute(() -> {
                    if (TvKaynak.yokla(o.id)) ok.incrementAndGet();
                    else {
                        olu.incrementAndGet();
                        olular.add(o);
                    }
                });
            havuz.shutdown();
            try {
                // Waits at most 10 minutes; the summary is then posted with whatever counts are in
                // at that point.
                havuz.awaitTermination(10, TimeUnit.MINUTES);
            } catch (InterruptedException ignore) {
            }
            mainHandler.post(() -> {
                // Dead marks are applied on the main thread, like every other change to kay here.
                for (TvKaynak.Oge o : olular) kay.oluEkle(o);
                Kutuk.yaz("tv: yoklama (" + kaynak + ") · " + ok.get() + " çalışıyor · "
                                + olu.get() + " gizlendi", true);
                ekran.mesaj("TV: " + hepsi.size() + " kanaldan " + ok.get()
                        + " çalışıyor, " + olu.get() + " gizlendi");
                if (listeAcik) goster();
            });
        }, "tv-yokla").start();
    }

    /**
     * One list row: its text, the item it stands for (null for hints and categories), the tap
     * action and an optional long-press action.
     */
    private static final class Satir {
        final String yazi;
        final TvKaynak.Oge oge;
        final Runnable click;
        /**
         * Not final, so the chained uzun(...) call can set it after construction.
         */
        Runnable uzun;

        Satir(String y, TvKaynak.Oge o, Runnable c) {
            yazi = y;
            oge = o;
            click = c;
        }

        Satir uzun(Runnable u) {
            uzun = u;
            return this;
        }
    }

    /**
     * Reads rows directly; satirlar replaces the list and notifies, and the click handlers index
     * the same list.
     */
    private final class SatirAdapter extends BaseAdapter {
        List<Satir> rows = new ArrayList<>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View cp, ViewGroup parent) {
            // Reuses a recycled TextView; otherwise creates one, so every row is a plain TextView.
            TextView t = cp instanceof TextView ? (TextView) cp : new TextView(akt);
            float s = ekran.olcek();
            Satir r = rows.get(i);
            boolean fav = r.oge != null && kay.favori(r.oge);
            boolean calan = r.oge != null && su != null && su.anahtar().equals(r.oge.anahtar());
            int no = r.oge == null ? 0 : kay.numarasi(r.oge);
            // numara ve favori işareti satırın başında
            t.setText((no > 0 ? no + " · " : "") + (fav ? "★ " : "") + r.yazi
                    + (r.oge != null && "dizi".equals(r.oge.tur)
                    || r.oge == null && r.click != null ? "  ›" : ""));
            // The playing item is green, rows without a tap action are grey, and the rest are
            // light.
            t.setTextColor(calan ? 0xFF2FE77A : r.click == null ? 0xFF8FA3B8 : 0xFFEAF1F8);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * s);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            int p = Math.round(s * 14);
            t.setPadding(Math.round(s * 8), p, Math.round(s * 8), p);
            return t;
        }
    }
}
