/*
 * Draws the map page on each frame from three shared static sources: the current map, the last
 * location fix and the active route. When a fix and a loaded map exist, the map turns the fix into
 * a vehicle-frame view of the road ahead, and X and Y scale that view's metres onto the road card.
 * Scenery is drawn first, then side roads, the road itself, tunnel and bridge overlays, events and
 * the vehicle arrow on top. The surroundings summary is cached and rebuilt only when the fix, map
 * or route object changes, and kapandi clears it. One Paint and one Path are shared by all drawing
 * code, so style, width, cap and colour are set before each draw.
 */
package com.bramerio.unite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Menüdeki harita sayfası. Her karede son GPS fixiyle Harita.konum çağrılır ve önümüzdeki yol araç
 * çerçevesinde çizilir (yan yollar, olaylar, köprü ve tüneller); yanında Harita.cevre'den küçük bir
 * özet, aktif rota varken manevra kartı ve haritanın kendi durumu. Sade çizim: çizgi ve yazı; yolun
 * iki yanında örtü bantları, kıyı yanında deniz, ağaçlar, binalar ve lambalar R.drawable'ın sahne çizimleriyle.
 */
final class HaritaSayfa implements AnaEkran.Sayfa {

    /** Yol sınıflarının renkleri, Harita.SINIF_AD sırasıyla (8 boş, 9 kıyı). */
    static final int[] SINIF_RENK = {
            0xFFE8553F, Stil.AMBER, 0xFFF2D04A, Stil.LIMON, Stil.METIN,
            Stil.SOLUK, 0xFF8A9099, 0xFF6B727C, 0xFF6B727C, 0xFF3F86D8 };
    /**
     * Red used both for traffic-light labels and for the no-entry bar across side roads.
     */
    static final int KIRMIZI = 0xFFE53935;
    /** Örtü bantlarının renkleri, Harita.O_* sırasıyla (0 örtü yok); deniz bandı. */
    static final int[] ORTU_RENK = {
            0, 0xFF2F5D34, 0xFF8C7A3C, 0xFF4F7F3A, 0xFF6B4C7A, 0xFF5C5C66, 0xFF6E5A48, 0xFF3A6E8C, 0xFF7A6A58 };
    /**
     * Sea band colour, painted outside the cover band on the side that a slice's deniz entry
     * names.
     */
    static final int DENIZ = 0xFF1E5A9C;
    /** Yol kenarından örtü bandının ve ondan sonra deniz bandının genişliği (m). */
    static final float ORTU_M = 40f, DENIZ_M = 100f;
    /** Ağaçlı örtülerin çizimleri (Harita.O_* sırasıyla; ağaçsızda boş). */
    private static final int[][] AGAC = { {},
            { R.drawable.s_agac_0, R.drawable.s_agac_1, R.drawable.s_agac_2, R.drawable.s_cam }, {},
            { R.drawable.s_agac_3, R.drawable.s_agac_4, R.drawable.s_agac_5 }, { R.drawable.s_cali }, {},
            { R.drawable.s_selvi, R.drawable.s_palmiye }, {}, {} };
    /** Binaların çizimleri, kimliğe göre biri: bloklar (3 kat ve üstü) ve evler; gece ışıklıları. */
    private static final int[] APT = { R.drawable.s_apt_0, R.drawable.s_apt_1, R.drawable.s_apt_2,
            R.drawable.s_apt_3, R.drawable.s_apt_4, R.drawable.s_apt_5, R.drawable.s_apt_6, R.drawable.s_apt_7,
            R.drawable.s_apt_8, R.drawable.s_apt_9, R.drawable.s_apt_10 };
    /**
     * Index-aligned with APT, so a building id picks the same design in its lit night variant.
     */
    private static final int[] APT_ISIK = { R.drawable.s_apt_0_isik, R.drawable.s_apt_1_isik,
            R.drawable.s_apt_2_isik, R.drawable.s_apt_3_isik, R.drawable.s_apt_4_isik, R.drawable.s_apt_5_isik,
            R.drawable.s_apt_6_isik, R.drawable.s_apt_7_isik, R.drawable.s_apt_8_isik, R.drawable.s_apt_9_isik,
            R.drawable.s_apt_10_isik };
    /**
     * Houses are used below 3 floors, blocks from 3 floors up.
     */
    private static final int[] EV = { R.drawable.s_ev_0, R.drawable.s_ev_1, R.drawable.s_ev_2,
            R.drawable.s_ev_3, R.drawable.s_ev_4, R.drawable.s_ev_5, R.drawable.s_ev_6, R.drawable.s_ev_7,
            R.drawable.s_ev_8, R.drawable.s_ev_9, R.drawable.s_ev_10 };
    /**
     * Index-aligned with EV for the night variants.
     */
    private static final int[] EV_ISIK = { R.drawable.s_ev_0_isik, R.drawable.s_ev_1_isik,
            R.drawable.s_ev_2_isik, R.drawable.s_ev_3_isik, R.drawable.s_ev_4_isik, R.drawable.s_ev_5_isik,
            R.drawable.s_ev_6_isik, R.drawable.s_ev_7_isik, R.drawable.s_ev_8_isik, R.drawable.s_ev_9_isik,
            R.drawable.s_ev_10_isik };

    /** Yol görünümü: araç (AX, AY) noktasında, başı yukarı; metre başına OLC birim (420 m sığar). */
    static final float AX = 560f, AY = 660f, OLC = 1.45f;
    /** Manevra okunun kutusu (merkez). */
    static final float OK_X = 1215f, OK_Y = 220f;
    /** Çevre özeti: merkez ve 600 m'nin yarıçapı (birim). */
    private static final float CX = 1300f, CY = 540f, CR = 155f, CEVRE_M = 600f;
    /** Yol, rota kartı, çevre ve yerler/durum kartları (kapat düğmesi sağ üstte kalır). */
    private static final RectF YOL = new RectF(20, 20, 1100, 700), KART = new RectF(1120, 80, 1900, 360),
            CEVRE = new RectF(1120, 380, 1480, 700), YERLER = new RectF(1500, 380, 1900, 700);

    /**
     * Shared and mutated by every helper; whatever style, cap or width one draw leaves behind
     * carries into the next unless reset.
     */
    private final Paint p = new Stil.Boya(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the road, offset ranges, arrows and the vehicle, so every use resets it first.
     */
    private final Path yol = new Path();
    /**
     * Filled by il.nokta. Elements 0 and 1 are used as the position in vehicle-frame metres and 2
     * and 3 as a direction; (n4[3], -n4[2]) is the rightward normal for side offsets.
     */
    private final float[] n4 = new float[4];
    /**
     * Formats arrival and break times as hours and minutes in the device's default time zone.
     */
    private final SimpleDateFormat saat = new SimpleDateFormat("HH:mm", Locale.US);
    /** Çözülmüş sahne çizimleri (R.drawable kimliğiyle) ve çizildikleri kutu. */
    private final Map<Integer, Bitmap> resimler = new HashMap<>();
    /**
     * Destination rectangle reused by resim, so drawing a bitmap allocates nothing.
     */
    private final RectF kutu = new RectF();

    /** Çevre özeti yeni fixte, haritada ya da rotada yeniden hesaplanır. */
    private Harita.Cevre cevre;
    /**
     * Set at the start of ciz; resim and yaz read it, so they work only after ciz has run.
     */
    private AnaEkran ekran;
    /**
     * Compared with != (object identity), so a new Location object triggers a rebuild even when
     * its coordinates are unchanged.
     */
    private Object cevreFix, cevreHarita, cevreRota;

    @Override public String ad() { return "Harita"; }

    @Override public void ciz(AnaEkran e, Canvas c, long simdiEl) {
        // Harita yeniden yüklenince HaritaIndir.harita değişir, bu yüzden her karede taze okunur.
        ekran = e;
        Harita h = HaritaIndir.harita;
        // May be null before the first fix; each use below checks for it.
        Location l = Nabiz.sonKonum;
        Rota rota = Rota.aktif;
        Harita.Ileri il = null;
        // Road view is computed only with both a fix and a non-empty map. Time goes in as
        // milliseconds, e.g. 5 000 000 000 ns becomes 5000 ms.
        if (l != null && !h.bos())
            il = h.konum(l.getLatitude(), l.getLongitude(), l.getBearing(), l.getSpeed(),
                    l.getElapsedRealtimeNanos() / 1000000L);

        e.kart(c, YOL);
        // Save, clip and restore keep strokes from bleeding outside the road card, since scenery
        // bands are up to 140 m wide.
        c.save();
        c.clipRect(YOL);
        // When there is no view, the message priority is: no map, then no location, then the map's
        // own status (konum returned null).
        if (il != null) yolCiz(c, il);
        else yaz(c, h.bos() ? "harita yok" : l == null ? "konum yok" : h.durum, AX, 360, 44,
                Stil.SOLUK, true, Paint.Align.CENTER);
        c.restore();

        e.kart(c, KART);
        kartCiz(c, rota);

        e.kart(c, CEVRE);
        if (l != null && !h.bos()) {
            if (cevre == null || cevreFix != l || cevreHarita != h || cevreRota != rota) {
                // The route is handed to the summary only when the vehicle's position along it is
                // known; otherwise null with position -1.
                Rota r = rota != null && rota.konumM >= 0 ? rota : null;
                cevre = h.cevre(l.getLatitude(), l.getLongitude(), CEVRE_M, 5, r,
                        r != null ? r.konumM : -1f, 30000f);
                // Identities are stored only after a rebuild, so the next frame with the same
                // three objects reuses the result.
                cevreFix = l; cevreHarita = h; cevreRota = rota;
            }
            cevreCiz(c, cevre, l.getBearing());
        }

        e.kart(c, YERLER);
        // Must come after the summary update above, because it lists places from the cached cevre.
        yerlerCiz(c, rota);
        // Haritanın kendi durumu: kurulum/indirme ve yüklü harita.
        yaz(c, h.bos() ? "harita yok" : h.durum, 1515, 650, 22, Stil.SOLUK, false, Paint.Align.LEFT);
        yaz(c, HaritaIndir.durum, 1515, 682, 22, Stil.SOLUK, false, Paint.Align.LEFT);
    }

    /**
     * The page reacts to no touches.
     */
    @Override public boolean dokun(AnaEkran e, float x, float y, int olay) { return false; }

    /**
     * Dropping the cache and the identities forces a full rebuild the next time the page is drawn.
     */
    @Override public void kapandi(AnaEkran e) { cevre = null; cevreFix = cevreHarita = cevreRota = null; }

    /**
     * Vehicle-frame metres to canvas; 10 m to the right gives 560 + 14.5 = 574.5.
     */
    private static float X(float x) { return AX + x * OLC; }
    /**
     * Canvas y grows downward, so forward is subtracted; 100 m ahead gives 660 − 145 = 515.
     */
    private static float Y(float y) { return AY - y * OLC; }

    /** Önümüzdeki yol, araç çerçevesinde (x sağ, y ileri). */
    private void yolCiz(Canvas c, Harita.Ileri il) {
        // Stroke width in pixels from the lane count, with at least one lane: 2 lanes give 24, 0
        // lanes give 19.
        float w = 14f + 5f * Math.max(1, il.serit);
        // Length of the road ahead in metres; the max guards against n being 0.
        float son = il.s[Math.max(0, il.n - 1)];
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Tünelde yanlarda bir şey görünmez; değilse örtü, deniz, ağaç ve binalar yolun altında.
        boolean tunelde = il.tunelde(0f);
        // Half the road width in metres, e.g. 24 px gives about 8.3 m, so bands start at the road
        // edge.
        if (!tunelde) sahne(c, il, w / 2f / OLC, son);
        // Yan yollar: kavşaktan açısıyla 45 m; girilmesi yasak olanın üstünde kırmızı çubuk.
        for (float[] y : il.yanYol) {
            il.nokta(y[0], n4);
            // Rotating the road direction by the side road's angle in degrees; 90 gives (n4[3],
            // -n4[2]), the rightward normal, so positive angles turn right.
            double a = Math.toRadians(y[1]);
            float dx = (float) (n4[2] * Math.cos(a) + n4[3] * Math.sin(a));
            float dy = (float) (-n4[2] * Math.sin(a) + n4[3] * Math.cos(a));
            p.setStrokeWidth(12f);
            // Class clamped to 9 so the colour index stays within SINIF_RENK.
            p.setColor(SINIF_RENK[Math.min(9, (int) y[2])]);
            c.drawLine(X(n4[0]), Y(n4[1]), X(n4[0] + dx * 45), Y(n4[1] + dy * 45), p);
            // A value of 1 marks no entry: a 16 m bar is drawn 30 m along the side road,
            // perpendicular to (dx, dy).
            if (y[3] == 1f) {
                float mx = n4[0] + dx * 30, my = n4[1] + dy * 30;
                p.setStrokeWidth(8f);
                p.setColor(KIRMIZI);
                c.drawLine(X(mx + dy * 8), Y(my - dx * 8), X(mx - dy * 8), Y(my + dx * 8), p);
            }
        }
        // Yolun kendisi, sınıfının renginde.
        yol.reset();
        // The first point starts the polyline; each later point extends it.
        for (int i = 0; i < il.n; i++) {
            if (i == 0) yol.moveTo(X(il.x[i]), Y(il.y[i]));
            else yol.lineTo(X(il.x[i]), Y(il.y[i]));
        }
        p.setStrokeWidth(w);
        p.setColor(SINIF_RENK[Math.min(9, il.sinif)]);
        c.drawPath(yol, p);
        // Tüneller yolun üstünde koyu bir örtü, köprüler iki yanında çizgi.
        for (float[] a : il.araliklar(Harita.B_TUNEL)) {
            // Translucent black (alpha 0xB0), 16 px wider than the road, so the road shows through
            // darkened.
            p.setStrokeWidth(w + 16f);
            p.setColor(0xB0000000);
            // End clamped to the road's length so sampling stays on it; aralik clamps the start to
            // 0.
            aralik(c, il, a[0], Math.min(a[1], son), 0f);
            // Label sits where the tunnel starts, or at the vehicle if the tunnel began behind it.
            il.nokta(Math.max(0f, a[0]), n4);
            yaz(c, "tünel", X(n4[0]) - w, Y(n4[1]), 24, Stil.METIN, false, Paint.Align.RIGHT);
        }
        for (float[] a : il.araliklar(Harita.B_KOPRU)) {
            p.setStrokeWidth(4f);
            p.setColor(Stil.METIN);
            // Rails lie 6 px outside each road edge, converted to metres; with w = 24 that is 18
            // px, about 12.4 m either side.
            aralik(c, il, a[0], Math.min(a[1], son), (w / 2f + 6f) / OLC);
            aralik(c, il, a[0], Math.min(a[1], son), -(w / 2f + 6f) / OLC);
            il.nokta(Math.max(0f, a[0]), n4);
            yaz(c, "köprü", X(n4[0]) - w, Y(n4[1]), 24, Stil.METIN, false, Paint.Align.RIGHT);
        }
        // Olaylar: [s, tür, yan, ad dizini] ya da rota dönüşü [s, T_DONUS, ±1, döner kavşak uzunluğu].
        for (float[] o : il.olay) {
            il.nokta(Math.max(0f, o[0]), n4);
            int tur = (int) o[1];
            // A route turn is recognised by having exactly four values; the sign of o[2] picks the
            // arrow side and o[3] > 0 labels it a roundabout.
            if (tur == Harita.T_DONUS && o.length == 4) {
                ok(c, X(n4[0]), Y(n4[1]), o[2] > 0 ? 1 : -1, 0.5f, Stil.METIN);
                yaz(c, o[3] > 0 ? "döner kavşak" : "dönüş", X(n4[0]) + 40, Y(n4[1]) - 20, 24,
                        Stil.METIN, false, Paint.Align.LEFT);
                continue;
            }
            String yazi;
            int renk;
            // Lights, crossings and turns have fixed labels; other events show a name only when
            // their name index is within il.ad, otherwise they are skipped.
            if (tur == Harita.T_LAMBA) { yazi = "ışık"; renk = KIRMIZI; }
            else if (tur == Harita.T_GECIT) { yazi = "yaya geçidi"; renk = Stil.METIN; }
            else if (tur == Harita.T_DONUS) { yazi = "dönüş"; renk = Stil.AMBER; }
            else if (o.length > 3 && (int) o[3] < il.ad.size()) { yazi = il.ad.get((int) o[3]); renk = Stil.LIMON; }
            else continue;
            // Markers sit 14 px beyond the road edge, on the right when o[2] ≥ 0; with w = 24 that
            // is 26 px, about 17.9 m.
            float yan = (o[2] >= 0 ? 1f : -1f) * (w / 2f + 14f) / OLC;
            // Offsets the point sideways along the rightward normal of the road direction.
            float px = X(n4[0] + n4[3] * yan), py = Y(n4[1] - n4[2] * yan);
            p.setStyle(Paint.Style.FILL);
            p.setColor(renk);
            // Lamp icon is 16 × 36 px with its foot 8 px below the point; other events get a
            // filled dot.
            if (tur == Harita.T_LAMBA) resim(c, R.drawable.s_lamba, px - 8, py - 28, px + 8, py + 8);
            else c.drawCircle(px, py, 8f, p);
            // Back to stroke so the next event and later road drawing start from the expected
            // style.
            p.setStyle(Paint.Style.STROKE);
            yaz(c, yazi, px + (yan >= 0 ? 14 : -14), py + 9, 26, renk, false,
                    yan >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
        }
        // Araç ve yolun adı/sınıfı.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Stil.AMBER);
        arac(c, AX, AY, 22, 14);
        // Optional parts are appended only when known: lanes when above 0, one-way when the B_TEK
        // bit is set.
        String ust = Harita.SINIF_AD[Math.min(9, il.sinif)]
                + (il.serit > 0 ? " · " + il.serit + " şerit" : "")
                + ((il.bayrak & Harita.B_TEK) != 0 ? " · tek yön" : "")
                + (il.rotada ? " · rotada" : "") + (tunelde ? " · tünelde" : "");
        yaz(c, ust, 40, 62, 34, Stil.METIN, true, Paint.Align.LEFT);
        // Rakımlı haritada önümüzdeki 200 m'nin eğimi.
        float b = Math.min(200f, son);
        // Grade is shown only on maps with elevation and at least 1 m of road ahead, measured over
        // min(200 m, length).
        if (il.zVar && b >= 1f) {
            // Rise over distance as a whole percent: 4 m of climb over 200 m gives 2.
            int e = Math.round((il.yuk(b) - il.yuk(0f)) / b * 100f);
            yaz(c, (e > 0 ? "↗ %" : e < 0 ? "↘ %" : "→ %") + Math.abs(e), 1080, 62, 34, Stil.METIN, true,
                    Paint.Align.RIGHT);
        }
    }

    /**
     * Yolun iki yanı (yari: yolun yarı genişliği, m): 20 m dilimlerde örtü bandı ve ağaçlı örtüde ağaç,
     * kıyının yanında deniz bandı, binalar (uzaktan yakına) yarıçap ve katıyla; gece ışıklı çizimleri.
     */
    private void sahne(Canvas c, Harita.Ileri il, float yari, float son) {
        // Butt caps let consecutive 20 m slices meet end to end without round caps overlapping;
        // restored below.
        p.setStrokeCap(Paint.Cap.BUTT);
        // At most 21 slices (420 m), matching the per-slice arrays ortSol, ortSag and deniz,
        // stopping at the road's end; the last slice is shortened to son.
        for (int i = 0; i < 21 && i * 20 < son; i++) {
            float a = i * 20, b = Math.min(a + 20, son);
            for (int yan = -1; yan <= 1; yan += 2) {
                int o = yan < 0 ? il.ortSol[i] : il.ortSag[i];
                // 0 means no cover; values outside the colour table are also skipped.
                if (o > 0 && o < ORTU_RENK.length) {
                    p.setStrokeWidth(ORTU_M * OLC);
                    p.setColor(ORTU_RENK[o]);
                    // A 40 m band centred 20 m outside the edge; with a half-width of 8.3 m it is
                    // centred at 28.3 m.
                    aralik(c, il, a, b, yan * (yari + ORTU_M / 2));
                }
                // deniz[i] holds the sea side (−1 or 1); the 100 m sea band is centred 50 m beyond
                // the cover band.
                if (il.deniz[i] == yan) {
                    p.setStrokeWidth(DENIZ_M * OLC);
                    p.setColor(DENIZ);
                    aralik(c, il, a, b, yan * (yari + ORTU_M + DENIZ_M / 2));
                }
            }
        }
        p.setStrokeCap(Paint.Cap.ROUND);
        // Ağaçlar: ağaçlı örtünün her diliminde yolun 12 m ötesinde bir tane (10 m).
        for (int i = 0; i < 21 && i * 20 + 10 < son; i++)
            for (int yan = -1; yan <= 1; yan += 2) {
                int o = yan < 0 ? il.ortSol[i] : il.ortSag[i];
                // Only covers with tree drawings get trees.
                if (o <= 0 || o >= AGAC.length || AGAC[o].length == 0) continue;
                il.nokta(i * 20 + 10, n4);
                float m = yan * (yari + 12);
                float x = X(n4[0] + n4[3] * m), y = Y(n4[1] - n4[2] * m);
                // The drawing alternates by slice index and side; the box is 10 m wide and 14 m
                // tall, with its base 2 m below the point.
                resim(c, AGAC[o][(i + (yan > 0 ? 1 : 0)) % AGAC[o].length], x - 5 * OLC, y - 12 * OLC,
                        x + 5 * OLC, y + 2 * OLC);
            }
        // Binalar: taban r yarıçaplı kare, üstüne kat başı 3 m; 3 kat ve üstü blok, altı ev.
        int st = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean gece = st < 7 || st >= 19;
        for (float[] bn : il.bina) {
            il.nokta(bn[0], n4);
            // Building values as used: [distance ahead, side offset m, radius m, floors, id].
            float x = X(n4[0] + n4[3] * bn[1]), y = Y(n4[1] - n4[2] * bn[1]), r = bn[2] * OLC;
            int[] tur = bn[3] >= 3 ? (gece ? APT_ISIK : APT) : (gece ? EV_ISIK : EV);
            // floorMod keeps negative ids in range, e.g. −1 picks index 10; the box is raised by 3
            // m per floor above a 2r-wide base.
            resim(c, tur[Math.floorMod((int) bn[4], tur.length)], x - r, y - r - bn[3] * 3 * OLC, x + r, y + r);
        }
    }

    /** R.drawable çizimini tasarım kutusuna çizer; ilk kullanımda çözülür. */
    private void resim(Canvas c, int id, float l, float t, float r, float b) {
        Bitmap bm = resimler.get(id);
        // Decoded once per resource id and kept for the page's lifetime; needs ekran from ciz.
        if (bm == null) { bm = BitmapFactory.decodeResource(ekran.getResources(), id); resimler.put(id, bm); }
        kutu.set(l, t, r, b);
        // A null source rectangle scales the whole bitmap into the box.
        c.drawBitmap(bm, null, kutu, null);
    }

    /** Yolun [a, b] aralığını yana kaydırarak (metre, sağ artı) çizer; kalem p. */
    private void aralik(Canvas c, Harita.Ileri il, float a, float b, float yan) {
        yol.reset();
        // Samples every 4 m, and the last sample is clamped to exactly b; a = −5, b = 10 samples
        // 0, 4, 8 and then 10.
        for (float s = Math.max(0f, a); ; s += 4f) {
            float v = Math.min(s, b);
            il.nokta(v, n4);
            float x = X(n4[0] + n4[3] * yan), y = Y(n4[1] - n4[2] * yan);
            // Only the first sample starts the path.
            if (s == Math.max(0f, a)) yol.moveTo(x, y); else yol.lineTo(x, y);
            if (v >= b) break;
        }
        c.drawPath(yol, p);
    }

    /** Sıradaki manevra kartı ve rota değerleri; başlık Rota.hedef. */
    private void kartCiz(Canvas c, Rota r) {
        if (r == null) {
            yaz(c, "Rota yok", 1140, 130, 36, Stil.SOLUK, true, Paint.Align.LEFT);
            yaz(c, Rota.durum, 1140, 170, 24, Stil.SOLUK, false, Paint.Align.LEFT);
            return;
        }
        yaz(c, r.hedef, 1140, 122, 36, Stil.METIN, true, Paint.Align.LEFT);
        // Used as [manoeuvre index, distance]; null leaves out the arrow and its texts.
        float[] k = r.kart(0f);
        if (k != null) {
            int i = (int) k[0];
            ok(c, OK_X, OK_Y, r.ok(i), 1f, Stil.AMBER);
            yaz(c, r.metin(i), 1310, 185, 40, Stil.METIN, true, Paint.Align.LEFT);
            yaz(c, mesafe(k[1]), 1310, 230, 34, Stil.AMBER, true, Paint.Align.LEFT);
        }
        // Negative values mean unknown: the stop part is left out and the remaining distance shows
        // as a dash.
        float durak = r.durakM(0f), kalan = r.kalanM(0f);
        yaz(c, (durak >= 0 ? "Durak " + mesafe(durak) + " · " : "") + "Kalan "
                + (kalan >= 0 ? mesafe(kalan) : "—") + " / " + mesafe(r.toplamM()),
                1310, 270, 26, Stil.METIN, false, Paint.Align.LEFT);
        Integer vs = Rota.varisSoc, ms = Rota.molaSoc;
        String v = "Varış" + (vs != null ? " %" + vs : "") + (Rota.varisMs > 0 ? " · " + saat.format(new Date(Rota.varisMs)) : "");
        // The break part appears only when a percentage or a time for it is known.
        if (ms != null || Rota.molaMs > 0)
            v += "   Mola " + Rota.molaTur + (ms != null ? " %" + ms : "")
                    + (Rota.molaMs > 0 ? " · " + saat.format(new Date(Rota.molaMs)) : "");
        yaz(c, v, 1310, 305, 26, Stil.METIN, false, Paint.Align.LEFT);
        yaz(c, Rota.durum, 1310, 340, 22, Stil.SOLUK, false, Paint.Align.LEFT);
    }

    /** Rotada ileride geçilecek yerleşimler (Harita.cevre'den). */
    private void yerlerCiz(Canvas c, Rota r) {
        yaz(c, "İleride", 1515, 420, 28, Stil.SOLUK, true, Paint.Align.LEFT);
        Harita.Cevre cv = cevre;
        // Places need a route with a known position and an existing summary.
        if (r == null || cv == null || r.konumM < 0) return;
        // At most five places; yer[0] minus the route position gives the distance still to go.
        for (int i = 0; i < cv.yerAd.size() && i < 5; i++) {
            yaz(c, cv.yerAd.get(i), 1515, 460 + i * 34, 28, Stil.LIMON, false, Paint.Align.LEFT);
            yaz(c, mesafe(cv.yer.get(i)[0] - r.konumM), 1885, 460 + i * 34, 26, Stil.METIN, false,
                    Paint.Align.RIGHT);
        }
    }

    /** Çevredeki yollar kuzey yukarı; araç ortada, başı yönünde. */
    private void cevreCiz(Canvas c, Harita.Cevre cv, float baslik) {
        // Pixels per metre: 155 / 600, about 0.26, so 600 m reaches the circle's radius.
        float k = CR / CEVRE_M;
        c.save();
        c.clipRect(CEVRE);
        p.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < cv.yol.size(); i++) {
            float[] nk = cv.yol.get(i);
            int sn = cv.sinif.get(i);
            yol.reset();
            for (int j = 0; j < nk.length; j += 2) {
                if (j == 0) yol.moveTo(CX + nk[j] * k, CY - nk[j + 1] * k);
                else yol.lineTo(CX + nk[j] * k, CY - nk[j + 1] * k);
            }
            // Classes 0–2 drawn thickest, coast lines medium, all others thin.
            p.setStrokeWidth(sn <= 2 ? 5f : sn == Harita.KIYI ? 3f : 2f);
            p.setColor(SINIF_RENK[Math.min(9, sn)]);
            c.drawPath(yol, p);
        }
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < cv.yer.size(); i++) {
            float[] y = cv.yer.get(i);
            p.setColor(Stil.LIMON);
            c.drawCircle(CX + y[1] * k, CY - y[2] * k, 6f, p);
            yaz(c, cv.yerAd.get(i), CX + y[1] * k + 10, CY - y[2] * k + 8, 22, Stil.LIMON, false, Paint.Align.LEFT);
        }
        // Rotated by the bearing in degrees only for the vehicle; roads and places stay north-up.
        // restore undoes both the rotation and the clip.
        c.rotate(baslik, CX, CY);
        p.setColor(Stil.AMBER);
        arac(c, CX, CY, 14, 9);
        c.restore();
    }

    /** Manevra oku: -1 sol, 0 düz, 1 sağ, 2 U dönüşü, 3 durak/varış; b büyüklük. */
    private void ok(Canvas c, float cx, float cy, int yon, float b, int renk) {
        p.setColor(renk);
        // Stop or arrival is drawn as a dot inside a ring instead of an arrow.
        if (yon == 3) {
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, 24 * b, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8 * b);
            c.drawCircle(cx, cy, 44 * b, p);
            return;
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(16 * b);
        // Butt cap so the shaft ends flush beneath the head; round caps return before the head is
        // filled.
        p.setStrokeCap(Paint.Cap.BUTT);
        yol.reset();
        float ux, uy, hx, hy;   // ucun yeri ve yönü
        if (yon == 2) {
            yol.moveTo(cx + 25 * b, cy + 60 * b);
            yol.lineTo(cx + 25 * b, cy - 20 * b);
            yol.cubicTo(cx + 25 * b, cy - 70 * b, cx - 25 * b, cy - 70 * b, cx - 25 * b, cy - 20 * b);
            yol.lineTo(cx - 25 * b, cy + 10 * b);
            // (hx, hy) is the unit direction at the tip, here pointing down after the U bend.
            ux = cx - 25 * b; uy = cy + 10 * b; hx = 0; hy = 1;
        } else if (yon == 0) {
            yol.moveTo(cx, cy + 60 * b);
            yol.lineTo(cx, cy - 30 * b);
            ux = cx; uy = cy - 30 * b; hx = 0; hy = -1;
        } else {
            yol.moveTo(cx, cy + 60 * b);
            yol.lineTo(cx, cy);
            yol.lineTo(cx + yon * 35 * b, cy);
            ux = cx + yon * 35 * b; uy = cy; hx = yon; hy = 0;
        }
        c.drawPath(yol, p);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.FILL);
        yol.reset();
        // Head triangle: apex 32·b ahead of the tip, base corners 26·b to either side; yon = 1, b
        // = 1 gives (ux+32, uy), (ux, uy+26) and (ux, uy−26).
        yol.moveTo(ux + hx * 32 * b, uy + hy * 32 * b);
        yol.lineTo(ux - hy * 26 * b, uy + hx * 26 * b);
        yol.lineTo(ux + hy * 26 * b, uy - hx * 26 * b);
        yol.close();
        c.drawPath(yol, p);
    }

    /** AnaEkran'ın yazısıyla; kalin true ise kalın yüz. */
    private void yaz(Canvas c, String s, float x, float y, float boy, int renk, boolean kalin, Paint.Align hiza) {
        // Null strings are skipped, so optional status fields can be passed in directly.
        if (s != null) ekran.yaz(c, s, x, y, boy, renk, kalin ? ekran.kalin : ekran.orta, hiza);
    }

    private static String mesafe(float m) {
        // Below 1 km, rounded to 10 m: 347 gives "350 m" and 995 gives "1000 m". From 1 km, one
        // decimal: 1840 gives "1.8 km".
        if (m < 1000f) return Math.round(m / 10f) * 10 + " m";
        return String.format(Locale.US, "%.1f km", m / 1000f);
    }

    /** Aracın oku: ucu y-uc'ta, tabanı y+yan'da, genişliği 2·yan (p'nin rengiyle). */
    private void arac(Canvas c, float x, float y, float uc, float yan) {
        // Tip above the point, base corners below; the caller sets the fill colour on p.
        yol.reset();
        yol.moveTo(x, y - uc);
        yol.lineTo(x + yan, y + yan);
        yol.lineTo(x - yan, y + yan);
        yol.close();
        c.drawPath(yol, p);
    }
}
