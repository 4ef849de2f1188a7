package com.bramerio.unite;

import java.util.Locale;

// Navigasyonun beyni. Kurulmuş rotayı (parça sıkıştırılmış geometri + manevralar) tutar,
// gelen her GPS fixini rotaya dayatır; ilerleme, sonraki manevra, durağa kalan, yön
// hepsi buradan. İnternetsiz çalışır.
final class Rota {

  static volatile Rota aktif;
  /** Son bırakılan rotanın sürümü. */
  static volatile long birakilanSurum;
  static volatile int trafik;
  static volatile Integer molaSoc, varisSoc;
  static volatile long molaMs, varisMs;
  static volatile String molaTur = "";
  static volatile int[] trafKes;
  static volatile long trafSurum;
  static volatile String durum = "rota yok";

  final long surum;
  final String hedef;
  final int[] la;                     // enlem, 1e-6 derece
  final int[] lo;                     // boylam, 1e-6 derece
  final float[] cum;                  // kümülatif metre, [0]=0
  final int[] aI;                     // manevra → nokta indeksi
  final String[] aTip, aYon;          // manevralar: tip (turn/merge/arrive...) ve yön
  final String[] aAd;
  final int[] aCikis;                 // roundabout çıkış numarası

  private int imlecI = -1;            // son konumun oturduğu parça [i,i+1]; -1 rotada değil
  volatile float konumM = -1;     // rotada gidilen metre
  volatile long konumEl;          // son konumun zamanı
  private int kacik = 0;

  private static long sonaYakinEl = 0; // rotada ama hedefe çok yakın; takılı-kalma sayacı

  /**
   * Aktif rotayı bırakmak gerekiyorsa sebebini döner (yoksa null):
   *  1) Varış saatinin üzerinden 10 dk geçtiyse.
   *  2) Hedefe kalan 40 m'den az, hız 3'ün altında ve bu durum 15 sn'yi geçtiyse.
   * Tetiklenince durum metni güncellenir ve aktif=null olur.
   */
  static String bekci(long nowElapsed, float hiz) {
    Rota r = aktif;
    if (r == null) { sonaYakinEl = 0; return null; }
    String sebep = null;
    // varisMs is compared to wall-clock time. 0 means no arrival time is known.
    if (varisMs > 0 && System.currentTimeMillis() - varisMs > 10 * 60_000L) {
      sebep = "varış saati 10 dk geçti";
    } else if (r.konumM >= 0 && r.cum[r.cum.length - 1] - r.konumM < 40
        && hiz < 3f) {
      // The first call only records the time. Release therefore needs a second call more than 15 s
      // later while still under 40 m and 3 speed.
      if (sonaYakinEl == 0) { sonaYakinEl = nowElapsed; }
      else if (nowElapsed - sonaYakinEl > 15_000) sebep = "hedefte 15 sn durdu";
    } else sonaYakinEl = 0;
    if (sebep == null) return null;
    // This is written before aktif is cleared. A reader that sees aktif as null then also sees the
    // released version.
    birakilanSurum = r.surum;
    aktif = null;
    durum = "rota bırakıldı (" + sebep + ")";
    sonaYakinEl = 0;
    return sebep;
  }

  Rota(long surum, String hedef,
       int[] enlem, int[] boylam,
       int[] aI,
       String[] aTip, String[] aYon, String[] aAd, int[] aCikis) {
    this.surum = surum;
    this.hedef = hedef;
    int n = enlem.length;
    this.la = new int[n];
    this.lo = new int[n];
    this.cum = new float[n];
    // The packed geometry is in 1e-5 degrees and is multiplied by 10 into 1e-6 degrees. For
    // example, 4101234 becomes 41012340, which is 41.01234°.
    for (int i = 0; i < n; i++) { // sıkıştırılmış geometri 1e-5 → bizimki 1e-6
      la[i] = enlem[i] * 10;
      lo[i] = boylam[i] * 10;
    }
    // cum must never decrease. The searches in konum and yonu stop early on it, and the binary
    // search in nokta depends on it.
    for (int i = 1; i < n; i++)
      cum[i] = cum[i - 1]
          + (float) mesafeM(la[i - 1], lo[i - 1], la[i], lo[i]);
    this.aI = aI;
    this.aTip = aTip; this.aYon = aYon; this.aAd = aAd; this.aCikis = aCikis;
  }

  private static double mesafeM(int latA1e6, int boyA1e6, int latB1e6, int boyB1e6) {
    // Flat-earth approximation. One 1e-6° of latitude is about 0.11 m, so 1000 units come to about
    // 110.5 m. Longitude is further scaled by the cosine of the mean latitude.
    double dy = (latB1e6 - latA1e6) * 0.11054; // 1e-6° enlem → metre
    double dx = (boyB1e6 - boyA1e6) * 0.11132 * Math.cos(Math.toRadians((latA1e6 + latB1e6) / 2e6));
    return Math.hypot(dx, dy);
  }

  /**
   * Bir GPS fixini rotaya oturt. 40 m içinde bir parça bulunursa konumM güncellenir.
   * Art arda 3 fix rotadan uzak kalırsa konum bırakılır.
   */
  boolean konum(double lat, double lon, long nowElapsed) {
    int enlem6 = (int) Math.round(lat * 1e6), boylam6 = (int) Math.round(lon * 1e6);
    int n = la.length;
    // Arama son imlecin 10 parça gerisinden başlar ve en fazla 1500 m ileri bakar.
    // Starting 10 segments back lets a fix that jitters slightly backwards still match. The 1500 m
    // cap keeps the match near the last position rather than on a distant part of the route.
    int bas = imlecI < 0 ? 0 : Math.max(0, imlecI - 10);
    double cosLat = Math.cos(Math.toRadians(lat));
    double enD2 = 1e18; int enI = -1; float enT = 0;
    for (int i = bas; i < n - 1; i++) {
      if (imlecI >= 0 && cum[i] - cum[Math.max(0, imlecI)] > 1500) break;
      // Points are taken relative to the fix, so the fix is the origin. t is the projection onto
      // the segment, clamped to [0,1].
      double ax = (lo[i] - boylam6) * 0.11132 * cosLat, ay = (la[i] - enlem6) * 0.11054;
      double bx = (lo[i+1] - boylam6) * 0.11132 * cosLat, by = (la[i+1] - enlem6) * 0.11054;
      double dx = bx - ax, dy = by - ay, den = dx*dx + dy*dy;
      // A segment shorter than 1 mm gives t=0, which avoids dividing by zero.
      double t = den < 1e-6 ? 0 : Math.max(0, Math.min(1, -(ax*dx + ay*dy)/den));
      double cx = ax + dx*t, cy = ay + dy*t, d2 = cx*cx + cy*cy;
      if (d2 < enD2) { enD2 = d2; enI = i; enT = (float) t; }
    }
    // enD2 is in m², so 1600 = 40².
    if (enI >= 0 && enD2 <= 1600) { // 40 m içindeyiz
      kacik = 0;
      imlecI = enI;
      konumM = cum[enI] + (cum[enI + 1] - cum[enI]) * enT;
      konumEl = nowElapsed;
      durum = String.format(Locale.US, "rotada · %.1f/%.1f km",
          konumM / 1000, cum[n - 1] / 1000);
      return true;
    }
    // kacik counts misses in a row and is reset on any match. Until the third miss, the previous
    // konumM stays in force.
    if (++kacik >= 3) { imlecI = -1; konumM = -1; durum = "rotada değil"; } // art arda 3 sapma
    return konumM >= 0; // henüz bırakılmadıysa son konum geçerli
  }

  /**
   * Rotada 25 m ilerideki noktaya doğru birim yön vektörü. İmleç yoksa, 15 m içinde bir
   * parça bulunamazsa ya da o nokta 3 m'den yakınsa null.
   */
  float[] yonu(int enlem1e6, int boylam1e6) {
    if (imlecI < 0) return null;
    final int n = la.length;
    final double cosLat = Math.cos(Math.toRadians(enlem1e6 / 1e6));
    // Aramaya imlecin bir önceki parçasından başla.
    int bas = Math.max(0, imlecI - 1);
    // 225 = 15², so only segments within 15 m can be picked.
    double enD2 = 225; int enI = -1; float enT = 0;
    for (int i = bas; i < n - 1; i++) {
      if (cum[i] - cum[imlecI] > 1000) break;
      double ax = (lo[i] - boylam1e6) * 0.11132 * cosLat, ay = (la[i] - enlem1e6) * 0.11054;
      double bx = (lo[i+1] - boylam1e6) * 0.11132 * cosLat, by = (la[i+1] - enlem1e6) * 0.11054;
      double dx = bx - ax, dy = by - ay, den = dx*dx + dy*dy;
      double t = den < 1e-6 ? 0 : Math.max(0, Math.min(1, -(ax*dx + ay*dy)/den));
      double cx = ax + dx*t, cy = ay + dy*t, d2 = cx*cx + cy*cy;
      if (d2 < enD2) { enD2 = d2; enI = i; enT = (float) t; }
    }
    if (enI < 0) return null;
    float hedef = cum[enI] + (cum[enI + 1] - cum[enI]) * enT + 25f;
    int j = enI + 1;
    while (j < n - 1 && cum[j] < hedef) j++;
    // Hedef nokta parçanın içindeyse doğrusal ara değerle bulunur.
    float aLa, aBo;
    // When the loop reaches the last point and the target is still beyond it, the route end is
    // used.
    if (cum[j] <= hedef || j == 0) { aLa = la[j]; aBo = lo[j]; }
    else {
      // The 0.01 floor avoids dividing by zero on zero-length segments.
      float icCum = cum[j - 1], oran = (hedef - icCum) / Math.max(0.01f, cum[j] - icCum);
      aLa = la[j - 1] + (la[j] - la[j - 1]) * oran;
      aBo = lo[j - 1] + (lo[j] - lo[j - 1]) * oran;
    }
    float bx = (float) ((aBo - boylam1e6) * 0.11132 * cosLat);
    float by = (float) ((aLa - enlem1e6) * 0.11054);
    float m = (float) Math.hypot(bx, by);
    // Under 3 m the direction is too short to be meaningful.
    if (m < 3f) return null;
    return new float[] {bx / m, by / m}; // doğu, kuzey birim bileşenleri
  }

  /**
   * Konumdan sonraki sıradaki manevra: [manevra indeksi, mesafe m]; yoksa ya da
   * rotada değilsek null.
   */
  float[] kart(float aheadM) {
    float km = konumM;
    if (km < 0) return null;
    float hedef = km + aheadM;
    int n = cum.length;
    for (int d = 0; d < aI.length; d++) {
      // A maneuver index past the geometry is clamped to the last point.
      int k = Math.min(aI[d], n - 1);
      // 5 m tolerans: az önce geçilen manevra yeniden gösterilmesin.
      if (cum[k] > hedef + 5) return new float[] {d, cum[k] - hedef};
    }
    return null;
  }

  /**
   * Konumdan sonraki sıradaki ara durağa (son varış hariç) kalan metre ya da -1.
   * Rotanın son 50 m'sindeki duraklar sayılmaz.
   */
  float durakM(float aheadM) {
    float km = konumM;
    if (km < 0) return -1;
    float hedef = km + aheadM;
    int n = cum.length;
    int varis = -1;
    for (int d = 0; d < aI.length; d++) {
      // The last "arrive" is the final destination. Any earlier "arrive" counts as an intermediate
      // stop.
      if (aTip[d].equals("arrive")) varis = d; // son arrive
    }
    for (int d = 0; d < aI.length; d++) {
      if (!aTip[d].equals("arrive") && !aTip[d].equals("waypoint")) continue;
      if (d == varis) continue;
      int k = Math.min(aI[d], n - 1);
      if (cum[k] <= hedef + 5) continue;
      if (cum[k] >= cum[n - 1] - 50) continue;
      return cum[k] - hedef;
    }
    return -1;
  }

  /** Rotada m metredeki noktanın enlem/boylamını out'a yazar. */
  void nokta(float m, double[] out) {
    int n = cum.length;
    if (m <= 0) { out[0] = la[0] / 1e6; out[1] = lo[0] / 1e6; return; }
    if (m >= cum[n - 1]) { out[0] = la[n - 1] / 1e6; out[1] = lo[n - 1] / 1e6; return; }
    int a = 0, b = n - 1;
    // Binary search keeps cum[a] <= m < cum[b]. The earlier checks guarantee 0 < m < total.
    while (b - a > 1) { int o = (a + b) >>> 1; if (cum[o] <= m) a = o; else b = o; }
    float oran = (m - cum[a]) / Math.max(0.01f, cum[b] - cum[a]);
    out[0] = (la[a] + (la[b] - la[a]) * oran) / 1e6;
    out[1] = (lo[a] + (lo[b] - lo[a]) * oran) / 1e6;
  }

  float toplamM() { return cum[cum.length - 1]; }

  /** Hedefe kalan metre; rotada değilsek -1. */
  float kalanM(float aheadM) {
    if (konumM < 0) return -1;
    // Clamped at 0 so a look-ahead past the end never gives a negative value.
    return Math.max(0, cum[cum.length - 1] - konumM - aheadM);
  }

  /** Manevranın ekranda gösterilecek metni. */
  String metin(int i) {
    String tip = aTip[i], yon = aYon[i];
    String taraf;
    // endsWith also matches "slight left", "sharp right" and similar.
    if (yon.endsWith("left")) taraf = "sola";
    else if (yon.endsWith("right")) taraf = "sağa";
    else taraf = "";
    switch (tip) {
      case "arrive": return "Varış";
      case "tollgate": return "Gişe";
      case "off ramp": return "Çıkışa " + (taraf.isEmpty() ? "girin" : taraf.concat(" girin"));
      case "roundabout":
        if (aCikis[i] > 0) return "Döner kavşak · " + aCikis[i] + ". çıkış";
        return "Döner kavşak";
      case "fork":
        if (taraf.isEmpty()) return "Kolda kalın";
        return (taraf.equals("sola") ? "Sol" : "Sağ").concat(" koldan devam");
      case "ferry": return "Feribot";
      case "merge": return "Yola katılın";
      case "waypoint": return "Ara durak";
      default:
        // "uturn" ends with neither side. It must be checked before the empty-side "Düz devam".
        if (yon.equals("uturn")) return "U dönüşü";
        if (taraf.isEmpty()) return "Düz devam";
        if (yon.startsWith("slight")) return "Hafif ".concat(taraf);
        if (yon.startsWith("sharp")) return "Keskin ".concat(taraf);
        if (taraf.equals("sola")) return "Sola dönün";
        return "Sağa dönün";
    }
  }

  /** Manevra oku: -1 sol, 0 düz, 1 sağ, 2 U dönüşü, 3 durak/varış. */
  int ok(int i) {
    String tip = aTip[i], yon = aYon[i];
    // Stops and arrival get their own arrow whatever their direction.
    if (tip.equals("arrive") || tip.equals("waypoint")) return 3;
    if (yon.equals("uturn")) return 2;
    if (yon.endsWith("left")) return -1;
    if (yon.endsWith("right")) return 1;
    return 0;
  }

}
