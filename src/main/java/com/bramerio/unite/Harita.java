/*
 * Holds loaded map files in memory, decodes their tiles lazily from raw bytes into parallel
 * arrays, and keeps recently used tiles in two small caches. `ekle` must load files first, since
 * every query searches them in load order. `cevre` collects road polylines around a point and,
 * when given a route, the named places ahead on it. `konum` matches a position and heading to a
 * nearby road among the 3×3 tiles around it, then walks forward up to about 420 m through
 * junctions, and `olaylar` places point features, buildings and coast beside that path. The walk
 * depends on shared state: `merkez` sets the origin used by `mx` and `my`, `topla` rebuilds the
 * tile set and junction table only when the tile changes, and the last match biases the next one.
 */
package com.bramerio.unite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * EVBH harita dosyalarını bellekte tutar, karoları bayt dizisinden ilk
 * erişimde çözer ve önbelleğe alır. Sorgular: konum çevresindeki yollar/yerler,
 * konumdan ileri yol geometrisi.
 *
 * Sınıf indeksleri:
 *   0 otoyol, 1 devlet yolu, 2 ana yol, 3 il yolu, 4 ara yol,
 *   5 yol, 6 sokak, 7 yaşam sokağı, 9 kıyı çizgisi (deniz)
 */
final class Harita {

    /**
     * Coast polylines use this class: `cevre` keeps them whatever `maxSinif` is, while road
     * matching and the junction table skip them and `olaylar` reads them as the shoreline.
     */
    static final int KIYI = 9;
    /**
     * Indexed by class; `konum` clamps the index to the last entry, so any class of 9 or above is
     * reported with the last name.
     */
    static final String[] SINIF_AD = {
            "otoyol", "devlet yolu", "ana yol", "il yolu", "ara yol",
            "yol", "sokak", "yaşam sokağı", "?", "kıyı" };

    /** Akışı sonuna kadar okur ve kapatır. */
    static byte[] oku(InputStream in) throws IOException {
        // Reads in 64 KiB chunks until `read` returns a count of zero or less; the 1 MiB output
        // buffer is only a starting size and grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        byte[] tampon = new byte[65536];
        int n;
        while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Yüklenmiş harita dosyası (tüm baytlar bellekte). */
    static final class Dosya {
        final String ad;
        final ByteBuffer buffer;
        /** Dosya sürümü (2–4): 3 ile ört baytları, nokta ekleri ve adlar; 4 ile rakım. */
        final int surum;
        final int la0, lo0;   // karo 0'ın µ° konumu
        final int kLa, kLo;   // karo boyutu (µ°)
        final int nx, ny;
        final int tarih;
        final int adet;
        final int dizin, govde;   // dizin girdileri ve gövde başlangıcı

        Dosya(String ad, byte[] bytes) {
            this.ad = ad;
            ByteBuffer b = ByteBuffer.wrap(bytes);
            this.buffer = b;
            if (bytes.length < 33
                    || bytes[0] != 'E' || bytes[1] != 'V'
                    || bytes[2] != 'B' || bytes[3] != 'H')
                throw new IllegalArgumentException(ad + ": EVBH değil");
            surum = bytes[4];
            if (surum < 2 || surum > 4)
                throw new IllegalArgumentException(ad + ": sürüm " + bytes[4]
                        + " (2–4 bekleniyor)");
            ((Buffer) b).position(5);
            // Header fields are read big-endian, ByteBuffer's default, from offset 5: four ints,
            // two shorts, then two ints, which ends at byte 33, the minimum length checked above.
            la0 = b.getInt();
            lo0 = b.getInt();
            kLa = b.getInt();
            kLo = b.getInt();
            // Grid width and height are signed 16-bit values.
            nx = b.getShort();
            ny = b.getShort();
            tarih = b.getInt();
            adet = b.getInt();
            dizin = b.position();
            // Each directory entry is 12 bytes (tile index, body offset, length), so tile bodies
            // start right after `adet` entries; for example, 100 tiles put the body at 33 + 1200 =
            // 1233.
            govde = dizin + adet * 12;
        }

        /**
         * Half-open box: the lower edges are inclusive and the upper edges exclusive, so with la0
         * = 40,000,000, kLa = 100,000 and ny = 10 the latitudes 40,000,000 through 40,999,999 µ°
         * are covered.
         */
        boolean kapsar(int enlem, int boylam) {
            return enlem >= la0 && boylam >= lo0
                    && enlem < la0 + ny * kLa && boylam < lo0 + nx * kLo;
        }
    }

    /** Çözümlenmiş karo: yollar, noktalar, binalar ve adlar. */
    static final class Karo {
        /**
         * One pool holds the points of every road in the tile; road yi owns indexes yBas[yi] up to
         * yBas[yi] + yAdet[yi] − 1.
         */
        int[] la, lo;             // gerçek µ° (tüm yolların noktaları)
        /**
         * yOrt has one slot per point, but only the slots at each segment's start point are
         * filled; the last point of each road keeps 0.
         */
        int[] ySinif, yBayrak, ySerit, yBas, yAdet, yOrt;
        int[] z;                 // ×10 rakım (sürüm ≥4), yoksa null
        /**
         * Point features: nEk indexes `ad` and stays 0 for files below version 3.
         */
        int[] nTur, nLa, nLo, nEk;
        int[] bLa, bLo, bR, bKat;
        /**
         * Starts empty so that files without names make every `nEk < ad.length` check fail.
         */
        String[] ad = new String[0];
    }

    /**
     * Load order decides priority: `dosya` returns the first file covering a point, and `konum`
     * only tries the next covering files after it.
     */
    private final List<Dosya> dosyalar = new ArrayList<>();
    /** Son okunan karolar — basit LRU (gezinmede aynı ~9 karo tekrar istenir). */
    private final Map<Long, Karo> onbellek = new LinkedHashMap<Long, Karo>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Karo> e) { return size() > 24; }
    };
    /**
     * Status text, rewritten by `ekle` and by each `konum` call.
     */
    String durum = "harita yok";

    // ——— çevre yükü ———

    /** Bir konumun çevresi. Nokta = [m_doğu, m_kuzey]. */
    static final class Cevre {
        /**
         * Each array interleaves x,y pairs in metres east and north of the centre.
         */
        final List<float[]> yol = new ArrayList<>();       // nokta dizisi
        /**
         * Parallel to `yol`: the class of the road at the same index.
         */
        final List<Integer> sinif = new ArrayList<>();
        final List<String> yerAd = new ArrayList<>();
        /**
         * Parallel to `yerAd`: each entry is {route metre, metres east, metres north, point type}.
         */
        final List<float[]> yer = new ArrayList<>();       // s, m_d, m_k, tür
        double la, lo;   // merkez (derece)
    }

    /**
     * A separate 30-entry LRU, so tiles loaded for `cevre` do not evict the tiles that `konum`
     * works with; a tile can therefore be decoded once in each map.
     */
    private final Map<Long, Karo> cevreOnbellek =
            new LinkedHashMap<Long, Karo>(32, .75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Karo> e) {
                    return size() > 30;
                }
            };

    /**
     * Merkezin {@code marginM} metre çevresindeki yollar (sınıf ≤ maxSinif,
     * kıyı her zaman) ve rota verilmişse rotanın ilerisindeki yerler.
     */
    Cevre cevre(double la, double lo, float marginM, int maxSinif,
                Rota rota, float konumM, float ileriM) {
        Cevre c = new Cevre();
        c.la = la;
        c.lo = lo;
        // Metres per µ° of longitude at this latitude; 0.11054 is the matching latitude factor
        // used below.
        double mLo = Math.cos(Math.toRadians(la)) * 0.11132;
        int laUm = (int) Math.round(la * 1e6);
        int loUm = (int) Math.round(lo * 1e6);
        // Converts the margin to µ° of latitude: 500 m / 0.11054 ≈ 4523 µ°.
        int marginLa = (int) (marginM / 0.11054);
        // At 60° latitude mLo ≈ 0.05566, so the same 500 m spans about 8983 µ° of longitude.
        int marginLo = (int) (marginM / mLo);
        Set<Long> gorulen = new HashSet<>();
        // Only the first file that covers the centre is used; the `break` at the end of the body
        // stops the loop after it.
        for (Dosya d : dosyalar) {
            if (!d.kapsar(laUm, loUm)) continue;
            // Tile ranges can reach past the grid; `karo` returns null for indexes outside it, so
            // those tiles are skipped.
            int ky0 = (laUm - marginLa - d.la0) / d.kLa;
            int ky1 = (laUm + marginLa - d.la0) / d.kLa;
            int kx0 = (loUm - marginLo - d.lo0) / d.kLo;
            int kx1 = (loUm + marginLo - d.lo0) / d.kLo;
            for (int ky = ky0; ky <= ky1; ky++)
                for (int kx = kx0; kx <= kx1; kx++) {
                    Karo k = karo(d, ky, kx, cevreOnbellek);
                    if (k == null) continue;
                    for (int yi = 0; yi < k.ySinif.length; yi++) {
                        int sn = k.ySinif[yi];
                        if (sn > maxSinif && sn != KIYI) continue;
                        int n = k.yAdet[yi];
                        // Every point of the road is converted, but the road is kept only if at
                        // least one vertex falls inside the square of half-width marginM; a
                        // segment that crosses the square with both ends outside is not detected.
                        float[] nk = new float[n * 2];
                        boolean iceride = false;
                        for (int i = 0; i < n; i++) {
                            float dx = (float) ((k.lo[k.yBas[yi] + i] - loUm) * mLo);
                            float dy = (float) ((k.la[k.yBas[yi] + i] - laUm) * 0.11054);
                            nk[i * 2] = dx;
                            nk[i * 2 + 1] = dy;
                            if (Math.abs(dx) < marginM && Math.abs(dy) < marginM) {
                                iceride = true;
                            }
                        }
                        if (iceride) {
                            // iki komşu karoya çapraşan yol bir kez çizilsin
                            long anahtar = ((long) k.la[k.yBas[yi]] << 32)
                                    ^ (k.lo[k.yBas[yi]] & 0xFFFFFFFFL) ^ ((long) n << 20);
                            if (gorulen.add(anahtar)) {
                                c.yol.add(nk);
                                c.sinif.add(sn);
                            }
                        }
                    }
                }
            break;
        }
        // rota verilmişse ilerideki yerleşimler
        if (rota != null && konumM >= 0) {
            // A negative konumM, or no route, leaves the place list empty.
            yerlesimler(c, rota, konumM, ileriM, 0.11054, mLo, laUm, loUm);
        }
        return c;
    }

    /**
     * Rotada konumM'den ileriM metre ileriye kadar, rotaya 40 m'den yakın
     * yerleşim noktaları; her ad için tek konum, rota sırasıyla.
     */
    private void yerlesimler(Cevre c, Rota r, float konumM, float ileriM,
                             double mLa, double mLo, int laUm, int loUm) {
        // Finds the segment that contains konumM: with cum = [0, 300, 800] and konumM = 500,
        // endeks becomes 1.
        int endeks = 0, toplam = r.cum.length;
        while (endeks < toplam - 1 && r.cum[endeks + 1] < konumM) endeks++;
        Set<Long> tarananKarolar = new LinkedHashSet<>();
        List<Dosya> sorguDosyalari = new ArrayList<>();
        int son = toplam - 1;
        int ri = endeks;
        for (; ri < toplam && r.cum[ri] - konumM <= ileriM; ri++) {
            // The first vertex is sampled alone; each later segment is split into samples about
            // every 1000 m, so a 2500 m segment gives bol = 2 and samples at its midpoint and its
            // end.
            int bol = ri == endeks ? 1 : Math.max(1, (int) ((r.cum[ri] - r.cum[ri - 1]) / 1000f));
            for (int a = 1; a <= bol; a++) {
                int pLa = ri == endeks ? r.la[ri] : r.la[ri - 1] + (r.la[ri] - r.la[ri - 1]) * a / bol;
                int pLo = ri == endeks ? r.lo[ri] : r.lo[ri - 1] + (r.lo[ri] - r.lo[ri - 1]) * a / bol;
                Dosya dd = dosya(pLa, pLo);
                if (dd == null) continue;
                // Files get small ordinals so the key can hold file (bits 48 and up), tile row
                // (bits 24–47) and tile column (bits 0–23).
                int di = sorguDosyalari.indexOf(dd);
                if (di < 0) { sorguDosyalari.add(dd); di = sorguDosyalari.size() - 1; }
                long anahtar = ((long) di << 48) | ((long) ((pLa - dd.la0) / dd.kLa) << 24)
                        | ((pLo - dd.lo0) / dd.kLo);
                // The linked set removes duplicate tiles and keeps them in route order.
                tarananKarolar.add(anahtar);
            }
        }
        // When the loop stopped at the horizon, the segment crossing it is still projected,
        // because the loop below runs up to son − 1.
        if (ri < toplam) son = ri;   // ileriM sınırında durulduysa

        Map<String, List<float[]>> adaylar = new HashMap<>();
        for (long key : tarananKarolar) {
            // Splits the key back into file ordinal, tile row and tile column.
            Karo k = karo(sorguDosyalari.get((int) (key >>> 48)),
                    (int) ((key >>> 24) & 0xFFFFFF), (int) (key & 0xFFFFFF), cevreOnbellek);
            if (k == null) continue;
            for (int yi = 0; yi < k.nTur.length; yi++) {
                if (k.nTur[yi] != T_YER_IC && k.nTur[yi] != T_YER_DIS) continue;
                // Name indexes past the table are skipped, which drops every place in files
                // without names.
                if (k.nEk[yi] >= k.ad.length) continue;
                String ad = k.ad[k.nEk[yi]];
                if (ad.isEmpty()) continue;
                // yere en yakın rota alt-noktası (mesafe + konum için)
                double bestD = 1600.0;
                // bestD starts at 1600 = 40² m², so only route segments within 40 m can set bestM;
                // squared distances are compared to avoid square roots.
                float bestM = -1;
                double cosla = Math.cos(Math.toRadians(k.nLa[yi] / 1e6));
                for (int i = endeks; i < son; i++) {
                    double ux = (r.lo[i] - k.nLo[yi]) * 0.11132 * cosla;
                    double uy = (r.la[i] - k.nLa[yi]) * 0.11054;
                    double sx = (r.lo[i + 1] - r.lo[i]) * 0.11132 * cosla;
                    double sy = (r.la[i + 1] - r.la[i]) * 0.11054;
                    double sl = sx * sx + sy * sy;
                    // Projects the place onto the segment in local metres, with t clamped to
                    // [0,1]; segments shorter than about 1 mm use their start point.
                    double t = sl < 1e-6 ? 0 : Math.max(0, Math.min(1, -(ux * sx + uy * sy) / sl));
                    double dx2 = ux + sx * t, dy2 = uy + sy * t;
                    if (dx2 * dx2 + dy2 * dy2 < bestD) {
                        bestD = dx2 * dx2 + dy2 * dy2;
                        bestM = (float) (r.cum[i]
                                + (r.cum[i + 1] - r.cum[i]) * t);
                    }
                }
                // This drops places behind the current position. It also drops places with no
                // segment inside 40 m, because bestM stays -1 and konumM is never negative here.
                if (bestM < konumM) continue;
                // Candidates are grouped by name, because one place can have several points across
                // tiles.
                List<float[]> yl = adaylar.get(ad);
                if (yl == null) { yl = new ArrayList<>(); adaylar.put(ad, yl); }
                yl.add(new float[]{bestM, (float) ((k.nLo[yi] - loUm) * mLo),
                        (float) ((k.nLa[yi] - laUm) * mLa), k.nTur[yi]});
            }
        }
        // aynı addaki adaylardan, bir dış noktayı hemen izleyen ilk iç nokta seçilir
        Map<String, float[]> secimler = new HashMap<>();
        // After sorting by route metre, each name keeps the first inner point that directly
        // follows an outer point: [outer@1200, inner@1250, inner@1900] picks 1250, while
        // [inner@500, outer@800] drops the name.
        for (Map.Entry<String, List<float[]>> e : adaylar.entrySet()) {
            List<float[]> yl = e.getValue();
            Collections.sort(yl, (a, b) -> Float.compare(a[0], b[0]));
            for (int i = 1; i < yl.size(); i++) {
                if (yl.get(i)[3] == T_YER_IC
                        && yl.get(i - 1)[3] == T_YER_DIS) {
                    secimler.put(e.getKey(), yl.get(i));
                    break;
                }
            }
        }
        // Final order is by route metre, so the lists come out nearest first.
        List<Map.Entry<String, float[]>> sirali = new ArrayList<>(secimler.entrySet());
        Collections.sort(sirali, (a, b) -> Float.compare(a.getValue()[0], b.getValue()[0]));
        for (Map.Entry<String, float[]> e : sirali) {
            c.yerAd.add(e.getKey());
            c.yer.add(e.getValue());
        }
    }

    /** µ° → yerel metre eşlemesinin merkezi ve ölçekleri. */
    private double lonScale, latScale;
    /**
     * Origin in degrees; `mx` and `my` scale it by 1e6 to match µ° inputs.
     */
    private double originLa, originLo;

    /**
     * Must run before `mx`, `my`, `yon` or `olaylar` are used for a query; private `konum` calls
     * it first with the position.
     */
    private void merkez(double enlem, double boylam) {
        originLa = enlem;
        originLo = boylam;
        latScale = 0.11054;
        lonScale = Math.cos(Math.toRadians(enlem)) * 0.11132;
    }

    /**
     * Metres east of the origin; `my` gives metres north with the fixed latitude factor.
     */
    private float mx(int boylamUm) { return (float) ((boylamUm - originLo * 1e6) * lonScale); }
    private float my(int enlemUm) { return (float) ((enlemUm - originLa * 1e6) * latScale); }
    // ——— dosya seçimi ———

    private Dosya dosya(int enlem, int boylam) {
        // Returns the first file in load order whose box contains the point, or null.
        for (Dosya d : dosyalar) if (d.kapsar(enlem, boylam)) return d;
        return null;
    }

    /** Karo gövdesini çöz (ilk erişimde). Yoksa null. */
    private Karo karo(Dosya d, int ky, int kx) { return karo(d, ky, kx, onbellek); }

    /**
     * Dizinde ikili arama ile karoyu bulup çözer ve verilen önbelleğe koyar.
     * Karo aralığı dışında null.
     */
    private static Karo karo(Dosya d, int ky, int kx, Map<Long, Karo> cache) {
        // Out-of-grid requests return null without touching the cache.
        if (ky < 0 || kx < 0 || ky >= d.ny || kx >= d.nx) return null;
        // The key puts the file's identity hash in the high half and ky·65536 + kx in the low
        // half, so equal tiles of different files are kept apart by the hash.
        long key = ((long) System.identityHashCode(d) << 32) | (ky * 65536L + kx);
        Karo cached = cache.get(key);
        if (cached != null) return cached;

        ByteBuffer b = d.buffer;
        // Row-major tile index: with nx = 40, ky = 3 and kx = 5 the target is 125.
        int hedef = ky * d.nx + kx;
        int ofs = 0, len = 0;
        // Binary search over directory entries in ascending tile-index order; if no entry matches,
        // len stays 0 and the tile decodes as empty.
        int lo = 0, hi = d.adet - 1;   // sıralı dizinde ikili arama
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            int konum = d.dizin + m * 12, k = b.getInt(konum);
            if (k == hedef) {
                ofs = b.getInt(konum + 4);
                len = b.getInt(konum + 8);
                break;
            }
            if (k < hedef) lo = m + 1; else hi = m - 1;
        }

        Karo k = new Karo();
        // Centre of the tile in µ°; every coordinate in the body is a signed 16-bit offset from
        // it, so points reach at most ±32767 µ° from the centre.
        int bLat0 = d.la0 + ky * d.kLa + d.kLa / 2;
        int bLon0 = d.lo0 + kx * d.kLo + d.kLo / 2;
        int r = d.govde + ofs;   // mutlak okuma konumu (dosyanın kendi baytları)
        // Absent tiles are cached as empty too, so they are not searched again; z stays null for
        // them.
        if (len == 0) {
            k.ySinif = k.yBayrak = k.ySerit = k.yBas = k.yAdet = new int[0];
            k.la = k.lo = k.yOrt = k.nEk = k.nLo = k.nLa = k.nTur = k.bKat = k.bR = k.bLo = k.bLa = new int[0];
            cache.put(key, k);
            return k;
        }

        int yolAdet = b.getShort(r); r += 2;
        k.ySinif = new int[yolAdet]; k.yBayrak = new int[yolAdet];
        k.ySerit = new int[yolAdet]; k.yBas = new int[yolAdet]; k.yAdet = new int[yolAdet];
        // toplam nokta sayısı için önce yol başlıkları taranır
        boolean surum3 = d.surum >= 3;     // sürüm 3: ört baytları, nokta ekleri, adlar
        boolean zVar = d.surum >= 4;       // sürüm 4: nokta başı rakım (dm)
        // The first pass only adds up point counts. Each road record is 3 bytes of class, flags
        // and lanes, a point count at +3, n 4-byte points, n−1 cover bytes from version 3 and n
        // 2-byte elevations from version 4; with n = 10 in version 4 that is 5 + 40 + 9 + 20 = 74
        // bytes.
        int okuma = r;
        int toplamNok = 0;
        for (int yi = 0; yi < yolAdet; yi++) {
            int n = b.getShort(okuma + 3);
            toplamNok += n;
            okuma += 5 + n * 4 + (surum3 ? n - 1 : 0) + (zVar ? n * 2 : 0);
        }
        k.la = new int[toplamNok]; k.lo = new int[toplamNok]; k.yOrt = new int[toplamNok];
        k.z = zVar ? new int[toplamNok] : null;
        // The second pass fills the arrays; nk runs through the shared point pool.
        for (int yi = 0, nk = 0; yi < yolAdet; yi++) {
            k.ySinif[yi] = b.get(r) & 0xFF;
            k.yBayrak[yi] = b.get(r + 1) & 0xFF;
            k.ySerit[yi] = b.get(r + 2) & 0xFF;
            int n = b.getShort(r + 3); r += 5;
            k.yBas[yi] = nk; k.yAdet[yi] = n;
            // noktalar karo merkezine göre göreli
            for (int j = 0; j < n; j++) {
                k.la[nk] = bLat0 + b.getShort(r); k.lo[nk] = bLon0 + b.getShort(r + 2);
                nk++; r += 4;
            }
            if (surum3)
                for (int j = 0; j < n - 1; j++) k.yOrt[k.yBas[yi] + j] = b.get(r++) & 0xFF;
            if (zVar)
                for (int j = 0; j < n; j++) { k.z[k.yBas[yi] + j] = b.getShort(r); r += 2; }
        }

        // Point feature records are 5 bytes (type plus two offsets), with a 2-byte name index from
        // version 3.
        int nDigerAdet = b.getShort(r); r += 2;
        k.nTur = new int[nDigerAdet]; k.nLa = new int[nDigerAdet]; k.nLo = new int[nDigerAdet]; k.nEk = new int[nDigerAdet];
        for (int j = 0; j < nDigerAdet; j++) {
            k.nTur[j] = b.get(r) & 0xFF;
            k.nLa[j] = bLat0 + b.getShort(r + 1);
            k.nLo[j] = bLon0 + b.getShort(r + 3);
            if (surum3) k.nEk[j] = b.getShort(r + 5);
            r += 5 + (surum3 ? 2 : 0);
        }

        // Building count is a 4-byte int, unlike the 2-byte counts above; each record is two
        // offsets, a radius byte and a floor byte.
        int binaAdet = b.getInt(r); r += 4;
        k.bLa = new int[binaAdet]; k.bLo = new int[binaAdet]; k.bR = new int[binaAdet]; k.bKat = new int[binaAdet];
        for (int j = 0; j < binaAdet; j++) {
            k.bLa[j] = bLat0 + b.getShort(r); k.bLo[j] = bLon0 + b.getShort(r + 2);
            k.bR[j] = b.get(r + 4) & 0xFF; k.bKat[j] = b.get(r + 5) & 0xFF; r += 6;
        }

        // Name table: a 2-byte count, then for each name a length byte followed by that many UTF-8
        // bytes, so each name is at most 255 bytes.
        if (surum3) {
            int an = b.getShort(r); r += 2;
            k.ad = new String[an];
            for (int j = 0; j < an; j++) {
                int l = b.get(r) & 0xFF;
                // Reading the backing array at index r works because the buffer wraps the whole
                // array from index 0.
                k.ad[j] = new String(d.buffer.array(), r + 1, l, StandardCharsets.UTF_8);
                r += 1 + l;
            }
        }
        cache.put(key, k);
        return k;
    }

    // ——— konumdan ileri yol geometrisi ———

    /** Nokta türleri (nTur). */
    static final int T_LAMBA = 1, T_GECIT = 2, T_DONUS = 3, T_IL = 5, T_YER_IC = 6, T_YER_DIS = 7;

    /** Yol bayrak bitleri (yBayrak). */
    static final int B_TEK = 1, B_KOPRU = 2, B_DONEL = 8, B_TERS = 64, B_TUNEL = 4, B_BAG = 16;

    /**
     * Bir konumdan ileri doğru çıkarılmış yol geometrisi. Noktalar
     * sıfır-merkezli gerçek metreler: x = sağ, y = ileri,
     * s = yürünen yay metresi. Aracın konumu orijinde, başı (0,1).
     */
    static final class Ileri {
        /**
         * Copied unchanged from the caller of `konum`.
         */
        long el;
        String kaynak;
        double oLa, oLo;     // sorgu konumu (derece)
        int sinif, bayrak, serit;
        int n;               // nokta sayısı
        /**
         * Fixed capacity of 256 points; `ekle` ignores any point beyond it.
         */
        float[] x = new float[256], y = new float[256];
        float[] s = new float[256];
        int[] bay = new int[256];   // noktanın yolunun bayrakları
        int[] ort = new int[256];   // noktanın ört baytı (üst4 = sol, alt4 = sağ)
        /**
         * Slot i describes the cover 10 + 20·i metres ahead, so the samples reach 410 m.
         */
        int[] ortSol = new int[21], ortSag = new int[21];   // 20 m aralıkla örneklenmiş sol/sağ örtü
        double g0;
        float yurunen;

        final List<String> ad = new ArrayList<>();   // olaylarda anılan yer adları
        final List<float[]> olay = new ArrayList<>();   // [s, tür, yön, ad dizini / uzunluk]
        final List<float[]> yanYol = new ArrayList<>();   // [s, açı°, sınıf, yasak(1/0)]
        boolean rotada;   // aktif rota yön verdi
        final List<float[]> bina = new ArrayList<>();   // [s, yanal, r, kat, kimlik]
        float[] deniz = new float[21];   // 20 m dilimlerinde kıyının yanı (işaret)
        float[] yogun = new float[21];   // 20 m dilimlerinde yakın bina sayısı

        /**
         * Shorter forms: cover 0 and no elevation (NaN).
         */
        void ekle(float px, float py, int b) { ekle(px, py, b, 0, Float.NaN); }
        void ekle(float px, float py, int b, int o) { ekle(px, py, b, o, Float.NaN); }

        /** Noktayı yay-uzunluğuyla ekle (20 cm altındaki adımlar atılır). */
        void ekle(float px, float py, int b, int o, float rak) {
            // A full path silently drops further points.
            if (n == x.length) return;
            if (n > 0) {
                float dd = (float) Math.hypot(px - x[n - 1], py - y[n - 1]);
                // Points within 0.2 m of the previous one are dropped with their flags, which
                // keeps every segment length at least 0.2 m for the divisions in `nokta` and
                // `yolaGore`.
                if (dd < 0.2f) return;
                s[n] = s[n - 1] + dd;
            } else {
                s[n] = 0;
            }
            x[n] = px; y[n] = py; bay[n] = b; ort[n] = o; z[n] = rak;
            n++;
        }

        float[] z = new float[256];   // rakım, m (NaN = yok)

        /** Yay-uzunluğundaki rakım (m), doğrusal aradeğerli; yok → 0 (düz). */
        float yuk(float v) {
            // Returns 0 when any point lacks elevation, so callers see flat ground.
            if (!zVar || n < 1) return 0;
            if (v <= 0 || n < 2) return z[0];
            if (v >= s[n - 1]) return z[n - 1];
            // Finds the first point with s ≥ v; with s = [0,10,30], z = [100,102,98] and v = 20 it
            // picks lo = 2 and returns 102 + (−4)·10/20 = 100.
            int lo = 1, hi = n - 1;   // ortu ile aynı ikili arama
            while (lo < hi) { int o = (lo + hi) >>> 1; if (s[o] < v) lo = o + 1; else hi = o; }
            float len = s[lo] - s[lo - 1];
            if (len < 0.001f) return z[lo];
            return z[lo - 1] + (z[lo] - z[lo - 1]) * (v - s[lo - 1]) / len;
        }

        /** Yay uzunluğu v'deki ört baytı. */
        int ortu(float v) {
            // `konum` stores each segment's cover on its end point, so the first point with s ≥ v
            // gives the cover of the segment containing v.
            for (int i = 1; i < n; i++) if (v <= s[i]) return ort[i];
            return n > 1 ? ort[n - 1] : 0;
        }

        /**
         * Set by `konum` after the points are added; `yuk` reads it.
         */
        boolean zVar;   // tüm noktalarda rakım var
        /**
         * sx,sy is the start in metres from the query origin; fx,fy is the unit forward direction
         * in that east/north frame.
         */
        float sx, sy, fx = 0, fy = 1;   // başlangıç noktası ve ileri yön (yerel metre)

        /** Yay uzunluğu v'deki noktanın dünya koordinatları: [enlem, boylam, baş°]. */
        void dunya(float v, double[] aLaLo) {
            // Turns the path-frame point back into east/north metres (the inverse of the rotation
            // in `konum`), shifts it by the start, then converts to degrees with 110,540 m per
            // degree of latitude and a cosine-scaled 111,320 for longitude.
            float[] nok = new float[4];
            nokta(v, nok);
            // With heading north (fx = 0, fy = 1) the transform leaves x and y unchanged.
            float dx = sx + nok[0] * fy + nok[1] * fx;
            float dy = sy - nok[0] * fx + nok[1] * fy;
            float tx = nok[2], ty = nok[3];
            aLaLo[0] = oLa + dy / 110540.0;
            aLaLo[1] = oLo + dx / (111320.0 * Math.cos(Math.toRadians(oLa)));
            aLaLo[2] = (Math.toDegrees(Math.atan2(tx * fy + ty * fx, -tx * fx + ty * fy)) + 360) % 360;
        }

        /**
         * Diğer yolun sO'daki noktasının bu yoldaki s'si: sBu'dan başlayan üç
         * Newton yinelemesi, 8 m üstü boşluk → NaN.
         */
        float karsilik(Ileri o, float sO, float sBu) {
            // Both paths need at least one segment.
            if (n < 2 || o.n < 2) return Float.NaN;
            float[] p = new float[4];
            o.nokta(sO, p);
            // The other path's point is taken to world metres in its own frame, then shifted by
            // the difference of the two query origins into this path's frame.
            float gx = o.sx + p[0] * o.fy + p[1] * o.fx
                    + (float) ((o.oLo - oLo) * 111320.0 * Math.cos(Math.toRadians(oLa)));
            float gy = o.sy - p[0] * o.fx + p[1] * o.fy
                    + (float) ((o.oLa - oLa) * 110540.0);
            float px = gx - sx, py = gy - sy;
            // kendi uzayına çevir
            float bx = px * fy - py * fx, by = px * fx + py * fy;
            // Each step adds the residual's component along the local unit tangent, which moves t
            // to the foot of the perpendicular on a straight stretch.
            float t = sBu;
            for (int i = 0; i < 3; i++) {
                nokta(t, p);
                t += (bx - p[0]) * p[2] + (by - p[1]) * p[3];
            }
            nokta(t, p);
            // More than 8 m left after three steps means the paths do not run together at that
            // point.
            if (Math.hypot(bx - p[0], by - p[1]) > 8.0) return Float.NaN;
            return t;
        }

        /** v'deki nokta ve birim teğet: out = {x, y, tx, ty}. */
        void nokta(float v, float[] out) {
            // With fewer than two points the path is treated as straight ahead along +y.
            if (n < 2) { out[0] = 0; out[1] = v; out[2] = 0; out[3] = 1; return; }
            int lo = 1, hi = n - 1;
            // Values past the end use the last segment and those at or below 0 use the first; t
            // then falls outside the segment, so the point is extrapolated along its tangent.
            if (v >= s[hi]) lo = hi;
            else if (v > 0) {
                while (lo < hi) {
                    int m = (lo + hi) >>> 1;
                    if (s[m] < v) lo = m + 1; else hi = m;
                }
            }
            // seg is at least 0.2 m because `ekle` drops shorter steps.
            float seg = s[lo] - s[lo - 1];
            float tx = (x[lo] - x[lo - 1]) / seg, ty = (y[lo] - y[lo - 1]) / seg;
            float t = v - s[lo - 1];
            out[0] = x[lo - 1] + tx * t;
            out[1] = y[lo - 1] + ty * t;
            out[2] = tx; out[3] = ty;
        }

        /**
         * A segment counts as tunnel when its end point carries B_TUNEL; v also matches up to 30 m
         * before the segment starts.
         */
        boolean tunelde(float v) {
            for (int i = 1; i < n; i++)
                if ((bay[i] & B_TUNEL) != 0 && v >= s[i - 1] - 30 && v <= s[i]) return true;
            return false;
        }

        /** [[başS,bitS],...] bayrağı taşıyan yay aralıkları. */
        List<float[]> araliklar(int mask) {
            // Adjacent flagged segments merge when the next starts within 0.5 m of the last
            // range's end: segments [0,20] and [20,50] become [0,50].
            List<float[]> r = new ArrayList<>();
            for (int i = 1; i < n; i++) {
                if ((bay[i] & mask) == 0) continue;
                if (!r.isEmpty() && r.get(r.size() - 1)[1] >= s[i - 1] - 0.5f)
                    r.get(r.size() - 1)[1] = s[i];
                else r.add(new float[]{s[i - 1], s[i]});
            }
            int last = n - 1;
            // When the last point is flagged, the final range is left open to +∞, because the flag
            // continues past the extracted path.
            if (!r.isEmpty() && (mask & bay[last]) != 0)
                r.get(r.size() - 1)[1] = Float.POSITIVE_INFINITY;
            return r;
        }
    }

    static final float ILERI_M = 400f;

    /**
     * Written each time a better candidate is found during matching, and restored by public
     * `konum` when it keeps the first file's result.
     */
    float eslesmeM = -1, eslesmeAci = -1;   // son eşleşmenin uzaklığı ve açısı
    private Karo lastKaro;
    /**
     * Used in scoring to give a 6-point bonus to the road matched in the previous call; reset when
     * the tile set changes or matching fails.
     */
    private int lastKaroIndex = -1, lastYol = -1;   // önceki örnekte eşleşen yol
    /**
     * File and tile that the current `yakin` and `dugum` were built around.
     */
    private Dosya topDosya;
    private int topX = -1, topY = -1;
    /** Nokta konumu → o noktadan geçen yollar: [yakin dizini, yol, nokta]. */
    private final Map<Long, List<long[]>> dugum = new HashMap<>();
    /**
     * Up to nine decoded tiles; `dugum` and the matching state refer to them by index.
     */
    private final List<Karo> yakin = new ArrayList<>();
    /** Yol kenarı örtü türleri (ört baytının yarımbaytları). */
    static final int O_ORMAN = 1, O_TARLA = 2, O_BAHCE = 3, O_BAG = 4,
            O_SANAYI = 5, O_YERLESIM = 6, O_SU = 7, O_OCAK = 8;

    /**
     * The `Dosya` constructor throws IllegalArgumentException on a bad header, in which case
     * nothing is added.
     */
    void ekle(String ad, byte[] baytlar) {
        Dosya d = new Dosya(ad, baytlar);
        dosyalar.add(d);
        durum = dosyalar.size() + " harita (" + d.tarih + ")";
    }

    boolean bos() { return dosyalar.isEmpty(); }

    /** Konumun karosu değiştiyse çevresindeki 3×3 karoyu ve düğüm tablosunu yeniden kurar. */
    private void topla(Dosya d, int laUm, int loUm) {
        // Integer division gives the tile row and column of the position.
        int ky = (laUm - d.la0) / d.kLa;
        int kx = (loUm - d.lo0) / d.kLo;
        // Unchanged tile: the existing tile set and junction table are reused.
        if (d == topDosya && ky == topY && kx == topX) return;
        topDosya = d;
        topY = ky;
        topX = kx;
        // The previous match refers to the old tile set, so it is cleared.
        lastKaro = null;
        lastYol = -1;
        yakin.clear();
        dugum.clear();
        // 3×3 block centred on the position's tile; tiles outside the grid are skipped, which
        // leaves fewer entries at the edges.
        for (int a = -1; a <= 1; a++)
            for (int b = -1; b <= 1; b++) {
                Karo k = karo(d, ky + a, kx + b);
                if (k == null) continue;
                int ki = yakin.size();
                yakin.add(k);
                for (int yi = 0; yi < k.ySinif.length; yi++) {
                    // Coast polylines are left out, so the forward walk never joins them.
                    if (k.ySinif[yi] == KIYI) continue;
                    for (int j = 0; j < k.yAdet[yi]; j++) {
                        int p = k.yBas[yi] + j;
                        // Shifts bind tighter than &, and & tighter than ^, so this is (la << 32)
                        // ^ (lo & 0xFFFFFFFF), the same key used in the walk.
                        long anahtar = (long) k.la[p] << 32 ^ k.lo[p] & 0xFFFFFFFFL;
                        List<long[]> l = dugum.get(anahtar);
                        if (l == null) { l = new ArrayList<>(2); dugum.put(anahtar, l); }
                        l.add(new long[]{ki, yi, j});
                    }
                }
            }
    }

    /**
     * Konumdan ileri yol geometrisi; sonuç 250 m'den kısaysa konumu kapsayan
     * sonraki dosya da denenir ve belirgin uzun olan seçilir.
     */
    Ileri konum(double enlem, double boylam, float baslik, float hiz, long el) {
        // Rounds degrees to integer µ°, the unit of all stored coordinates.
        int laUm = (int) Math.round(enlem * 1e6);
        int loUm = (int) Math.round(1e6 * boylam);
        Dosya d = dosya(laUm, loUm);
        if (d == null) {
            durum = "harita dışı";
            lastYol = -1;
            return null;
        }
        Ileri ileri = konum(d, enlem, boylam, baslik, hiz, el);
        // A path of 250 m or more is accepted at once; shorter or missing results try another
        // file.
        if (ileri != null && !(ileri.s[Math.max(0, ileri.n - 1)] < 250f)) return ileri;
        // Only the next file after d in load order that also covers the position is tried.
        int di = dosyalar.indexOf(d);
        Dosya d2;
        do {
            di++;
            if (di >= dosyalar.size()) return ileri;
            d2 = dosyalar.get(di);
        } while (!d2.kapsar(laUm, loUm));
        // The second attempt overwrites status and match values, so they are saved here; the tile
        // set and last match built for the second file are not restored.
        String eskiDurum = durum;
        float eskiM = eslesmeM, eskiAci = eslesmeAci;
        Ileri ileri2 = konum(d2, enlem, boylam, baslik, hiz, el);
        // The second file wins only if the first gave nothing or it is more than 100 m longer: 180
        // m against 260 m keeps the first, because 260 is not above 280.
        if (ileri2 != null && (ileri == null
                || ileri2.s[Math.max(0, ileri2.n - 1)] > ileri.s[Math.max(0, ileri.n - 1)] + 100f))
            return ileri2;
        durum = eskiDurum;
        eslesmeM = eskiM;
        eslesmeAci = eskiAci;
        return ileri;
    }

    /**
     * Konumu yakın karolardaki yollara eşler (35 m bant, uzaklık + açı skoru)
     * ve eşleşen yol boyunca, kavşaklarda en uygun kolu seçerek ileri yürür.
     */
    private Ileri konum(Dosya d, double enlem, double boylam, float baslik, float hiz, long el) {
        int laUm = (int) Math.round(enlem * 1e6);
        int loUm = (int) Math.round(1e6 * boylam);
        // Sets the origin at the position, so mx/my give metres from it and each segment below can
        // be projected onto the origin.
        merkez(enlem, boylam);
        topla(d, laUm, loUm);
        double rad = Math.toRadians(baslik);
        // Heading is measured clockwise from north, so east = sin and north = cos.
        float hx = (float) Math.sin(rad), hy = (float) Math.cos(rad);
        float enIyi = 1e9f;
        int adim = 1, karoI = -1, yolI = -1, ni = -1;
        float parcaT = 0;
        for (int ki = 0; ki < yakin.size(); ki++) {
            Karo k = yakin.get(ki);
            for (int yi = 0; yi < k.ySinif.length; yi++) {
                if (k.ySinif[yi] == KIYI) continue;
                int bas = k.yBas[yi], adet = k.yAdet[yi];
                for (int j = 0; j + 1 < adet; j++) {
                    float ax = mx(k.lo[bas + j]), ay = my(k.la[bas + j]);
                    float bx = mx(k.lo[bas + j + 1]), by = my(k.la[bas + j + 1]);
                    float dx = bx - ax, dy = by - ay;
                    float l2 = dx * dx + dy * dy;
                    // Segments shorter than 1 cm are skipped.
                    if (l2 < 0.0001f) continue;
                    // Clamped projection of the origin onto segment a→b.
                    float t = Math.max(0f, Math.min(1f, -(ax * dx + ay * dy) / l2));
                    float uzak = (float) Math.hypot(ax + dx * t, ay + dy * t);
                    if (uzak > 35f) continue;
                    // Cosine between the segment and the heading; s records whether travel runs
                    // along the point order (+1) or against it (−1).
                    float cos = (dx * hx + dy * hy) / (float) Math.sqrt(l2);
                    int s = cos >= 0 ? 1 : -1;
                    // On a one-way road whose allowed direction differs from s, the candidate is
                    // dropped above 8 speed units; at lower speed it is kept with the allowed
                    // direction.
                    if ((k.yBayrak[yi] & B_TEK) != 0) {
                        int izinli = (k.yBayrak[yi] & B_TERS) != 0 ? -1 : 1;
                        if (s != izinli) {
                            // hızlıyken tek yönlü yola ters giriş yok
                            if (hiz > 8f) continue;
                            cos = -cos;
                            s = izinli;
                        }
                    }
                    // Since direction is already in s, the angle uses |cos| and lies in 0–90°.
                    float aci = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, Math.abs(cos)))));
                    // The angle weighs more above speed 5: at speed 10, 20° and 8 m give 7 + 8 =
                    // 15, or 9 when it is the road matched last time.
                    float skor = (hiz > 5f ? 0.35f * aci : aci * 0.05f) + uzak
                            - (k == lastKaro && yi == lastYol ? 6 : 0);
                    if (skor < enIyi) {
                        // These fields hold the current best candidate's values, not the final
                        // decision.
                        eslesmeM = uzak;
                        eslesmeAci = aci;
                        yolI = yi;
                        enIyi = skor;
                        ni = j;
                        karoI = ki;
                        parcaT = t;
                        adim = s;
                    }
                }
            }
        }
        // Fails when no segment lies within 35 m, the best is over 25 m away, or above speed 5 it
        // differs by more than 50°.
        if (karoI < 0 || eslesmeM > 25f || (hiz > 5f && eslesmeAci > 50f)) {
            durum = "yol eşleşmedi";
            lastYol = -1;
            return null;
        }
        Karo k = yakin.get(karoI);
        lastKaro = k;
        lastYol = yolI;
        Ileri ileri = new Ileri();
        ileri.el = el;
        ileri.kaynak = d.ad;
        ileri.oLa = enlem;
        ileri.oLo = boylam;
        ileri.sinif = k.ySinif[yolI];
        ileri.bayrak = k.yBayrak[yolI];
        ileri.serit = k.ySerit[yolI];
        List<float[]> noktalar = new ArrayList<>();   // [x, y, bayrak, ört, rakım]
        // The match lies on segment p0→p1, at fraction parcaT.
        int p0 = k.yBas[yolI] + ni, p1 = p0 + 1;
        float sx = mx(k.lo[p0]) + (mx(k.lo[p1]) - mx(k.lo[p0])) * parcaT;
        float sy = my(k.la[p0]) + (my(k.la[p1]) - my(k.la[p0])) * parcaT;
        noktalar.add(new float[]{sx, sy, k.yBayrak[yolI], 0f,
                k.z == null ? Float.NaN : (k.z[p0] + (k.z[p1] - k.z[p0]) * parcaT) / 10f});
        // The next vertex to visit: p1 when walking forward and p0 when walking backward, since ni
        // is the segment's start.
        if (adim > 0) ni++;
        // ix,iy start as the unit direction of travel along the matched segment and stand in for
        // the incoming direction at junctions when the last step was very short.
        float ix = (mx(k.lo[p1]) - mx(k.lo[p0])) * adim;
        float iy = (my(k.la[p1]) - my(k.la[p0])) * adim;
        float il = (float) Math.hypot(ix, iy);
        if (il > 0.01f) { ix /= il; iy /= il; }

        int adimSay = 0;
        float mesafe = 0, donX = 0, donY = 0, donS = -1;   // döner kavşağa giriş yönü ve konumu
        // Stops after 600 vertices or 420 m, enough to fill the 21 slots of 20 m.
        while (adimSay < 600 && mesafe < 420f) {
            Karo kk = yakin.get(karoI);
            int p = kk.yBas[yolI] + ni;
            float px = mx(kk.lo[p]), py = my(kk.la[p]);
            // Cover byte of the segment just travelled: slot ni − 1 going forward, slot ni going
            // backward.
            int ort = kk.yOrt[kk.yBas[yolI] + (adim > 0 ? ni - 1 : ni)];
            float bayrak = kk.yBayrak[yolI];
            // ters yönde sol/sağ yer değiştirir
            if (adim <= 0) ort = (ort & 0xf) << 4 | ort >> 4;
            noktalar.add(new float[]{px, py, bayrak, ort, kk.z == null ? Float.NaN : kk.z[p] / 10f});
            if (noktalar.size() > 1) {
                float[] onceki = noktalar.get(noktalar.size() - 2);
                mesafe += (float) Math.hypot(px - onceki[0], py - onceki[1]);
            }
            // Same key form as `topla`, so a shared vertex finds every road through it.
            long anahtar = (long) kk.la[p] << 32 ^ kk.lo[p] & 0xFFFFFFFFL;
            List<long[]> bagli = dugum.get(anahtar);
            int sonraki = ni + adim;
            // uc marks the end of the current road in the direction of travel.
            boolean uc = sonraki < 0 || sonraki >= kk.yAdet[yolI];
            float gx;
            // More than one entry means another road shares this vertex.
            if (bagli != null && bagli.size() > 1) {
                // kavşak: gelinen yöne ya da aktif rotanın yönüne en uygun kol
                float[] onceki = noktalar.get(noktalar.size() - 2);
                gx = px - onceki[0];
                float gy = py - onceki[1];
                float gl = (float) Math.hypot(gx, gy);
                if (gl > 0.01f) { gx /= gl; gy /= gl; }
                // Steps of 0.5 m or less leave ix,iy unchanged.
                if (gl > 0.5f) { ix = gx; iy = gy; }
                Rota aktif = Rota.aktif;
                // When the active route yields a direction here, it replaces the incoming
                // direction as the target.
                float[] rotaYon = aktif == null ? null : aktif.yonu(kk.la[p], kk.lo[p]);
                float hedefX = rotaYon != null ? rotaYon[0] : gx;
                float hedefY = rotaYon != null ? rotaYon[1] : gy;
                // Continuing on the current road is the baseline; at its end the baseline is −2,
                // so any allowed branch wins.
                float enIyiCos = uc ? -2f : yonCos(kk, yolI, ni, adim, hedefX, hedefY, px, py);
                int yeniYol = yolI;
                for (long[] g : bagli) {
                    Karo k2 = yakin.get((int) g[0]);
                    int y2 = (int) g[1], n2 = (int) g[2];
                    // The current road and coast are not branches.
                    if (k2 == kk && y2 == yolI || k2.ySinif[y2] == KIYI) continue;
                    for (int a = -1; a <= 1; a += 2) {
                        int m = n2 + a;
                        if (m < 0 || m >= k2.yAdet[y2]) continue;
                        float c = yonCos(k2, y2, n2, a, gx, gy, px, py);
                        // Branches pointing nearly back (cosine below −0.85, about 148° or more)
                        // are ignored.
                        if (c < -0.85f) continue;
                        // Forbidden means a one-way branch entered against its allowed direction.
                        boolean yasak = (k2.yBayrak[y2] & B_TEK) != 0
                                && a != ((k2.yBayrak[y2] & B_TERS) != 0 ? -1 : 1);
                        // Branches more than about 26° off the incoming direction (cosine below
                        // 0.9) are recorded after the first metre.
                        if (c < 0.9f && mesafe > 1f) {
                            float[] v = yon(k2, y2, n2, a, px, py);
                            float aci = (float) Math.toDegrees(Math.atan2(gx * v[1] - gy * v[0],
                                    gx * v[0] + v[1] * gy));
                            // The angle is negated, so a branch to the right of the incoming
                            // direction is positive: heading north with a branch east gives +90.
                            ileri.yanYol.add(new float[]{mesafe, -aci, k2.ySinif[y2], yasak ? 1f : 0f});
                        }
                        // Only allowed branches can be taken; with a route they are rescored
                        // against the route direction.
                        if (!yasak) {
                            if (rotaYon != null) c = yonCos(k2, y2, n2, a, hedefX, hedefY, px, py);
                            // Without a route, a branch of a higher-ranked class (smaller index)
                            // must beat the best by 0.05: against 0.90, 0.93 is not taken but 0.96
                            // is.
                            float pay = rotaYon == null && k2.ySinif[y2] < kk.ySinif[yolI] ? 0.05f : 0f;
                            if (c > pay + enIyiCos) {
                                karoI = yakin.indexOf(k2);
                                yeniYol = y2;
                                adim = a;
                                sonraki = m;
                                enIyiCos = c;
                            }
                        }
                    }
                }
                // If even the best option turns more than about 101° (cosine below −0.2), the walk
                // ends here.
                if (enIyiCos < -0.2f) break;
                if (yeniYol != yolI || yakin.get(karoI) != kk) {
                    // sonraki − adim is the branch's point at this junction, so v is the outgoing
                    // direction of the chosen branch.
                    float[] v = yon(yakin.get(karoI), yeniYol, sonraki - adim, adim, px, py);
                    float aci = (float) Math.toDegrees(Math.atan2(gx * v[1] - gy * v[0], gx * v[0] + gy * v[1]));
                    // seçilen kol yan yol listesinden çıkar
                    for (int r = ileri.yanYol.size() - 1; r >= 0; r--) {
                        float[] yy = ileri.yanYol.get(r);
                        if (yy[0] == mesafe && Math.abs(yy[1] + aci) < 1f) ileri.yanYol.remove(r);
                    }
                    // Roundabout handling: entering stores the entry direction; leaving compares
                    // the exit with it.
                    boolean eskiDonel = (kk.yBayrak[yolI] & B_DONEL) != 0;
                    boolean yeniDonel = (yakin.get(karoI).yBayrak[yeniYol] & B_DONEL) != 0;
                    // Entering: gx,gy (or ix,iy after a short step) become the saved entry
                    // direction in donX and donY, and donS records where it happened.
                    if (!eskiDonel && yeniDonel) {
                        if (!(gl > 0.5f)) gx = ix;
                        donY = gl > 0.5f ? gy : iy;
                        donS = mesafe;
                    } else if (eskiDonel && !yeniDonel) {
                        // Leaving: the turn is measured from the saved entry direction to the
                        // exit, so the roundabout counts as one turn.
                        float donAci = (float) Math.toDegrees(Math.atan2(donX * v[1] - donY * v[0],
                                v[0] * donX + donY * v[1]));
                        if (rotaYon != null && donS >= 0f && Math.abs(donAci) > 30f) {
                            // Event {entry metre, T_DONUS, +1 for right / −1 for left, metres
                            // inside the roundabout}; it is only added when the exit turns more
                            // than 30°.
                            ileri.olay.add(new float[]{donS, T_DONUS, donAci < 0f ? 1f : -1f, mesafe - donS});
                            ileri.rotada = true;
                        }
                        gx = donX;
                        donS = -1f;
                    } else {
                        // Ordinary road change with a route: a turn over 30° becomes an event at
                        // the current distance with length 0.
                        if (!eskiDonel && rotaYon != null && Math.abs(aci) > 30f && mesafe > 1f) {
                            ileri.olay.add(new float[]{mesafe, T_DONUS, aci < 0f ? 1f : -1f, 0f});
                            ileri.rotada = true;
                        }
                        gx = donX;
                    }
                } else {
                    gx = donX;
                }
                if (rotaYon != null) ileri.rotada = true;
                yolI = yeniYol;
            } else {
                // A vertex with no other road at the road's end stops the walk.
                if (uc) break;
                gx = donX;
            }
            adimSay++;
            // Every branch except roundabout entry set gx back to donX, so the saved direction
            // changes only on entry.
            donX = gx;
            ni = sonraki;
        }

        // ileri yön: başlangıçtan 3 m'den uzak ilk nokta
        float fx = 0f, fy = 1f;
        // Forward direction is toward the first point more than 3 m from the start; without one it
        // stays north.
        for (int i = 1; i < noktalar.size(); i++) {
            float dx = noktalar.get(i)[0] - sx, dy = noktalar.get(i)[1] - sy;
            float dl = (float) Math.hypot(dx, dy);
            if (dl > 3f) { fx = dx / dl; fy = dy / dl; break; }
        }
        ileri.sx = sx;
        ileri.sy = sy;
        ileri.fx = fx;
        ileri.fy = fy;
        for (float[] nk : noktalar) {
            float dx = nk[0] - sx, dy = nk[1] - sy;
            // Rotates into the path frame: a point straight ahead gets x = 0, and heading north a
            // point to the east gets x = +1.
            ileri.ekle(dx * fy - dy * fx, dx * fx + dy * fy, (int) nk[2], (int) nk[3], nk[4]);
        }
        // zVar stays true only if every kept point has an elevation.
        ileri.zVar = true;
        for (int i = 0; i < ileri.n; i++) {
            if (Float.isNaN(ileri.z[i])) { ileri.zVar = false; break; }
        }
        // Samples cover at 10, 30, …, 410 m: the upper nibble is the left side, the lower the
        // right.
        for (int i = 0; i < 21; i++) {
            int o = ileri.ortu(i * 20 + 10);
            ileri.ortSol[i] = o >> 4;
            ileri.ortSag[i] = o & 0xf;
        }
        olaylar(ileri, sx, sy, fx, fy);
        // The status shows file name, road class name and path length in metres.
        durum = d.ad + " · " + SINIF_AD[Math.min(SINIF_AD.length - 1, ileri.sinif)] + " · "
                + Math.round(ileri.s[Math.max(0, ileri.n - 1)]) + " m";
        return ileri;
    }

    /** Yolun n. noktasından adim yönündeki komşusuna birim vektör (çakışıkta sıfır). */
    private float[] yon(Karo k, int yol, int n, int adim, float px, float py) {
        // The caller must keep n + adim inside the road's points.
        int p = k.yBas[yol] + n + adim;
        float dx = mx(k.lo[p]) - px;
        float dy = my(k.la[p]) - py;
        float dl = (float) Math.hypot(dx, dy);
        // Coincident points give a zero vector, so `yonCos` returns 0 for them.
        if (dl < 0.001f) return new float[]{0f, 0f};
        return new float[]{dx / dl, dy / dl};
    }

    private float yonCos(Karo k, int yol, int n, int adim, float ux, float uy, float px, float py) {
        float[] v = yon(k, yol, n, adim, px, py);
        return v[0] * ux + v[1] * uy;
    }

    /** İleri yol boyunca noktaları, binaları ve kıyıyı yola göre (s, yanal) konumlandırır. */
    private void olaylar(Ileri ileri, float sx, float sy, float fx, float fy) {
        // Scratch array reused across `yolaGore` calls.
        float[] tampon = new float[4];
        // yolun 40 m hücreleri (±2 hücre komşulukla) — bina ön elemesi
        Set<Long> hucreler = new HashSet<>();
        // Every second path point is turned back into east/north metres and marked in a 40 m grid
        // with a ±2-cell border, so each mark covers a 200 m square.
        for (int i = 0; i < ileri.n; i += 2) {
            float gx = sx + ileri.x[i] * fy + ileri.y[i] * fx;
            float gy = sy - ileri.x[i] * fx + ileri.y[i] * fy;
            // floor, not truncation, keeps negative coordinates in the correct cell.
            int hx = (int) Math.floor(gx / 40f), hy = (int) Math.floor(gy / 40f);
            for (int a = -2; a <= 2; a++)
                for (int b = -2; b <= 2; b++)
                    hucreler.add((long) (hx + a) << 32 ^ hy + b & 0xFFFFFFFFL);
        }
        // All nine tiles are scanned, including features that lie behind the start.
        for (Karo k : yakin) {
            for (int i = 0; i < k.nTur.length; i++) {
                float[] g = yolaGore(ileri, mx(k.nLo[i]) - sx, my(k.nLa[i]) - sy, fx, fy, tampon);
                // Features must be within 14 m of the path and no more than 10 m behind its start.
                if (g == null || Math.abs(g[1]) >= 14f || g[0] <= -10f) continue;
                // Types 5 to 7 (province and the two place kinds) also carry a name index into
                // ileri.ad, with each name stored once.
                if (k.nTur[i] >= T_IL && k.nTur[i] <= T_YER_DIS) {
                    // Missing names become the empty string.
                    String ad = k.nEk[i] < k.ad.length ? k.ad[k.nEk[i]] : "";
                    int ai = ileri.ad.indexOf(ad);
                    if (ai < 0) { ai = ileri.ad.size(); ileri.ad.add(ad); }
                    ileri.olay.add(new float[]{g[0], k.nTur[i], Math.signum(g[1]), ai});
                } else {
                    ileri.olay.add(new float[]{g[0], k.nTur[i], Math.signum(g[1])});
                }
            }
            for (int i = 0; i < k.bLa.length; i++) {
                float bx = mx(k.bLo[i]), by = my(k.bLa[i]);
                // Buildings outside the marked cells are skipped before the more costly
                // projection.
                if (!hucreler.contains((long) (int) Math.floor(bx / 40f) << 32
                        ^ (int) Math.floor(by / 40f) & 0xFFFFFFFFL)) continue;
                float[] g = yolaGore(ileri, bx - sx, by - sy, fx, fy, tampon);
                // Buildings are kept from 15 m behind, at 3 to 60 m to either side.
                if (g == null || g[0] < -15f || Math.abs(g[1]) > 60f || Math.abs(g[1]) < 3f) continue;
                // Entry {arc metre, signed lateral, radius byte, floors, an id derived from the
                // coordinates}.
                ileri.bina.add(new float[]{g[0], g[1], k.bR[i], k.bKat[i], k.bLa[i] * 31 + k.bLo[i]});
                // Buildings within 45 m and 0–420 m ahead add to the 20 m slot s/20, which lies
                // between 0 and 20.
                if (Math.abs(g[1]) < 45f && g[0] >= 0f && g[0] < 420f)
                    ileri.yogun[(int) (g[0] / 20f)] += 1f;
            }
            for (int yi = 0; yi < k.ySinif.length; yi++) {
                if (k.ySinif[yi] != KIYI) continue;
                for (int j = 0; j < k.yAdet[yi]; j++) {
                    int p = k.yBas[yi] + j;
                    float dx = mx(k.lo[p]) - sx, dy = my(k.la[p]) - sy;
                    // Coast points more than 500 m from the start (250000 = 500²) are skipped.
                    if (dx * dx + dy * dy > 250000f) continue;
                    float[] g = yolaGore(ileri, dx, dy, fx, fy, tampon);
                    if (g == null || Math.abs(g[1]) > 150f) continue;
                    // Points up to 20 m behind are counted in slot 0 by the max below.
                    if (g[0] < -20f || g[0] >= 420f) continue;
                    int h = (int) Math.max(0f, g[0] / 20f);
                    // The slot records the side of the coast: −1 left, +1 right.
                    if (ileri.deniz[h] == 0f || Math.abs(g[1]) < 150f) ileri.deniz[h] = Math.signum(g[1]);
                }
            }
        }
        // Events are sorted nearest first; buildings below are sorted farthest first.
        ileri.olay.sort((a, b) -> Float.compare(a[0], b[0]));
        ileri.bina.sort((a, b) -> Float.compare(b[0], a[0]));
    }

    /** Yola göre konum: [yay uzunluğu, işaretli yanal uzaklık]; iki noktadan az → null. */
    private static float[] yolaGore(Ileri ileri, float dx, float dy, float fx, float fy, float[] tampon) {
        // Same rotation as in `konum`, into the path frame (x right, y ahead).
        float px = dx * fy - dy * fx, py = dx * fx + dy * fy;
        float enIyi = 1e9f, sonS = 0, yanal = 0;
        for (int i = 1; i < ileri.n; i++) {
            float ax = ileri.x[i - 1], ay = ileri.y[i - 1];
            float ux = ileri.x[i] - ax, uy = ileri.y[i] - ay;
            float l2 = ux * ux + uy * uy;
            float vx = px - ax, vy = py - ay;
            // l2 is not zero here because `ekle` keeps points at least 0.2 m apart.
            float t = Math.max(0f, Math.min(1f, (vx * ux + vy * uy) / l2));
            float ex = ax + ux * t - px, ey = ay + uy * t - py;
            float e2 = ex * ex + ey * ey;
            if (e2 < enIyi) {
                sonS = ileri.s[i - 1] + t * (float) Math.sqrt(l2);
                // Positive lateral means right of travel, since the sign follows the cross product
                // with the segment direction.
                yanal = Math.signum(vx * uy - vy * ux) * (float) Math.sqrt(e2);
                enIyi = e2;
            }
        }
        // With fewer than two points the loop has not run and no position exists.
        if (ileri.n < 2) return null;
        return new float[]{sonS, yanal};
    }

    private static final class Parca {
        int bayrak, i, karo, serit, sinif, yol;
    }
}
