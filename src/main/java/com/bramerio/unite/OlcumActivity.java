/*
 * Hosts the main dial view, a zero-sized layer from Tv and a full-screen radio view in one
 * FrameLayout, keeps the window immersive, and carries out the AnaEkran.Eylem actions: markers,
 * hiding, app shortcuts and copying log files to USB. A shortcut resolves its target in order: a
 * component the user picked earlier, then a fixed table entry, then a PackageManager search whose
 * hits are offered in a dialog. The "nabiz" preferences file is shared state: it holds each picked
 * screen under "ekran_<key>" and a version stamp that limits the app and camera inventory to one
 * run per version. Every outcome is logged through Kutuk.yaz, and user-facing text goes through
 * the view's mesaj.
 */
package com.bramerio.unite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ana ekran etkinliği: kadran, canlı TV katmanı ve radyo ekranı tek pencerede; AnaEkran eylemlerini yürütür. */
public class OlcumActivity extends Activity implements AnaEkran.Eylem {

  /**
   * All user messages go through this view's mesaj. Its calis flag is set true in onResume and
   * false in onPause and onDestroy.
   */
  private AnaEkran ekran;
  private Tv tv;
  /**
   * Incremented before it is logged, so the first marker is numbered 1. It lives in this instance
   * only and starts again at 0 when the activity is recreated.
   */
  private int isaretNo = 0;

  /**
   * The order matters. Kutuk.ac runs before the first Kutuk.yaz, and ekran must exist before Tv
   * and RadyoEkran, which both receive it. Children added later to a FrameLayout draw on top, so
   * the radio view covers the dial and the layer.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The platform requires this call before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Kutuk.ac(this);
    Nabiz.baslat(this, "elle açıldı"); // elle açılışta da arka-plan kaydı başlasın
    ekran = new AnaEkran(this, this);
    FrameLayout kok = new FrameLayout(this);
    kok.addView(ekran, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // canlı TV yüzeyi: 0x0 boyutlu katman
    tv = new Tv(this, ekran);
    // With 0x0 layout params the layer takes no visible space in the layout.
    kok.addView(tv.katman(), new FrameLayout.LayoutParams(0, 0));
    // radyo istasyon ekranı: en üstte, tüm ekranı kaplar
    kok.addView(new RadyoEkran(this, ekran), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Runs after all three children are attached. The inventory and immersive mode follow once the
    // content is in place.
    setContentView(kok);
    uygulamalariYaz();
    tamEkran();
  }

  /** Tam ekran, çubuksuz: durum çubuğu + gezinme çubuğu gizli kalsın. */
  private void tamEkran() {
    // Catches any Throwable, so a platform that rejects these flags only produces a log line and
    // the activity keeps running.
    try {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_FULLSCREEN          // durum çubuğunu gizle
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // alttaki çubukları (geri/ev) gizle
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // kaydırınca da gizli kalsın
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    } catch (Throwable t) { Kutuk.yaz("tam ekran olmadı: " + Arac.kok(t), true); }
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) tamEkran(); // odak dönünce çubuk açılmışsa yeniden gizle
  }

  /**
   * Re-applies immersive mode, sets ekran.calis, and invalidates the view so it redraws after
   * coming back to the foreground.
   */
  @Override protected void onResume() {
    super.onResume();
    tamEkran();
    ekran.calis = true;
    ekran.invalidate();
    Kabarcik.bramerioAcildi(this);
    if (tv != null) tv.onPlan();
  }

  @Override protected void onPause() {
    // Reads the static Tv.acik flag first, so tv.arkaPlan is called only while it is set.
    // super.onPause runs last, after the view and Kabarcik have been told.
    if (Tv.acik) tv.arkaPlan(); // TV açıksa arka plana al
    ekran.calis = false;
    Kabarcik.bramerioKapandi(this);
    super.onPause();
  }

  // === AnaEkran.Eylem ===

  @Override public void onBackPressed() { // Geri: radyo açıksa önce radyoyu kapat, sonra AnaEkran'ın geri işlemini dene
    // Both conditions must hold: the static flag and a non-null instance from RadyoEkran.al().
    // Otherwise ekran.geri() gets the key, and only when it returns false does the default back
    // action finish the activity.
    if (RadyoEkran.acik && RadyoEkran.al() != null) RadyoEkran.al().kapat("geri tuşu");
    else if (!ekran.geri()) super.onBackPressed();
  }

  /**
   * Counter, log entry and message share the same number, so the photo taken next can be matched
   * to the log line.
   */
  @Override public void isaret() {
    isaretNo++;
    Kutuk.yaz("İŞARET " + isaretNo + " (kadran fotoğrafı)", true);
    mesaj("İşaret " + isaretNo + " kayda yazıldı — şimdi kadranı fotoğrafla");
  }

  @Override public void gizle() {
    mesaj("EV-BUDDY arka planda çalışmaya devam ediyor");
    // Passing true moves the whole task back even though this is not checked for a root activity.
    // The activity is paused, not finished, so onDestroy does not run here.
    moveTaskToBack(true);
  }

  @Override public void klima() { klimaAc(); }

  /**
   * Opens one fixed component through ac, which logs the attempt and reports a failed start.
   */
  @Override public void aa() {
    ac("AA", "Android Auto", "com.allgo.app.androidauto",
        "com.allgo.app.androidauto.ProjectionActivity");
  }

  /** Başlatılabilir uygulamaları ve SAIC paketlerinin dışa açık ekranlarını sürüm başına bir kez kütüğe döker. */
  private void uygulamalariYaz() {
    // Same preferences file that uygulama and ekranSec use for the picked screens.
    SharedPreferences sp = getSharedPreferences("nabiz", MODE_PRIVATE);
    // The listing runs once per stamp value BuildConfig.VERSION_NAME. The stamp is written only
    // after the whole listing succeeds, so a failed run is retried on the next launch.
    if (BuildConfig.VERSION_NAME.equals(sp.getString("uygListesi", ""))) return; // bu sürümde zaten döküldü
    try {
      PackageManager pm = getPackageManager();
      Intent q = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER);
      // Flags 0 return every activity that answers MAIN plus LAUNCHER, including this app's own.
      List<ResolveInfo> apps = pm.queryIntentActivities(q, 0);
      Kutuk.yaz("UYGULAMALAR (" + apps.size() + " başlatılabilir):", true);
      for (ResolveInfo r : apps)
        Kutuk.yaz("  uyg: " + r.loadLabel(pm) + " · "
            + r.activityInfo.packageName + "/" + r.activityInfo.name, true);
      // SAIC paketlerinin LAUNCHER'sız ama dışa açık ekranları da listelensin
      for (PackageInfo pi : pm.getInstalledPackages(0)) {
        // Only packages with this prefix are inspected. getInstalledPackages(0) does not fill in
        // activities, so each one is queried again with GET_ACTIVITIES. A package that fails there
        // is skipped and the rest continue.
        if (!pi.packageName.startsWith("com.saicmotor")) continue;
        PackageInfo det;
        try { det = pm.getPackageInfo(pi.packageName, PackageManager.GET_ACTIVITIES); }
        catch (Throwable t) { continue; }
        // activities is null for a package that declares none.
        if (det.activities == null) continue;
        for (ActivityInfo a : det.activities)
          if (a.exported)
            Kutuk.yaz("  saic ekran: " + a.loadLabel(pm) + " · "
                + a.packageName + "/" + a.name, true);
      }
      // kameralariYaz catches its own errors, so a failed camera listing still lets the stamp
      // below be written.
      kameralariYaz();
      sp.edit().putString("uygListesi", BuildConfig.VERSION_NAME).apply();
    } catch (Throwable t) {
      Kutuk.yaz("uygulama listesi yazılamadı: " + Arac.kok(t), true);
    }
  }

  /** Kamera kimliklerini, yönlerini ve YUV çıktı boylarını kütüğe yazar. */
  private void kameralariYaz() {
    try {
      CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
      // One failing getCameraCharacteristics call jumps to the catch and ends the listing for the
      // remaining ids.
      String[] ids = cm.getCameraIdList();
      Kutuk.yaz("KAMERALAR (" + ids.length + "):", true);
      for (String id : ids) {
        CameraCharacteristics cc = cm.getCameraCharacteristics(id);
        // LENS_FACING is logged as its raw Integer, or "null" when the key is absent.
        Integer yon = cc.get(CameraCharacteristics.LENS_FACING);
        android.hardware.camera2.params.StreamConfigurationMap map =
            cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Either the map or the YUV_420_888 size array can be null. Both cases are printed as "—".
        Size[] boy = map == null ? null : map.getOutputSizes(android.graphics.ImageFormat.YUV_420_888);
        Kutuk.yaz("  kamera " + id + ": yön " + yon
            + " · boylar " + (boy == null ? "—" : Arrays.toString(boy)), true);
      }
    } catch (Throwable t) {
      Kutuk.yaz("kamera listesi okunamadı: " + Arac.kok(t), true);
    }
  }

  @Override public void usb() { usbYaz(); }

  /** Etiketi klima/HVAC olan ilk başlatılabilir uygulamayı açar. */
  private void klimaAc() {
    try {
      PackageManager pm = getPackageManager();
      for (ResolveInfo r : pm.queryIntentActivities(
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
        String etiket = String.valueOf(r.loadLabel(pm)).toLowerCase(java.util.Locale.US);
        if (etiket.contains("hvac") || etiket.contains("klima")
            || etiket.contains("climate") || etiket.contains("air con")) {
          Kutuk.yaz("klima kısayolu: " + r.loadLabel(pm) + " · "
              + r.activityInfo.packageName + "/" + r.activityInfo.name, true);
          startActivity(new Intent(Intent.ACTION_MAIN)
              .setClassName(r.activityInfo.packageName, r.activityInfo.name)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          return;
        }
      }
      mesaj("Klima uygulaması bulunamadı");
    } catch (Throwable t) { mesaj("Klima açılamadı: " + Arac.kok(t)); }
  }

  /** Kayıt dosyalarını (EVB-OLCUM-/EVB-NABIZ-) yazılabilen ilk USB klasörüne kopyalar;
   *  arama dökümü kütüğe yazılır. */
  private void usbYaz() {
    // A LinkedHashSet drops duplicate paths and keeps insertion order, which is the trial order:
    // /storage entries first, then the app's secondary external dirs, then the fixed mount paths.
    java.util.LinkedHashSet<File> adaylar = new java.util.LinkedHashSet<>();
    StringBuilder tani = new StringBuilder();
    // /storage altını tara; döküm kütüğe gider
    tani.append("/storage=");
    // listFiles returns null when the directory cannot be read. That is recorded in tani, and no
    // entries are added.
    File[] st = new File("/storage").listFiles();
    tani.append(st == null ? "okunamadı" : st.length + " öğe");
    if (st != null) for (File f : st) {
      String ad = f.getName();
      if (ad.equals("emulated") || ad.equals("self")) continue;
      // Every remaining /storage entry becomes a candidate whether or not it is writable. The
      // (w)/(r) mark only goes into the diagnostic text.
      tani.append(' ').append(ad).append(f.canWrite() ? "(w)" : "(r)");
      adaylar.add(f);
    }
    // uygulamanın harici dizinleri
    try {
      // The primary external dir is left out by comparing it with getExternalFilesDir(null). Null
      // entries, which an unmounted volume can return, are skipped.
      File[] dirs = getExternalFilesDirs(null);
      File ana = getExternalFilesDir(null);
      if (dirs != null) for (File d : dirs)
        if (d != null && (ana == null || !d.equals(ana))) adaylar.add(d); // birincil dizin atlanır
      tani.append(" · uyg.klasör=").append(dirs == null ? 0 : dirs.length);
    } catch (Throwable t) { tani.append(" · uyg.klasör hata ").append(Arac.kok(t)); }
    // bilinen USB bağlama yolları
    String[] yollar = {"/mnt/media_rw", "/mnt/usb", "/mnt/udisk", "/udisk", "/mnt/usb_storage"};
    // For each fixed path that exists, every subdirectory is a candidate. The path itself is added
    // only if it is writable.
    for (String y : yollar) {
      File f = new File(y);
      if (!f.exists()) continue;
      File[] alt = f.listFiles();
      tani.append(" · ").append(y).append('=')
          .append(alt == null ? "okunamadı" : alt.length + " öğe");
      if (alt != null) for (File a : alt) if (a.isDirectory()) adaylar.add(a);
      if (f.canWrite()) adaylar.add(f);
    }
    Kutuk.yaz("USB arama: " + tani, true);
    // kayıt dosyalarını ilk yazılabilen adaya kopyala
    File kaynak = Kutuk.klasor();
    // If Kutuk.klasor() is null or unreadable, kayitlar is null and no folder receives any file,
    // so kopya stays 0.
    File[] kayitlar = kaynak == null ? null : kaynak.listFiles();
    int kopya = 0; String durum = "";
    // Candidates are tried in insertion order. The loop stops at the first folder that took every
    // file. A copy error stops that folder, counts none of it, and moves on to the next one.
    for (File d : adaylar) {
      int say = 0;
      if (kayitlar != null) for (File k : kayitlar) {
        String ad = k.getName();
        // Only files with these two prefixes are copied. Other files in the log folder are
        // ignored.
        if (!(ad.startsWith("EVB-OLCUM-") || ad.startsWith("EVB-NABIZ-"))) continue;
        // Both streams are closed by try-with-resources even on failure. A file of the same name
        // already in the target is overwritten.
        try (java.io.FileInputStream in = new java.io.FileInputStream(k);
             java.io.FileOutputStream out = new java.io.FileOutputStream(new File(d, ad))) {
          byte[] buf = new byte[8192]; int r;
          while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
          // sync forces the written bytes down to the device before the file is counted, so the
          // stick can be pulled after the success message.
          out.getFD().sync();
          say++;
        } catch (Throwable t) { durum = d + ": " + Arac.kok(t); Kutuk.yaz("USB " + durum, true); say = 0; break; }
      }
      // kopya is the count from the one folder that succeeded. If no file matches the prefixes,
      // say stays 0 everywhere and every candidate is visited without writing.
      if (say > 0) { kopya = say; Kutuk.yaz("USB'ye kopyalandı: " + say + " dosya → " + d.getPath(), true); break; }
    }
    // emulated dışı bir aday varsa bellek takılı sayılır
    boolean altYaygin = false;
    // The check is true as soon as any candidate lies outside /storage/emulated. For example, a
    // /storage entry for a mounted volume qualifies, while the app's emulated dirs do not.
    for (File a : adaylar) if (!a.getPath().startsWith("/storage/emulated")) { altYaygin = true; break; }
    // Three outcomes. With files copied, the count is shown. With nothing copied and only emulated
    // candidates, the user is told no stick is present. Otherwise the search dump and the last
    // copy error are shown.
    if (kopya > 0) mesaj("✅ USB'ye kopyalandı (" + kopya + " dosya) · belleği çıkarabilirsin");
    else if (!altYaygin) mesaj("ℹ️ Kayıt ünitede duruyor (kaybolmadı). USB bellek takılı değil — takıp yeniden bas.");
    else mesaj("⚠️ Belleğe kopyalanamadı · " + tani + (durum.isEmpty() ? "" : " · " + durum) + " — fotoğrafını çek");
  }

  private void mesaj(String s) { ekran.mesaj(s); }

  /** Kısayollar: {ad, arama kelimeleri..}. */
  static final String[][] KISAYOL = {
      {"360 Kamera", "360", "camera", "kamera", "avm", "panoram"},
      {"Şarj", "charge", "charging", "şarj"},
      {"Araç", "vehicleset", "vehicle set", "vehicle setting", "araç ayar"},
  };

  /** Bilinen ekranlar: {anahtar, ad, paket, sınıf}. */
  static final String[][] EKRAN = {
      {"ana", "Ana Ekran", "com.saicmotor.hmi.launcher", "com.saicmotor.hmi.launcher.ui.MainActivity"},
      {"ayar", "Ayarlar", "com.saicmotor.hmi.systemsettings", "com.saicmotor.hmi.systemsettings.SettingsActivity"},
      {"telefon", "Telefon", "com.saicmotor.hmi.btcall", "com.saicmotor.hmi.btcall.BtCallActivity"},
      {"sarj", "Şarj", "com.saicmotor.hmi.vehiclesettings",
          "com.saicmotor.hmi.vehiclesettings.chargemanagement.ui.ChargeManagementActivity"},
      {"arac", "Araç", "com.saicmotor.hmi.vehiclesettings",
          "com.saicmotor.hmi.vehiclesettings.vehicleconfig.ui.VehicleSettingsActivity"},
  };

  /** Ekran aramasının kelimeleri: {anahtar, anahtar kelimeler..}. */
  static final String[][] ARAMA = {
      {"ana", "launcher", "home", "ana ekran"},
      {"ayar", "systemsetting", "settings", "setting", "ayarlar"},
      {"telefon", "btcall", "bt call", "phone", "dialer", "telefon"},
      {"sarj", "chargemanagement", "charge", "charging", "şarj"},
      {"arac", "vehicleconfig", "vehicleset", "vehicle set", "vehicle setting", "araç ayar"},
  };

  /** Ekranı açar: önce kullanıcının seçtiği, sonra bilinen ekran; ikisi de yoksa ünitede arar. */
  @Override public void uygulama(String anahtar) {
    // Unknown keys return silently. The loop does not break, so a repeated key would resolve to
    // its last row.
    String[] e = null;
    for (String[] x : EKRAN) if (x[0].equals(anahtar)) e = x;
    if (e == null) return;
    PackageManager pm = getPackageManager();
    SharedPreferences sp = getSharedPreferences("nabiz", MODE_PRIVATE);
    // The stored value has the form "package/class". k > 0 requires a non-empty package part; for
    // "a.b/a.b.C", pkg is "a.b" and sinif is "a.b.C".
    String secili = sp.getString("ekran_" + anahtar, "");
    int k = secili.indexOf('/');
    if (k > 0) {
      String pkg = secili.substring(0, k), sinif = secili.substring(k + 1);
      if (ekranVar(pm, pkg, sinif)) { ac(e[1], e[1] + " (seçilen)", pkg, sinif); return; }
      // A stale choice is removed, so the next call goes straight to the fixed table entry.
      sp.edit().remove("ekran_" + anahtar).apply(); // seçilen ekran artık yok
    }
    if (ekranVar(pm, e[2], e[3])) { ac(e[1], e[1], e[2], e[3]); return; }
    Kutuk.yaz("kısayol " + e[1] + ": bilinen ekran bu ünitede YOK (" + e[2] + "/" + e[3]
        + ") → ünitede aranıyor", true);
    // Reached only when neither the stored choice nor the fixed component is present and enabled.
    ekranAra(anahtar, e[1]);
  }

  /** Etkinlik ve uygulaması bu ünitede var ve etkin mi. */
  private static boolean ekranVar(PackageManager pm, String pkg, String sinif) {
    // getActivityInfo throws for a missing component. The exception is caught and the method
    // returns false. Both the activity and its application must be enabled.
    try {
      ActivityInfo ai = pm.getActivityInfo(new ComponentName(pkg, sinif), 0);
      if (ai != null && ai.enabled && ai.applicationInfo != null && ai.applicationInfo.enabled) return true;
    } catch (Throwable t) { }
    return false;
  }

  /** Adayları toplar ve seçtirir; ayrı şarj ekranı yoksa araç ayarı ekranları önerilir. */
  private void ekranAra(String yuva, String etiket) {
    // When the "sarj" bucket finds nothing, the "arac" bucket is searched. A pick from that list
    // is still stored under "ekran_sarj".
    LinkedHashMap<String, String> adaylar = adayBul(yuva, etiket);
    if (adaylar.isEmpty() && yuva.equals("sarj")) {
      adaylar = adayBul("arac", etiket);
      if (!adaylar.isEmpty())
        Kutuk.yaz("kısayol " + etiket + ": ayrı şarj ekranı yok → araç ayarı ekranları önerildi", true);
    }
    // Also called with an empty map, and ekranSec then reports that nothing was found.
    ekranSec(yuva, etiket, adaylar);
  }

  /** Kovaya uyan ekranları "paket/sınıf" → etiket olarak toplar (en çok 10). */
  private LinkedHashMap<String, String> adayBul(String yuva, String etiket) {
    // Priority order: HOME activities (only for "ana"), then launcher matches, then exported
    // activities from the vendor group, then other packages, then system packages. The 10 limit
    // applies per group and during the final merge. HOME and launcher entries are added before any
    // check.
    LinkedHashMap<String, String> adaylar = new LinkedHashMap<>();
    String[] kova = null;
    // An unknown bucket leaves kova null, and the method returns an empty map.
    for (String[] x : ARAMA) if (x[0].equals(yuva)) kova = x;
    if (kova != null) {
      LinkedHashMap<String, String> grup1 = new LinkedHashMap<>(); // com.saicmotor paketleri
      LinkedHashMap<String, String> grup2 = new LinkedHashMap<>(); // diğer paketler
      LinkedHashMap<String, String> grup3 = new LinkedHashMap<>(); // sistem (com.android. / android)
      try {
        PackageManager pm = getPackageManager();
        // This app's own package is excluded from every source.
        String ben = getPackageName();
        // ana ekran için HOME etkinlikleri önce
        if (yuva.equals("ana")) for (ResolveInfo r : pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
          if (!r.activityInfo.packageName.equals(ben))
            adaylar.put(r.activityInfo.packageName + "/" + r.activityInfo.name,
                String.valueOf(r.loadLabel(pm)));
        }
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
          ActivityInfo ai = r.activityInfo;
          if (ai.packageName.equals(ben)) continue;
          String ad = String.valueOf(r.loadLabel(pm));
          // The match text joins the label, the class name and the package name, so a keyword in
          // any of them counts.
          if (eslesir(ad + " " + ai.name + " " + ai.packageName, kova))
            adaylar.put(ai.packageName + "/" + ai.name, ad);
        }
        // dışa açık ekranlar: com.saicmotor paketleri ve adı kovaya uyan paketler
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
          String p = pi.packageName;
          // A package is kept if it has the vendor prefix or if its own name matches a keyword.
          if (p.equals(ben) || (!p.startsWith("com.saicmotor") && !eslesir(p, kova))) continue;
          PackageInfo det;
          try { det = pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES); }
          catch (Throwable t) { continue; }
          if (det.activities == null) continue;
          // For example, "com.android.settings" and "android" go to grup3, the vendor prefix goes
          // to grup1, and anything else goes to grup2.
          LinkedHashMap<String, String> grup = p.startsWith("com.saicmotor") ? grup1
              : (!p.startsWith("com.android.") && !p.equals("android")) ? grup2 : grup3;
          for (ActivityInfo a : det.activities) {
            if (!a.exported || grup.size() >= 10) continue;
            String ad = String.valueOf(a.loadLabel(pm));
            String key = a.packageName + "/" + a.name;
            // Exported activities are matched on label and class name only, and keys already found
            // via HOME or launcher are skipped.
            if (eslesir(ad + " " + a.name, kova) && !adaylar.containsKey(key)) grup.put(key, ad);
          }
        }
      } catch (Throwable t) { Kutuk.yaz("kısayol " + etiket + ": arama hatası " + Arac.kok(t), true); }
      // break leaves only the inner loop. Once adaylar holds 10 entries, the later groups are
      // walked but add nothing.
      for (LinkedHashMap<String, String> grup : Arrays.asList(grup1, grup2, grup3))
        for (Map.Entry<String, String> e : grup.entrySet()) {
          if (adaylar.size() >= 10) break;
          if (!adaylar.containsKey(e.getKey())) adaylar.put(e.getKey(), e.getValue());
        }
    }
    return adaylar;
  }

  /** Ekran seçim diyaloğu: seçilen ekran saklanır ve açılır. */
  private void ekranSec(String yuva, String baslik, LinkedHashMap<String, String> adaylar) {
    StringBuilder liste = new StringBuilder();
    for (Map.Entry<String, String> c : adaylar.entrySet())
      liste.append(" | ").append(c.getValue()).append(" · ").append(c.getKey());
    Kutuk.yaz("kısayol " + baslik + ": " + adaylar.size() + " aday" + liste, true);
    if (adaylar.isEmpty()) { mesaj(baslik + " ekranı bu ünitede bulunamadı"); return; }
    // A fixed key list keeps the dialog's which index pointing at the same entry that built row i.
    List<String> anahtarlar = new ArrayList<>(adaylar.keySet());
    String[] satirlar = new String[anahtarlar.size()];
    for (int i = 0; i < satirlar.length; i++) {
      String s = anahtarlar.get(i);
      int k = s.indexOf('/');
      // Row format: label, class name after the last dot, a newline, then the package. For
      // "com.x.app/com.x.app.ui.Main" labelled "Home", the row is "Home  ·  Main" over
      // "com.x.app".
      satirlar[i] = adaylar.get(s) + "  ·  " + s.substring(s.lastIndexOf('.') + 1)
          + "\n" + s.substring(0, k);
    }
    try {
      new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(baslik + " — bu ünitede hangisi?")
          .setItems(satirlar, (d, which) -> {
            // The pick is stored as ekran_<yuva>, so the next uygulama call with this key opens it
            // directly while ekranVar still finds it.
            String sec = anahtarlar.get(which);
            int k = sec.indexOf('/');
            getSharedPreferences("nabiz", MODE_PRIVATE).edit()
                .putString("ekran_" + yuva, sec).apply();
            Kutuk.yaz("kısayol " + baslik + ": seçildi → " + sec, true);
            ac(baslik, adaylar.get(sec), sec.substring(0, k), sec.substring(k + 1));
          })
          .setNegativeButton("Vazgeç", null)
          .show();
    } catch (Throwable t) { mesaj(baslik + " açılamadı: " + Arac.kok(t)); }
  }

  /**
   * Out-of-range numbers are ignored. Number 0 shows Kamera.elleDegis() instead of launching when
   * both Kamera.yerel and Nabiz.olcumKanali() hold. Numbers 1 and 2 go through uygulama, so only 0
   * reaches the generic search below.
   */
  @Override public void kisayol(int no) {
    if (no < 0 || no >= KISAYOL.length) return;
    if (no == 0 && Kamera.yerel && Nabiz.olcumKanali()) { mesaj(Kamera.elleDegis()); return; }
    if (no == 1) { uygulama("sarj"); return; }
    if (no == 2) { uygulama("arac"); return; }
    String[] d = KISAYOL[no];
    try {
      PackageManager pm = getPackageManager();
      // 1) başlatıcı listesinde eşleşme varsa doğrudan aç
      for (ResolveInfo r : pm.queryIntentActivities(
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
        // Launcher entries are matched on their label alone, and the first hit in query order is
        // opened.
        String hepsi = String.valueOf(r.loadLabel(pm));
        if (eslesir(hepsi, d)) { ac(d[0], String.valueOf(r.loadLabel(pm)),
            r.activityInfo.packageName, r.activityInfo.name); return; }
      }
      // 2) yoksa saicmotor uygulamalarının dışa açık ekranlarında ara
      for (PackageInfo pi : pm.getInstalledPackages(0)) {
        if (!pi.packageName.startsWith("com.saicmotor")) continue;
        PackageInfo det;
        try { det = pm.getPackageInfo(pi.packageName, PackageManager.GET_ACTIVITIES); }
        catch (Throwable t) { continue; }
        if (det.activities == null) continue;
        for (ActivityInfo a : det.activities) {
          if (!a.exported) continue;
          // Exported activities are matched on the label plus the simple class name, for example
          // "Settings VehicleSettingsActivity".
          String ad = a.loadLabel(pm) + " " + a.name.substring(a.name.lastIndexOf('.') + 1);
          if (eslesir(ad, d)) { ac(d[0], ad, a.packageName, a.name); return; }
        }
      }
      Kutuk.yaz("kısayol " + d[0] + ": bulunamadı", true);
      mesaj(d[0] + " uygulaması bulunamadı — kütükteki uygulama listesinden doğrusu seçilecek");
    } catch (Throwable t) { mesaj(d[0] + " açılamadı: " + Arac.kok(t)); }
  }

  /**
   * Index 0 of d is the display name and is skipped. Both sides are lowercased with the Turkish
   * locale, which turns "I" into "ı", then "ı" is mapped to "i". So "Vehicle SETTING" becomes
   * "vehicle setting" and matches the keyword "vehicle setting".
   */
  private static boolean eslesir(String hepsi, String[] d) {
    String h = hepsi.toLowerCase(new java.util.Locale("tr", "TR")).replace("ı", "i");
    for (int i = 1; i < d.length; i++)
      if (h.contains(d[i].toLowerCase(new java.util.Locale("tr", "TR")).replace("ı", "i")))
        return true;
    return false;
  }

  /**
   * The attempt is logged before starting. Any start failure is logged and shown instead of
   * propagating, so callers can return right after calling this.
   */
  private void ac(String etiket, String ad, String pkg, String sinif) {
    Kutuk.yaz("kısayol " + etiket + ": " + ad + " · " + pkg + "/" + sinif, true);
    try { startActivity(new Intent(Intent.ACTION_MAIN).setClassName(pkg, sinif)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (Throwable t) {
      Kutuk.yaz("kısayol " + etiket + " açılamadı: " + Arac.kok(t), true);
      mesaj(etiket + " açılamadı: " + Arac.kok(t));
    }
  }

  /**
   * Clears calis and calls Kayit.dur with a reason before super.onDestroy.
   */
  @Override protected void onDestroy() {
    ekran.calis = false;
    Kayit.dur("ekran kapandı");
    super.onDestroy();
  }
}
