/*
 * Runs an internet radio player: a station catalog is loaded from a saved JSON file or downloaded
 * when stale, then parsed into station records and lookup tables used by the location, favorite
 * and equalizer helpers. Playback goes through one ExoPlayer and one platform MediaSession, which
 * are built lazily on the main-thread handler the first time a station is played; cal, durdur and
 * sessizDegis post their work to that handler. Volatile fields carry shared state between the
 * player listener, the session callbacks and callers on other threads: current station, playing,
 * loading, muted, error text, song title and byte counter. baslat must run first, because
 * preferences, files and network labels all use the context it stores.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods; the private constructor at the end keeps it from
 * being instantiated.
 */
final class Radyo {

    static final String KATALOG_URL = "https://catalog.example/unite/radyo/katalog.json";
    static final String LOGO_URL    = "https://catalog.example/unite/radyo/logo/";
    /**
     * Catalog freshness window of 24 hours in milliseconds; tazele skips the download while the
     * saved file is younger than this and a list is already loaded.
     */
    static final long KATALOG_TAZE_MS = 24 * 3600000L;
    /**
     * Ten minutes in milliseconds: how long playback may stay muted before the delayed task in
     * sessizDegis stops it.
     */
    static final long SESSIZ_AZAMI_MS = 10 * 60000L;

    /**
     * Region id to display name, refilled by yukle from the catalog's bolgeler object in the order
     * of the JSON keys.
     */
    static final Map<String, String> BOLGE_AD = new LinkedHashMap<>();
    /**
     * Each row is code, full name and short name; only the first two columns are used to fill
     * ULKE_AD below.
     */
    static final String[][] ULKELER = {{"RU", "Rusya", "Rus"}, {"AZ", "Azerbaycan", "Aze"}, {"DE", "Almanya", "Alm"},
            {"UK", "İngiltere", "İng"}, {"US", "ABD", "ABD"}, {"FR", "Fransa", "Fra"},
            {"IT", "İtalya", "İta"}, {"ES", "İspanya", "İsp"}, {"NL", "Hollanda", "Hol"},
            {"AT", "Avusturya", "Avu"}, {"CH", "İsviçre", "İsv"}, {"GR", "Yunanistan", "Yun"},
            {"BG", "Bulgaristan", "Bul"}};
    static final Map<String, String> ULKE_AD = new LinkedHashMap<>();
    static {
        for (String[] u : ULKELER) ULKE_AD.put(u[0], u[1]);
    }
    /**
     * Genre code to display name, refilled by yukle from the catalog's turler pairs.
     */
    static final Map<String, String> TUR_AD    = new LinkedHashMap<>();
    /**
     * Parallel lists: entry i of IL_KOORD (latitude, longitude), IL_BOLGE and IL_AD describe the
     * same province. yukle replaces all three under the class lock, and konumum reads them under
     * the same lock.
     */
    private static final List<double[]> IL_KOORD = new ArrayList<>();
    private static final List<String>  IL_BOLGE = new ArrayList<>();
    private static final List<String>  IL_AD    = new ArrayList<>();
    /**
     * yukle replaces this as a whole with an unmodifiable list, so readers can iterate a snapshot
     * without locking; it stays empty until a catalog loads.
     */
    static volatile List<Ist> liste = Collections.emptyList();
    static volatile String katalogTarih = "";

    /**
     * One catalog station: u is the default stream and uh an optional higher-quality one, with kb
     * and kbh as their bitrates for kbps. lg marks that a logo can be fetched, and il, b, ulke and
     * dil feed the location label.
     */
    static final class Ist {
        String id, ad, u, uh, il, b, t, alt, dil, ulke;
        boolean lg;
        int kb, kbh;
        /**
         * Picks the most specific label in order: province, then region name (empty if the region
         * id is unknown), then country name (the raw code if unknown), then a fixed city label
         * when only a language is set, else the national label. yukle already derives ulke from
         * dil, so the dil branch is reached only for records whose ulke is still null.
         */
        String yer() {
            if (il != null) return il;
            if (b != null) return BOLGE_AD.getOrDefault(b, "");
            if (ulke != null)   return ULKE_AD.getOrDefault(ulke, ulke);
            if (dil != null) return "Moskova";
            return "ulusal";
        }
        /**
         * Returns the station's own subgenre text when present; otherwise the genre's display
         * name, falling back to the raw code, or to an empty string when t is null.
         */
        String tur() { return alt != null ? alt
                : TUR_AD.getOrDefault(t, t == null ? "" : t); }
    }

    /**
     * The selected station; it is kept after stopping, so calDur and kaliteDegis can resume or
     * restart it.
     */
    static volatile Ist calan;
    /**
     * True from cal until durdur or a final player error; it records the intent to play, not
     * whether sound is audible (see sessiz).
     */
    static volatile boolean caliyor;
    /**
     * Set by cal and cleared on the first READY state, on stop or on a final error; it makes the
     * start log run once per station.
     */
    static volatile boolean yukleniyor;
    /**
     * The user's saved high-quality choice; yuksekCalar honours it only while Pro is active.
     */
    static volatile boolean yuksek;
    /**
     * Muted while the stream keeps running; the volume is set to 0 instead of stopping the player.
     */
    static volatile boolean sessiz;
    /**
     * One-shot retry flags for onPlayerError, reset by cal for each station.
     */
    private static boolean httpDenendi, yuksekDenendi;
    /**
     * Time of the latest mute, used as a token so an older delayed stop task can tell it has been
     * superseded.
     */
    private static long sessizEl;
    /**
     * Application context set once by baslat; oyn and oturum are created later by hazirla on the
     * main thread.
     */
    private static Context ctx;
    private static ExoPlayer oyn;
    private static MediaSession oturum;

    static volatile String  hata    = "";
    static volatile String  sarki   = "";
    /**
     * Network bytes for the current station; SAYAC adds to it from the loading thread and cal
     * resets it.
     */
    static final AtomicLong bayt = new AtomicLong();
    /**
     * elapsedRealtime when the current station was started, used for listening duration and
     * startup time.
     */
    static volatile long dinlemeEl;
    /**
     * Running byte total across stations in this process, increased each time a listening session
     * ends.
     */
    static volatile long oturumBayt;
    /**
     * Throughput in kbps over the last window of at least 10 seconds, computed by olcuTazele from
     * hizBayt and hizEl.
     */
    static volatile float olculenKbps;
    private static long hizBayt, hizEl;
    /**
     * Number of media key presses logged so far; logging stops after 200.
     */
    private static int tusSay;

    /**
     * All player and session work is posted here, so the ExoPlayer is used only from the main
     * looper it was built on.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs once per process; later calls return at once because ctx is already set. High quality
     * starts on only if it was saved and Pro is active. A background thread first loads any saved
     * catalog so the list works offline, then calls tazele without forcing, which downloads only
     * when the file is stale or the list is still empty.
     */
    static void baslat(Context c) {
        if (ctx != null) return;
        ctx = c.getApplicationContext();
        yuksek = ayar().getBoolean("yuksek", false) && Bulut.proAcik();
        new Thread(() -> {
            try {
                // A corrupt saved file is only logged; tazele still runs, and because the list is
                // empty it downloads.
                if (dosya().exists()) yukle(new String(oku(new FileInputStream(dosya())), "UTF-8"));
            } catch (Throwable t) {
                Kutuk.yaz("radyo: kayıtlı katalog okunamadı " + Arac.kok(t), true);
            }
            tazele(false);
        }, "evb-radyo-katalog").start();
    }

    /**
     * Private preferences holding the favorites, the last station, the province and region, the
     * quality flag and the per-group equalizer settings.
     */
    private static SharedPreferences ayar() {
        return ctx.getSharedPreferences("radyo", Context.MODE_PRIVATE);
    }
    private static File dosya() { return new File(ctx.getFilesDir(), "radyo-katalog.json"); }

    /**
     * Downloads on the calling thread and blocks on network I/O. Without zorla it returns early
     * when the saved file is under 24 hours old and a list is loaded: a file saved 3 hours ago is
     * skipped, one saved 25 hours ago is downloaded again.
     */
    static void tazele(boolean zorla) {
        if (!zorla && dosya().exists()
                && System.currentTimeMillis() - dosya().lastModified() < KATALOG_TAZE_MS
                && !liste.isEmpty()) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(KATALOG_URL).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "EV-BUDDY/" + BuildConfig.VERSION_NAME);
            // Any status other than 200 goes to the catch, which leaves the current list in place.
            if (c.getResponseCode() != 200) throw new Exception("sunucu " + c.getResponseCode());
            byte[] gelen = oku(c.getInputStream());
            // Parsing comes before saving, so a response that is not a valid catalog throws and
            // the saved file is not overwritten.
            yukle(new String(gelen, "UTF-8"));
            try (FileOutputStream fo = new FileOutputStream(dosya())) { fo.write(gelen); }
            Kutuk.yaz("radyo: katalog " + katalogTarih + " · " + liste.size()
                    + " istasyon · " + (gelen.length / 1024) + " KB indi", true);
        } catch (Throwable t) {
            // Failures are only logged, noting whether an older list is still in use.
            Kutuk.yaz("radyo: katalog inmedi (" + Arac.kok(t) + ")"
                    + (liste.isEmpty() ? " — liste boş" : " — kayıtlı liste kullanılıyor"), true);
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Decoded logos keyed by station id; since sizeOf is not overridden, the limit of 160 counts
     * entries.
     */
    private static final LruCache<String, Bitmap> LOGO = new LruCache<>(160);
    /**
     * Attempt state per id: -1 while a download is queued or running, otherwise the
     * elapsedRealtime of the last failure; the entry is removed after success.
     */
    private static final Map<String, Long> logoDenendi = new ConcurrentHashMap<>();
    /**
     * Single worker thread, so logo jobs run one at a time in the order they were requested.
     */
    private static final ExecutorService logoIs =
            Executors.newSingleThreadExecutor();

    /**
     * Counters used only for throttled logging.
     */
    private static int logoInen, logoHata;

    /**
     * Never blocks: it returns a cached bitmap or null. On a miss it marks the id as in progress
     * and queues a job that reuses the file on disk or downloads it, decodes it and fills the
     * cache. A later call, such as the next oturumYaz, then gets the image.
     */
    static Bitmap logo(Ist ist) {
        if (ist == null || !ist.lg || ctx == null) return null;
        Bitmap b = LOGO.get(ist.id);
        if (b != null) return b;
        Long son = logoDenendi.get(ist.id);
        // -1: indirme sürüyor; aksi halde son başarısız denemeden 30 dk geçmeden tekrar denenmez
        if (son != null && (son < 0 || SystemClock.elapsedRealtime() - son < 30L * 60000L)) return null;
        logoDenendi.put(ist.id, -1L);
        final String id = ist.id;
        logoIs.execute(() -> {
            File klasor = new File(ctx.getFilesDir(), "radyo-logo");
            klasor.mkdirs();
            File dosya = new File(klasor, id + ".webp");
            try {
                // A non-empty file on disk skips the network; an empty file counts as missing.
                if (!dosya.exists() || dosya.length() == 0) {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL(LOGO_URL + id + ".webp").openConnection();
                    try {
                        c.setConnectTimeout(6000); c.setReadTimeout(10000);
                        c.setRequestProperty("User-Agent", "EV-BUDDY/" + BuildConfig.VERSION_NAME);
                        if (c.getResponseCode() != 200)
                            throw new Exception("sunucu " + c.getResponseCode());
                        byte[] gelen = oku(c.getInputStream());
                        // The data is written to a temporary file and then renamed, so an
                        // interrupted write does not leave a .webp that later runs would use.
                        File gecici = new File(klasor, id + ".tmp");
                        try (FileOutputStream fo = new FileOutputStream(gecici)) { fo.write(gelen); }
                        if (!gecici.renameTo(dosya)) throw new Exception("yazılamadı");
                        logoInen++;
                    } finally { c.disconnect(); }
                }
                Bitmap bmp = BitmapFactory.decodeFile(dosya.getPath());
                // An undecodable file is deleted, so the next attempt after the 30-minute pause
                // downloads it again.
                if (bmp == null) { dosya.delete(); throw new Exception("çözülemedi"); }
                LOGO.put(id, bmp);
                logoDenendi.remove(id);
                // Logs a summary every 25 successful downloads.
                if (logoInen > 0 && logoInen % 25 == 0)
                    Kutuk.yaz("radyo: logo " + logoInen + " indi · " + logoHata + " hata", false);
            } catch (Throwable t) {
                // Storing the failure time turns on the pause check in logo; only the first three
                // failures are logged one by one.
                logoDenendi.put(id, SystemClock.elapsedRealtime());
                if (logoHata++ < 3)
                    Kutuk.yaz("radyo: logo inmedi " + id + " (" + Arac.kok(t) + ")", false);
            }
        });
        return null;
    }

    /**
     * Reads the stream to its end into memory and closes it; the loop ends when read returns 0 or
     * -1.
     */
    private static byte[] oku(InputStream is) throws Exception {
        try (InputStream in = is) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] p = new byte[16384]; int n;
            while ((n = in.read(p)) > 0) bo.write(p, 0, n);
            return bo.toByteArray();
        }
    }

    /**
     * Parses everything into local collections first. A missing required key (bolgeler, turler,
     * iller, ist, or a station's id, ad or u) throws before any shared state changes, so a bad
     * document leaves the old catalog in use. The swap then happens under the class lock that
     * konumum also uses.
     */
    static void yukle(String json) throws Exception {
        JSONObject k = new JSONObject(json);
        JSONObject bol = k.getJSONObject("bolgeler");
        Map<String, String> boln = new LinkedHashMap<>();
        for (Iterator<String> it = bol.keys(); it.hasNext();) {
            String id = it.next(); boln.put(id, bol.getString(id));
        }
        Map<String, String> tur = new LinkedHashMap<>();
        JSONArray ta = k.getJSONArray("turler");
        for (int i = 0; i < ta.length(); i++)
            tur.put(ta.getJSONArray(i).getString(0), ta.getJSONArray(i).getString(1));
        List<double[]> il = new ArrayList<>();
        List<String>  ilB = new ArrayList<>();
        List<String>  ilA = new ArrayList<>();
        JSONArray ia = k.getJSONArray("iller");
        for (int i = 0; i < ia.length(); i++) {
            JSONObject o = ia.getJSONObject(i);
            il.add(new double[]{ o.getDouble("lat"), o.getDouble("lon") });
            ilB.add(o.getString("b"));
            ilA.add(o.getString("ad"));
        }
        List<Ist> ls = new ArrayList<>();
        JSONArray xa = k.getJSONArray("ist");
        for (int i = 0; i < xa.length(); i++) {
            JSONObject o = xa.getJSONObject(i);
            Ist s = new Ist();
            s.id = o.getString("id"); s.ad = o.getString("ad");
            // optString with a null default keeps absent optional fields null, which yer, tur and
            // yuksekCalar test for.
            s.u = o.getString("u"); s.uh = o.optString("uh", null);
            s.il = o.optString("il", null); s.b = o.optString("b", null);
            s.t = o.optString("t", null); s.alt = o.optString("alt", null);
            s.dil = o.optString("dil", null);
            s.ulke = o.optString("ulke", null);
            s.lg = o.optInt("lg", 0) == 1;
            // An empty province string becomes null, so yer falls through to the region.
            if (s.il != null && s.il.isEmpty()) s.il = null;
            // Derives a country from the language when none is given: dil "ru" gives RU, and dil
            // "de" gives DE.
            if (s.ulke == null && s.dil != null)
                s.ulke = "ru".equals(s.dil) ? "RU" : s.dil.toUpperCase(Locale.ROOT);
            // Bitrates default to 0 when absent.
            s.kb = o.optInt("kb", 0); s.kbh = o.optInt("kbh", 0);
            ls.add(s);
        }
        synchronized (Radyo.class) {
            BOLGE_AD.clear(); BOLGE_AD.putAll(boln);
            TUR_AD.clear();   TUR_AD.putAll(tur);
            IL_KOORD.clear(); IL_KOORD.addAll(il);
            IL_BOLGE.clear(); IL_BOLGE.addAll(ilB);
            IL_AD.clear();    IL_AD.addAll(ilA);
            // liste and katalogTarih are volatile, so readers outside the lock see the new list as
            // a whole.
            liste = Collections.unmodifiableList(ls);
            katalogTarih = k.optString("uretildi", "");
        }
    }

    /**
     * Linear search over the current snapshot; returns null when no station has that id, including
     * when the list is empty.
     */
    static Ist bul(String id) {
        for (Ist s : liste) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * Returns {province name, region id} for the catalog province nearest the last known location
     * and saves that pair. Without a location or a catalog it returns the last saved pair, or null
     * if none was ever saved. It is synchronized with yukle so the three province lists are read
     * together.
     */
    static synchronized String[] konumum() {
        Location l = Nabiz.sonKonum;
        if (l != null && !IL_KOORD.isEmpty()) {
            // en yakın il: boylam farkı enlem kosinüsüyle ölçeklenir
            double cosK = Math.cos(Math.toRadians(l.getLatitude()));
            int enIyi = -1; double enKisa = Double.MAX_VALUE;
            for (int i = 0; i < IL_KOORD.size(); i++) {
                double dy = IL_KOORD.get(i)[0] - l.getLatitude();
                double dx = (IL_KOORD.get(i)[1] - l.getLongitude()) * cosK;
                // Squared distance in scaled degrees, used only for comparison, so no square root
                // is needed. At latitude 60 the cosine is 0.5, so a 2-degree longitude gap counts
                // as 1.
                double m2 = dx * dx + dy * dy;
                if (m2 < enKisa) { enKisa = m2; enIyi = i; }
            }
            if (enIyi >= 0) {
                ayar().edit().putString("il", IL_AD.get(enIyi))
                        .putString("bolge", IL_BOLGE.get(enIyi)).apply();
                return new String[]{ IL_AD.get(enIyi), IL_BOLGE.get(enIyi) };
            }
        }
        // The saved province may be an empty string while the region is set.
        String b = ayar().getString("bolge", null);
        return b == null ? null : new String[]{ ayar().getString("il", ""), b };
    }

    /**
     * Favorites are one comma-separated id string in preferences; ids with no station in the
     * current catalog are skipped here but stay stored.
     */
    static List<Ist> favoriler() {
        List<Ist> f = new ArrayList<>();
        for (String id : ayar().getString("fav", "").split(",")) {
            Ist s = id.isEmpty() ? null : bul(id);
            if (s != null) f.add(s);
        }
        return f;
    }
    static boolean favMi(Ist s) {
        // Wrapping both the stored string and the id in commas makes the match whole-id only, so
        // id 12 does not match a stored 112.
        return s != null && ("," + ayar().getString("fav", "") + ",").contains("," + s.id + ",");
    }
    static final int TEMEL_FAV = 5;

    /**
     * Toggles a station in the favorites and returns a message for the user. Removal is not
     * limited. Without Pro, adding is refused once five favorites resolve to catalog stations;
     * otherwise the new id goes to the end.
     */
    static String favDegis(Ist s) {
        List<String> ids = new ArrayList<>();
        for (String id : ayar().getString("fav", "").split(","))
            if (!id.isEmpty()) ids.add(id);
        String sonuc;
        if (ids.remove(s.id)) sonuc = s.ad + " favorilerden çıktı";
        else {
            // The limit counts favorites that resolve to catalog stations, not the raw stored ids.
            if (!Bulut.proAcik() && favoriler().size() >= TEMEL_FAV)
                return "TEMEL'de " + TEMEL_FAV + " favori · Pro'da sınırsız";
            ids.add(s.id); sonuc = "★ " + s.ad + " favorilere eklendi";
        }
        ayar().edit().putString("fav", TextUtils.join(",", ids)).apply();
        Kutuk.yaz("radyo: favori " + (sonuc.startsWith("★") ? "+ " : "− ") + s.ad
                + " · " + ids.size() + " favori", false);
        return sonuc;
    }

    /**
     * Moves a favorite to a zero-based position, clamped to the list; returns null when the id is
     * not a favorite or the position would not change. With ids [a,b,c], moving a to 9 clamps to 2
     * and gives [b,c,a], reported as position 3.
     */
    static String favTasi(String id, int hedef) {
        List<String> ids = new ArrayList<>();
        for (String s : ayar().getString("fav", "").split(",")) if (!s.isEmpty()) ids.add(s);
        int eski = ids.indexOf(id);
        if (eski < 0) return null;
        int yeni = Math.max(0, Math.min(ids.size() - 1, hedef));
        if (yeni == eski) return null;
        ids.remove(eski); ids.add(yeni, id);
        ayar().edit().putString("fav", TextUtils.join(",", ids)).apply();
        Ist s = bul(id);
        Kutuk.yaz("radyo: favori sırası " + (s != null ? s.ad : id)
                + " " + (eski + 1) + " → " + (yeni + 1), false);
        return "★ " + (s != null ? s.ad + " " : "") + (yeni + 1) + ". sıraya taşındı";
    }

    /**
     * Toggles the high-quality preference for Pro users; without Pro it returns a message and
     * changes nothing. If the playing station has a separate high stream, cal restarts it so the
     * new URL takes effect. A station with a single stream keeps playing, and the message says so.
     */
    static String kaliteDegis() {
        if (!Bulut.proAcik()) return "Yüksek kalite EV-Buddy Pro ile · varsayılan veri tasarrufu";
        yuksek = !yuksek;
        ayar().edit().putBoolean("yuksek", yuksek).apply();
        Ist s = calan;
        if (s != null && s.uh != null && caliyor) cal(s);
        Kutuk.yaz("radyo: kalite " + (yuksek ? "YÜKSEK" : "veri tasarrufu"), true);
        return yuksek ? "Yüksek kalite açık"
                + (s != null && s.uh == null ? " · bu radyonun tek yayını var" : "")
                : "Veri tasarrufu açık";
    }

    /**
     * High quality applies only when the flag is on, the station has a uh stream and Pro is still
     * active.
     */
    static boolean yuksekCalar(Ist s) { return yuksek && s != null && s.uh != null && Bulut.proAcik(); }
    /**
     * Nominal bitrate of the stream that would play; 0 for null, or for catalog entries with no
     * bitrate.
     */
    static int kbps(Ist s) {
        if (s == null) return 0;
        return yuksekCalar(s) ? s.kbh : s.kb;
    }

    /**
     * Starts a station on the main handler and ignores null. The player is built on first use, and
     * a station that was playing has its listening summary logged before the counters reset. The
     * URL is the high stream only when yuksekCalar allows it. The id is saved as the last station
     * for calDur, the station's equalizer group is applied, and any exception sets hata instead of
     * propagating.
     */
    static void cal(Ist s) {
        if (s == null) return;
        handler.post(() -> {
            try {
                hazirla();
                // Logs before calan is replaced, so the summary names the old station.
                if (calan != null && caliyor) dinlemeYaz("değişti");
                // The retry flags are reset so each new station gets its own single fallback and
                // http retry.
                calan = s; hata = ""; sarki = ""; yukleniyor = true; httpDenendi = yuksekDenendi = false;
                caliyor = true; sessiz = false; oyn.setVolume(1f);
                // Counters restart so the log and the kbps figures cover only the new station.
                bayt.set(0); dinlemeEl = hizEl = SystemClock.elapsedRealtime(); hizBayt = 0; olculenKbps = 0f;
                String url = yuksekCalar(s) ? s.uh : s.u;
                oyn.setMediaItem(MediaItem.fromUri(url));
                oyn.prepare();
                oyn.setPlayWhenReady(true);
                ayar().edit().putString("son", s.id).apply();
                eqUygula(s);
                oturumYaz();
                Kutuk.yaz("radyo: ÇAL " + s.ad + " · " + s.yer() + " · "
                        + (yuksekCalar(s) ? "yüksek " + s.kbh : "tasarruf " + s.kb) + " kbps · "
                        + agAdi(), true);
            } catch (Throwable t) {
                hata = "Radyo açılamadı: " + Arac.kok(t);
                Kutuk.yaz("radyo: açılamadı " + Arac.kok(t), true);
            }
        });
    }

    /**
     * Stops on the main handler and passes the reason to the listening summary; it does nothing
     * before the player exists. The volume is restored, so the next start is not silent after a
     * mute, and calan is kept for resuming.
     */
    static void durdur(String neden) {
        handler.post(() -> {
            if (oyn == null) return;
            if (caliyor) dinlemeYaz(neden);
            caliyor = false; yukleniyor = false; sessiz = false;
            try { oyn.stop(); oyn.setVolume(1f); } catch (Throwable ignored) {}
            oturumYaz();
        });
    }

    /**
     * Session play or pause mutes instead of stopping, so the stream stays connected; when nothing
     * is playing it starts playback through calDur. Each mute schedules a stop after ten minutes.
     */
    static void sessizDegis(String neden) {
        handler.post(() -> {
            if (oyn == null) return;
            if (!caliyor) { Kutuk.yaz("radyo: " + neden + " → durmuştu, ÇAL", true); calDur(); return; }
            sessiz = !sessiz;
            oyn.setVolume(sessiz ? 0f : 1f);
            if (sessiz) {
                // yalnızca bu sessize alma hâlâ sürüyorsa durdurulur
                final long el = sessizEl = SystemClock.elapsedRealtime();
                handler.postDelayed(() -> {
                    if (sessiz && sessizEl == el) durdur("10 dk sessiz kaldı");
                }, SESSIZ_AZAMI_MS);
            }
            Kutuk.yaz("radyo: " + neden + " → " + (sessiz
                    ? "SESSİZ (yayın sürüyor, 10 dk sonra durur)" : "ses AÇIK")
                    + " · " + (calan == null ? "?" : calan.ad), true);
            oturumYaz();
        });
    }

    /**
     * Stops when playing. Otherwise it resumes calan or, if there is none, the saved last station;
     * if that id is no longer in the catalog, cal gets null and ignores it.
     */
    static void calDur() { if (caliyor) durdur("düğme"); else cal(calan != null ? calan : bul(ayar().getString("son", ""))); }
    /**
     * Plays the favorite adim places away from the current one, wrapping around, and returns its
     * name. With 3 favorites and the third playing, next gives (2+1+3)%3=0, the first. When the
     * current station is not a favorite, next picks the first and previous picks the last. Adding
     * the size keeps the sum non-negative for a step of -1.
     */
    static String favAdim(int adim) {
        List<Ist> f = favoriler();
        if (f.isEmpty()) return "Önce ☆ ile favori ekle — ⏮ ⏭ favoriler arasında gezer";
        Ist s = calan; int h = -1;
        for (int i = 0; i < f.size(); i++) if (s != null && f.get(i).id.equals(s.id)) h = i;
        if (h < 0) h = adim > 0 ? -1 : 0;
        Ist o = f.get((h + adim + f.size()) % f.size());
        cal(o);
        return o.ad;
    }

    /**
     * Logs the end of a listening session: duration from dinlemeEl, megabytes and average kbps
     * from bayt, network type and equalizer overflow count. It then adds the bytes to oturumBayt
     * and resets the overflow counter. For example, 3,000,000 bytes over 120 s gives
     * 3,000,000*8/1000/120 = 200 kbps; the sn>0 check avoids dividing by zero.
     */
    private static void dinlemeYaz(String neden) {
        long sn = (SystemClock.elapsedRealtime() - dinlemeEl) / 1000;
        oturumBayt += bayt.get();
        Kutuk.yaz(String.format(Locale.US,
                "radyo: DİNLEME bitti (%s) · %s · %d dk %d sn · %.2f MB · ölçülen %.0f kbps · %s%s",
                neden, calan == null ? "?" : calan.ad,
                sn / 60, sn % 60, bayt.get() / 1048576.0,
                sn > 0 ? (bayt.get() * 8 / 1000.0) / sn : 0, agAdi(),
                Ekolayzir.tasma > 0 ? " · EQ süzgeci " + Ekolayzir.tasma + " kez taştı (" + Ekolayzir.sonHz + " Hz)" : ""), true);
        Ekolayzir.tasma = 0;
    }

    /**
     * Recomputes only once at least 10 seconds have passed since the last window, so calling it
     * more often does no harm. Bytes*8 per millisecond equals kilobits per second: 250,000 bytes
     * in 10,000 ms gives 200 kbps.
     */
    static void olcuTazele() {
        long el = SystemClock.elapsedRealtime();
        if (el - hizEl < 10_000) return;
        long b = bayt.get();
        olculenKbps = (b - hizBayt) * 8f / (el - hizEl);
        hizBayt = b; hizEl = el;
    }

    /**
     * Builds the player and media session once; later calls return early. The HTTP factory counts
     * bytes through SAYAC and follows redirects between http and https. The renderers factory adds
     * Ekolayzir.TEK as the audio sink's processor, and the audio attributes are set with focus
     * handling on, so the player reacts to focus loss.
     */
    private static void hazirla() {
        if (oyn != null) return;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("EV-BUDDY/" + BuildConfig.VERSION_NAME)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10000).setReadTimeoutMs(20000)
                .setTransferListener(SAYAC);
        DefaultRenderersFactory rf = new DefaultRenderersFactory(ctx) {
            @Override protected AudioSink buildAudioSink(Context c, boolean kayanCikis, boolean calmaAyari) {
                return new DefaultAudioSink.Builder(c)
                        .setAudioProcessors(new AudioProcessor[]{ Ekolayzir.TEK })
                        .build();
            }
        };
        oyn = new ExoPlayer.Builder(ctx, rf)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(ctx, http)))
                .build();
        // Probes the system equalizer once per install; it only logs.
        sistemEqOlc();
        oyn.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true);

        oyn.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // yukleniyor makes this log run once per start, not on every rebuffer.
                if (state == Player.STATE_READY && yukleniyor) {
                    yukleniyor = false;
                    Format bicim = oyn.getAudioFormat();
                    Kutuk.yaz(String.format(Locale.US,
                            "radyo: yayın başladı · %s · %.1f sn · %s",
                            calan == null ? "?" : calan.ad,
                            (SystemClock.elapsedRealtime() - dinlemeEl) / 1000f,
                            bicim == null ? "biçim ?" : (
                                bicim.sampleRate + " Hz " + bicim.channelCount + " kanal "
                                + (bicim.sampleMimeType != null ? bicim.sampleMimeType
                                   .replace("audio/", "") : ""))), true);
                }
            }
            @Override public void onIsPlayingChanged(boolean calinan) { oturumYaz(); }

            // User requests are ignored here; only system changes such as focus loss or noisy
            // output are logged.
            @Override public void onPlayWhenReadyChanged(boolean pw, int neden) {
                if (neden == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) return;
                Kutuk.yaz("radyo: oynatıcı " + (pw ? "çalmaya döndü" : "DURDU")
                        + " · neden " + (neden == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        ? "ses odağı gitti"
                        : neden == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                        ? "ses çıkışı değişti" : String.valueOf(neden)), true);
            }
            @Override public void onPlaybackSuppressionReasonChanged(int neden) {
                if (neden != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
                    Kutuk.yaz("radyo: ses geçici kısıldı (odak başka kaynakta) · " + neden, true);
                else
                    Kutuk.yaz("radyo: geçici kısma bitti", false);
            }
            @Override public void onMediaMetadataChanged(MediaMetadata m) {
                // The stream's title is preferred, falling back to its station field; the session
                // is updated only when the text changes.
                CharSequence t = m.title != null ? m.title : m.station;
                String yeni = t == null ? "" : t.toString().trim();
                if (!yeni.equals(sarki)) { sarki = yeni; oturumYaz(); }
            }
            // Tries fallbacks in order before giving up. First, once per station, it switches to
            // the default stream when the high one failed. Then, once per station, it retries the
            // same URL over http when an https failure's cause chain shows a certificate or
            // handshake error. Otherwise playback is marked stopped and hata gets a message chosen
            // by error code.
            @Override public void onPlayerError(PlaybackException e) {
                Ist s = calan;
                Kutuk.yaz("radyo: HATA " + (s == null ? "?" : s.ad) + " · "
                        + e.getErrorCodeName() + " · " + Arac.kok(e), true);
                if (s != null && yuksekCalar(s) && s.uh != null && !yuksekDenendi) {
                    yuksekDenendi = true;
                    Kutuk.yaz("radyo: yüksek kalite açılmadı → tasarruflu yayın", true);
                    oyn.setMediaItem(MediaItem.fromUri(s.u));
                    oyn.prepare(); oyn.setPlayWhenReady(true);
                    return;
                }
                // If the current URI cannot be read it stays empty, which skips the http retry.
                String uriS = ""; try { uriS = oyn.getCurrentMediaItem().localConfiguration.uri.toString(); } catch (Throwable u) {}
                // eski kök sertifika deposu olan cihazlarda bir kez http ile denenir
                if (s != null && !httpDenendi && uriS.startsWith("https://") && sertifikaHatasi(e)) {
                    httpDenendi = true;
                    Kutuk.yaz("radyo: sertifika tanınmadı (Android 9 kök deposu) → http ile deneniyor · " + s.ad, true);
                    oyn.setMediaItem(MediaItem.fromUri("http://" + uriS.substring("https://".length())));
                    oyn.prepare(); oyn.setPlayWhenReady(true);
                    return;
                }
                caliyor = false; yukleniyor = false;
                hata = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                        ? "İnternet yok ya da yayın cevap vermiyor"
                        : e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                        ? "Bu yayın şu an kapalı — başka bir radyo seç"
                        : "Bu yayın açılmadı (" + e.getErrorCodeName()
                                .replace("ERROR_CODE_", "") + ")";
                oturumYaz();
            }
        });

        // Platform media session, so hardware and car buttons reach this player; its callbacks run
        // on handler.
        oturum = new MediaSession(ctx, "EVB-Radyo");
        oturum.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        oturum.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent niyet) {
                // Presses are logged for diagnosis, up to 200; the super call still dispatches
                // them to onPlay, onPause and the other callbacks.
                KeyEvent olay = niyet.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (olay != null && olay.getAction() == KeyEvent.ACTION_DOWN
                        && tusSay++ < 200)
                    Kutuk.yaz("radyo: medya tuşu " + KeyEvent.keyCodeToString(olay.getKeyCode())
                            + " · cihaz " + olay.getDeviceId() + " · kaynak 0x"
                            + Integer.toHexString(olay.getSource()), true);
                return super.onMediaButtonEvent(niyet);
            }
            // Play and pause both toggle the mute, so a button that always sends the same command
            // still switches; the label records which state it arrived in.
            @Override public void onPlay()          { sessizDegis("oturum ▶" + (sessiz ? "" : " (çalarken)")); }
            @Override public void onPause()         { sessizDegis("oturum ❚❚" + (sessiz ? " (sessizken)" : "")); }
            // Stop ends playback only when something is playing; otherwise it just logs.
            @Override public void onStop()          { Kutuk.yaz("radyo: oturum ■", true);
                                                      if (caliyor) durdur("oturum dur"); }
            @Override public void onFastForward()   { Kutuk.yaz("radyo: oturum ⏩ (ileri sar)", true); }
            @Override public void onRewind()        { Kutuk.yaz("radyo: oturum ⏪ (geri sar)", true); }
            @Override public void onSeekTo(long p)  { Kutuk.yaz("radyo: oturum konum " + p, true); }
            @Override public void onCustomAction(String a, Bundle o) { Kutuk.yaz("radyo: oturum özel komut " + a, true); }
            @Override public void onCommand(String k, Bundle o, android.os.ResultReceiver s) { Kutuk.yaz("radyo: oturum komut " + k, true); }
            @Override public void onPlayFromMediaId(String kimlik, Bundle o) { Kutuk.yaz("radyo: oturum ▶ kimlikten " + kimlik, true); sessizDegis("oturum ▶ kimlik"); }
            @Override public void onPlayFromSearch(String q, Bundle o) { Kutuk.yaz("radyo: oturum ▶ aramadan " + q, true); }
            // Next and previous step through the favorites via favAdim, which also starts the
            // chosen station.
            @Override public void onSkipToNext()    { Kutuk.yaz("radyo: oturum ⏭ → " + favAdim(1), true); }
            @Override public void onSkipToPrevious(){ Kutuk.yaz("radyo: oturum ⏮ → " + favAdim(-1), true); }
        }, handler);
        oturum.setActive(true);
        Kutuk.yaz("radyo: oynatıcı + medya oturumu hazır (direksiyon tuşları ölçülecek)", true);
    }

    /**
     * Publishes state to the session: PLAYING only when playing and not muted, otherwise PAUSED,
     * with an unknown position. With a song title, the metadata shows the title and the station as
     * artist; without one, the station name and its genre. logo may return null the first time
     * while it starts the download, so the art appears on a later update. Exceptions are swallowed
     * and do not reach callers.
     */
    private static void oturumYaz() {
        if (oturum == null) return;
        try {
            Ist s = calan;
            PlaybackState.Builder pb = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(caliyor && !sessiz ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f);
            oturum.setPlaybackState(pb.build());
            if (s != null) oturum.setMetadata(new android.media.MediaMetadata.Builder()
                    .putString(android.media.MediaMetadata.METADATA_KEY_TITLE,
                               sarki.isEmpty() ? s.ad : sarki)
                    .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST,
                               sarki.isEmpty() ? ("EV-BUDDY Radyo · " + s.tur()) : s.ad)
                    .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "EV-BUDDY Radyo")
                    .putBitmap(android.media.MediaMetadata.METADATA_KEY_ART, logo(s))
                    .build());
            // Reactivates the session while playing if it is no longer active.
            if (caliyor && !oturum.isActive()) oturum.setActive(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Equalizer settings are stored per group: the genre code, or pop when absent, with a ru-
     * prefix for Russian-language stations, so dil ru and t jazz gives ru-jazz.
     */
    static String eqGrubu(Ist s) {
        if (s == null) return "";
        return ("ru".equals(s.dil) ? "ru-" : "") + (s.t == null ? "pop" : s.t);
    }
    /**
     * Name and group of the applied equalizer; eqGrup decides which preference key eqKaydet,
     * eqOtomatik and eqSeninAyarin use.
     */
    static volatile String eqAd = "Düz"; static volatile String eqGrup = "";
    /**
     * Uses the user's saved setting for the station's group when there is one; otherwise EqHesap
     * picks a preset from genre and language. The gains and the Pro flag are then passed to
     * EqHesap.ayarla.
     */
    static void eqUygula(Ist s) {
        eqGrup = eqGrubu(s);
        String kayit = ayar().getString("eq_" + eqGrup, null);
        String ad; float[] kz;
        // kayıt biçimi: "ad|kazanç1,kazanç2,..."
        if (kayit != null && kayit.contains("|")) {
            ad = kayit.substring(0, kayit.indexOf('|'));
            String[] parca = kayit.substring(kayit.indexOf('|') + 1).split(",");
            // The array is sized to EqHesap.FREKANS, so a saved string with fewer values leaves
            // the rest at 0, extra values are ignored, and unparsable entries stay 0.
            kz = new float[EqHesap.FREKANS.length];
            for (int i = 0; i < kz.length && i < parca.length; i++) try { kz[i] = Float.parseFloat(parca[i]); } catch (Throwable t) {}
        } else {
            ad = EqHesap.turAyari(s == null ? null : s.t, s == null ? null : s.dil);
            kz = EqHesap.hazir(ad);
        }
        eqAd = ad;
        EqHesap.ayarla(kz, Bulut.proAcik());
        Kutuk.yaz("radyo: ekolayzır " + (Bulut.proAcik()
                ? ad + " (" + eqGrup + (kayit != null ? ", senin ayarın" : ", otomatik") + ")"
                : "kapalı (TEMEL)"), false);
    }

    /**
     * Applies and saves gains for the current group, each rounded to one decimal: 2.34 becomes
     * 2.3, stored as ad|2.3,1.0.
     */
    static void eqKaydet(String ad, float[] kz) {
        eqAd = ad; EqHesap.ayarla(kz, Bulut.proAcik());
        StringBuilder sb = new StringBuilder(ad).append('|');
        for (int i = 0; i < kz.length; i++)
            sb.append(i > 0 ? "," : "").append(Math.round(kz[i] * 10) / 10f);
        ayar().edit().putString("eq_" + eqGrup, sb.toString()).apply();
    }

    /**
     * Removes the saved setting for the current group and reapplies, which falls back to the
     * automatic preset.
     */
    static void eqOtomatik() {
        ayar().edit().remove("eq_" + eqGrup).apply();
        eqUygula(calan);
    }

    /**
     * True when the current group has a saved user setting.
     */
    static boolean eqSeninAyarin() { return ayar().contains("eq_" + eqGrup); }

    /**
     * Checks once per install whether a system equalizer can attach to the global output session
     * 0, and logs its bands and level range; it is released at once without changing the sound.
     * Levels are millibels, so -1500 shows as -15 dB, and centre frequencies are milliHertz
     * divided down to Hz. The flag is saved even after a failure, so the probe does not repeat.
     */
    private static void sistemEqOlc() {
        if (ayar().getBoolean("sistemEqOlculdu", false)) return;
        android.media.audiofx.Equalizer e = null;
        try {
            e = new android.media.audiofx.Equalizer(-1000, 0);
            short bant = e.getNumberOfBands();
            short[] rng = e.getBandLevelRange();
            StringBuilder hz = new StringBuilder();
            for (short i = 0; i < bant; i++)
                hz.append(i > 0 ? " " : "").append(e.getCenterFreq(i) / 1000).append("Hz");
            Kutuk.yaz("radyo: S\u0130STEM ekolayz\u0131r\u0131 VAR (oturum 0) · " + bant + " bant ["
                    + hz + "] · aral\u0131k " + rng[0] / 100 + "\u2026" + rng[1] / 100
                    + " dB · ses de\u011fi\u015ftirilmedi", true);
        } catch (Throwable t) {
            Kutuk.yaz("radyo: S\u0130STEM ekolayz\u0131r\u0131 yok/kullan\u0131lam\u0131yor · " + Arac.kok(t), true);
        } finally {
            if (e != null) try { e.release(); } catch (Throwable t) {}
        }
        ayar().edit().putBoolean("sistemEqOlculdu", true).apply();
    }

    /**
     * Counts only transfers flagged as network, adding each chunk to bayt from the loading thread.
     */
    private static final TransferListener SAYAC = new TransferListener() {
        @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean ag) {}
        @Override public void onTransferStart(DataSource s, DataSpec d, boolean ag) {}
        @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean ag, int n) {
            if (ag) bayt.addAndGet(n);
        }
        @Override public void onTransferEnd(DataSource s, DataSpec d, boolean ag) {}
    };

    /**
     * Walks the cause chain looking for class names of certificate-path or handshake failures, and
     * stops at a cause that points to itself.
     */
    private static boolean sertifikaHatasi(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            String a = c.getClass().getName();
            if (a.contains("CertPathValidator") || a.contains("SSLHandshake")
                    || a.contains("CertificateException")) return true;
            if (c.getCause() == c) break;
        }
        return false;
    }

    /**
     * Short network label for logs: "no internet" unless the network is validated, then by
     * transport in the order ethernet, Wi-Fi, cellular. Returns "?" on any exception, including
     * when called before baslat sets ctx.
     */
    static String agAdi() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network a = cm.getActiveNetwork();
            NetworkCapabilities n = a == null ? null : cm.getNetworkCapabilities(a);
            if (n == null || !n.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                return "internet yok";
            if (n.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "araç interneti";
            if (n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "hotspot";
            if (n.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobil veri";
            return "internet";
        } catch (Throwable t) { return "?"; }
    }

    private Radyo() {}
}
