package com.bramerio.unite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyEvent;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import ag.UniteAgi;
import araba.Araba;
import kodlayici.Kodlayici;
import oturum.Calar;
import oturum.Kopru;
import oturum.Odak;
import ses.Cikis;
import sunucu.Sunucu;

/**
 * Başlatıcı: ünitenin yerine Robolectric. Sunucu yerine geçeni ve uygulamayı (OlcumActivity ile Android'in
 * başlattığı gibi Nabız hizmeti) açar, yerel grafik kipinde çizer ve standart girdiden komut alır:
 *   dokun X Y · bas X Y (uzun) · yaz METİN · geri · bekle MS · resim DOSYA.png
 *   arac SIRA DEĞER (Arac.DEGERLER sırası; "-" siler) · konum ENLEM BOYLAM [km/s [yön°]] · kutuk [N] · cik
 *   telefon 1|0 (eşli telefon bağlanır / kopar)
 *   calar PAKET SANATÇI|PARÇA|… (başka uygulamanın çaları çalar; "calar -" kapatır)
 *   yolsesi SN (başka uygulamanın yol tarifi sesi SN sn geçici ses odağını alır) · direksiyon ileri|geri|oynat
 *   ozellik AD DEĞER (sistem özelliği, ör. arcsoft.avm.mCurCarGear) · simge (EV-BUDDY simgesi: ekran öne gelir)
 *   uydu GÖRÜLEN KULLANILAN (her konumla uydu durumu) · ag tamam|internetsiz|yok (aracın ağı) · uyku SN (ünite uyur)
 * X Y tasarım koordinatıdır (1920×720). Yeni kurulum gibi başlar (etkinleştirme sorusu); -Detkin=1 ile önceden
 * etkinleştirilmiş bir ünite gibi (Etkin'in kabul edilen koddan sonra yazdığı ayar). Ünite açılırken sistem açılış
 * yayınını gönderir (AcilisAlici Nabız'ı başlatır), ekranı sonra başlatıcı açar.
 * Uygulamanın açtığı her ekran "ekran: paket/sınıf" diye yazılır; başka uygulamanın ekranı açılınca ya da görev
 * arkaya alınınca (Gizle) ekran arka plana geçer, resim o zaman yalnız üstteki pencereleri (kabarcık) çizer, dokun
 * yalnız onlara ulaşır. USB bellek /storage/1A2B-3C4D altında da görünür.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = {Araba.Baglanti.class, Araba.Ozellikler.class,
        Kodlayici.class, Baslat.Usb.class, Baslat.Kurucu.class, Baslat.TusAdi.class, Odak.class, Cikis.Gorsel.class,
        Baslat.Konusma.class, Baslat.Bildirim.class})
public class Baslat {

    public static void main(String[] a) {
        org.junit.runner.Result r = JUnitCore.runClasses(Baslat.class);
        r.getFailures().forEach(h -> System.out.println("? " + h.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private Activity akt;
    private ActivityController<OlcumActivity> kontrol;
    private boolean onde = true;
    private AnaEkran ekran;
    private ServiceController<Nabiz> hizmet;
    private static Baslat unite;    // kurucunun yayını ana iş parçacığında buradan
    private int istek;
    private Calar calar;   // başka uygulamanın çaları (stubs/oturum)

    @Test
    public void calis() throws Exception {
        Sunucu.baslat(new File(System.getProperty("veri", "target/baslat-veri")));
        storage();
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        unite = this;
        // Ünite izinleri verir; -Detkin=1 ise daha önce etkinleştirilmiş ünite ayarı (Etkin'in kendi yazdığı gibi)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        if ("1".equals(System.getProperty("etkin")))
            app.getSharedPreferences("nabiz", Context.MODE_PRIVATE).edit().putInt("etkin", 1).commit();
        bluetooth(app);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        UniteAgi.arabaAgi(app);   // varsayılan ağ aracın ağı (doğrulanmış); ag komutu değiştirir
        bellek(app);
        ozellikler();
        oturumHizmeti(app);
        Cikis.ac();   // ses çıkışı: AudioTrack'lere yazılan, Visualizer'ın duyduğu
        yayin(Intent.ACTION_BOOT_COMPLETED);
        aracUygulamalari(app);
        kontrol = Robolectric.buildActivity(OlcumActivity.class).setup();
        akt = kontrol.get();
        ekran = (AnaEkran) ((ViewGroup) ((ViewGroup) akt.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        hizmeteIlet();
        bekle(500);
        System.out.println("hazır");

        BufferedReader girdi = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String satir; (satir = girdi.readLine()) != null; ) {
            String[] k = satir.trim().split("\\s+", 2);
            String arg = k.length > 1 ? k[1] : "";
            try {
                switch (k[0]) {
                    case "": continue;
                    case "dokun": dokun(sayilar(arg), 50); break;
                    case "bas": dokun(sayilar(arg), 800); break;
                    case "yaz": yaz(arg); break;
                    case "geri": tus(KeyEvent.KEYCODE_BACK); break;
                    case "bekle": bekle(Long.parseLong(arg)); break;
                    case "resim": resim(arg); break;
                    case "arac": arac(arg.split("\\s+")); break;
                    case "konum": konum(sayilar(arg)); break;
                    case "calar": calar(arg); break;
                    case "yolsesi": yolsesi(Long.parseLong(arg)); break;
                    case "direksiyon": direksiyon(arg); break;
                    case "kutuk": kutuk(arg.isEmpty() ? 20 : Integer.parseInt(arg)); break;
                    case "telefon": telefon(arg.equals("1")); break;
                    case "uydu": uydu = sayilar(arg); break;
                    case "uyku": uyku(Long.parseLong(arg)); break;
                    case "ag": UniteAgi.ag(app, arg); break;
                    case "ozellik": ShadowSystemProperties.override(arg.split("\\s+", 2)[0], arg.split("\\s+", 2)[1]); ozellikler(); break;
                    case "simge": app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); break;
                    case "cik": return;
                    default: System.out.println("? bilinmeyen komut: " + k[0]); continue;
                }
                shadowOf(Looper.getMainLooper()).idle();
                ekranlar();
                System.out.println("tamam");
            } catch (Exception e) {
                System.out.println("? " + e.getMessage());
            }
        }
    }

    /** Sistemin uygulamaya gönderdiği yayın (açılış, paket güncellendi); alıcının başlattığı hizmet çalışır. */
    private void yayin(String eylem) {
        app.sendBroadcast(new Intent(eylem).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        hizmeteIlet();
    }

    /** Başlatılan Nabız istekleri tek çalışan hizmete ulaşır (ilki onu kurar). */
    private void hizmeteIlet() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            hizmet = (hizmet == null ? Robolectric.buildService(Nabiz.class, i).create() : hizmet.withIntent(i))
                    .startCommand(0, ++istek);
    }

    private static float[] sayilar(String s) {
        String[] p = s.split("\\s+");
        float[] f = new float[p.length];
        for (int i = 0; i < p.length; i++) f[i] = Float.parseFloat(p[i]);
        return f;
    }

    /** En üstteki açık diyalog (yoksa null). */
    private static Dialog diyalog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Diyalog pencereleri ekranın ortasına konar: sol üst köşesi. */
    private float[] diyalogYeri(View v) {
        return new float[] {(ekran.getWidth() - v.getWidth()) / 2f, (ekran.getHeight() - v.getHeight()) / 2f};
    }

    /** Tasarım koordinatında dokunuş; süre ms kadar basılı tutulur (zaman ilerler). */
    private void dokun(float[] xy, long sure) {
        float[] p = ekran.pikselden(xy[0], xy[1], xy[0], xy[1]);
        Dialog d = diyalog();
        View hedef = d != null ? d.getWindow().getDecorView() : akt.getWindow().getDecorView();
        if (d != null) { float[] o = diyalogYeri(hedef); p[0] -= o[0]; p[1] -= o[1]; }
        else if (!onde) {   // arka planda: dokunuş üstteki pencereye (kabarcık) gider, yoksa öndeki başka uygulamaya
            hedef = null;
            for (View v : ustler()) {
                WindowManager.LayoutParams l = (WindowManager.LayoutParams) v.getLayoutParams();
                if (p[0] >= l.x && p[0] < l.x + v.getWidth() && p[1] >= l.y && p[1] < l.y + v.getHeight()) {
                    hedef = v; p[0] -= l.x; p[1] -= l.y;
                }
            }
            if (hedef == null) return;
        }
        long t = SystemClock.uptimeMillis();
        hedef.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        ShadowLooper.idleMainLooper(sure, TimeUnit.MILLISECONDS);
        hedef.dispatchTouchEvent(MotionEvent.obtain(t, t + sure, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    /** Odaktaki yazı alanına (diyalogda ya da ekranda) yazar. */
    private void yaz(String s) {
        Dialog d = diyalog();
        View o = d != null ? d.getCurrentFocus() : akt.getCurrentFocus();
        if (!(o instanceof EditText)) throw new IllegalStateException("odakta yazı alanı yok");
        EditText e = (EditText) o;
        e.getText().insert(Math.max(0, e.getSelectionStart()), s);
    }

    private void tus(int kod) {
        Dialog d = diyalog();
        for (int eylem : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent k = new KeyEvent(eylem, kod);
            if (d != null) d.dispatchKeyEvent(k); else akt.dispatchKeyEvent(k);
        }
    }

    private Canvas kare;   // ekranın karesi: Robolectric pencereyi kendiliğinden çizmez, ünitedeki gibi bekle çizer

    /** Zaman gerçek zamanla birlikte ilerler: arka plan işleri (ağ) de yetişir, pencere her adımda çizilir. */
    private void bekle(long ms) throws InterruptedException {
        View kok = akt.getWindow().getDecorView();
        if (kare == null) kare = new Canvas(Bitmap.createBitmap(kok.getWidth(), kok.getHeight(), Bitmap.Config.ARGB_8888));
        for (long g = 0; g < ms; g += 50) {
            ShadowLooper.idleMainLooper(Math.min(50, ms - g), TimeUnit.MILLISECONDS);
            if (onde) kok.draw(kare);   // arka planda önde başka uygulama: pencere çizilmez
            Thread.sleep(Math.min(50, ms - g));
        }
    }

    /** Ekran görüntüsü: etkinlik penceresi, üstünde (varsa) ortalanmış diyalog. */
    private void resim(String dosya) throws Exception {
        View kok = akt.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(kok.getWidth(), kok.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (onde) kok.draw(c); else c.drawColor(0xFF20262E);   // arka planda: önde başka uygulama
        Dialog d = diyalog();
        if (d != null) {
            View v = d.getWindow().getDecorView();
            float[] o = diyalogYeri(v);
            c.drawColor(0x99000000);
            c.translate(o[0], o[1]);
            v.draw(c);
        }
        ustPencereler(c);
        try (FileOutputStream o = new FileOutputStream(dosya)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** Araç değeri: Arac.DEGERLER sırası ve değer; türü özelliğin kimliğinden. */
    private static void arac(String[] a) {
        int id = Arac.DEGERLER[Integer.parseInt(a[0])].id;
        Object v = a[1].equals("-") ? null : Arac.tur(id) == Integer.class ? (Object) Integer.parseInt(a[1])
                : (Object) Float.parseFloat(a[1]);
        Araba.koy(id, v);
    }

    private float[] uydu;          // GNSS alıcısının her konumla bildirdiği {görülen, kullanılan} uydu
    private boolean gnssBasladi;

    /** GPS konumu: enlem, boylam, isteğe bağlı hız (km/s) ve yön. GNSS motoru ilk konumla başlar ve ilk konumu
     *  (açılıştan beri ms) bildirir; uydu verildiyse her konumla uydu durumu da gelir. */
    private void konum(float[] f) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(f[0]);
        l.setLongitude(f[1]);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (f.length > 2) l.setSpeed(f[2] / 3.6f);
        if (f.length > 3) l.setBearing(f[3]);
        org.robolectric.shadows.ShadowLocationManager lm = shadowOf((LocationManager) akt.getSystemService(Context.LOCATION_SERVICE));
        if (!gnssBasladi) {
            gnssBasladi = true;
            lm.simulateGnssStatusStarted();
            lm.simulateGnssStatusFirstFix((int) SystemClock.elapsedRealtime());
        }
        if (uydu != null) {
            GnssStatus.Builder g = new GnssStatus.Builder();
            for (int i = 0; i < uydu[0]; i++)
                g.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 35, 40, i * 30, true, true, i < uydu[1], false, 0, false, 0);
            lm.simulateGnssStatus(g.build());
        }
        lm.simulateLocation(l);
    }

    /** Ünite uyur: ekran kapanır, SN saniye (gerçek zamanla) geçerken işlemci durur (hiçbir tur çalışmaz), sonra ekran
     *  açılır. */
    private void uyku(long sn) throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(sn * 1000);
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(sn));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    private BluetoothDevice telefon;

    /** Ünitenin Bluetooth'u: manifestin istediği izinler (BLUETOOTH, BLUETOOTH_ADMIN kurulumda verilir; hedef 30'da
     *  BLUETOOTH_CONNECT BLUETOOTH'tan ayrılan izin olarak onunla verilir) ve eşli, bağlı olmayan bir telefon. */
    private void bluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        telefon = a.getRemoteDevice("5C:E9:1E:42:7A:10");
        shadowOf(telefon).setName("Ayşe'nin telefonu");
        shadowOf(telefon).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        shadowOf(telefon).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(a).setBondedDevices(Set.of(telefon));
    }

    /** Telefon bağlanır ya da kopar: bağlı durumu ve sistemin ACL yayını. */
    private void telefon(boolean bagli) {
        shadowOf(telefon).setConnected(bagli);
        akt.sendBroadcast(new Intent(bagli ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, telefon), Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Bugünkü kütüğün son n satırı. */
    private static void kutuk(int n) throws Exception {
        File f = new File(Kutuk.klasor(), Kutuk.ON_EK
                + new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date()) + ".txt");
        List<String> s = f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
        for (String x : s.subList(Math.max(0, s.size() - n), s.size())) System.out.println(x);
    }

    /** Aracın başlatıcıdaki uygulamaları {etiket, paket, sınıf}: klima, 360 kamera, şarj ve araç ayarı. */
    private static final String[][] BASLATICI = {
        {"Klima (HVAC)", "com.saicmotor.hmi.hvac", "com.saicmotor.hmi.hvac.HvacActivity"},
        {"360 Kamera", "com.saicmotor.hmi.avm", "com.saicmotor.hmi.avm.AvmActivity"},
        {"Şarj", "com.saicmotor.hmi.vehiclesettings",
            "com.saicmotor.hmi.vehiclesettings.chargemanagement.ui.ChargeManagementActivity"},
        {"Vehicle Settings", "com.saicmotor.hmi.vehiclesettings",
            "com.saicmotor.hmi.vehiclesettings.vehicleconfig.ui.VehicleSettingsActivity"},
    };

    /** Ünitede kurulu aracın ekranları: OlcumActivity.EKRAN'ın bilinen ekranları ve BASLATICI. */
    private static void aracUygulamalari(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String[] e : OlcumActivity.EKRAN) ekranKur(pm, e[1], e[2], e[3]);
        ekranKur(pm, "Android Auto", "com.allgo.app.androidauto", "com.allgo.app.androidauto.ProjectionActivity");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] e : BASLATICI) pm.addIntentFilterForActivity(ekranKur(pm, e[0], e[1], e[2]), f);
    }

    private static ComponentName ekranKur(ShadowPackageManager pm, String etiket, String paket, String sinif) {
        ComponentName c = new ComponentName(paket, sinif);
        ActivityInfo a = pm.addActivityIfNotPresent(c);
        a.exported = true;
        a.nonLocalizedLabel = etiket;
        return c;
    }

    /** Uygulamanın başlattığı ekranlar yazılır: kendi ekranı öne gelir, başkasınınki bizimkini arka plana alır
     *  (görevini arkaya alması da). */
    private void ekranlar() {
        PackageManager pm = app.getPackageManager();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) { izinVer(i); continue; }
            ComponentName c = i.getComponent();
            ResolveInfo r = c == null ? pm.resolveActivity(i, 0) : null;
            if (r != null) c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            try { pm.getActivityInfo(c, 0); } catch (Exception e) { System.out.println("ekran yok: " + i); continue; }
            System.out.println("ekran: " + c.getPackageName() + "/" + c.getClassName());
            oneGec(c.getPackageName().equals(app.getPackageName()));
        }
        if (shadowOf(akt).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(akt), "isTaskMovedToBack", false);
            oneGec(false);
        }
    }

    /** Sistemin izin penceresi, kullanıcı izin verince: istenenler verilir. */
    private void izinVer(Intent i) {
        String[] izinler = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(izinler);
        for (String p : izinler) System.out.println("izin: " + p + " → verildi");
    }

    /** Etkinlik öne gelir (yeniden başlar) ya da arka plana geçer (durur). */
    private void oneGec(boolean on) {
        if (on == onde) return;
        onde = on;
        if (on) kontrol.restart().resume(); else kontrol.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Uygulamanın öteki uygulamaların üstüne eklediği pencereler (kabarcık). */
    private List<View> ustler() {
        List<View> l = new java.util.ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(akt.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) l.add(v);
        return l;
    }

    /** Üstteki pencereler yerlerinde çizilir. */
    private void ustPencereler(Canvas c) {
        for (View v : ustler()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            c.save();
            c.translate(p.x, p.y);
            v.draw(c);
            c.restore();
        }
    }

    /** Ünitenin belleği ve takılı USB bellek: boş yerleri makinenin diskinden (Robolectric'in StatFs'i yer yok der). */
    private static void bellek(Application app) {
        for (File d : app.getExternalFilesDirs(null)) {
            int bos = (int) (d.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(d, (int) (d.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), bos, bos);
        }
    }

    /** Ünitenin sistem özellikleri getprop'a (stubs/bin/getprop): target/baslat-ozellik, "[ad]: [değer]" satırları. */
    private static void ozellikler() throws IOException {
        java.util.Properties p = ReflectionHelpers.callStaticMethod(ShadowSystemProperties.class, "loadProperties");
        StringBuilder s = new StringBuilder();
        new java.util.TreeMap<>(p).forEach((k, v) -> s.append('[').append(k).append("]: [").append(v).append("]\n"));
        Files.writeString(java.nio.file.Paths.get("target/baslat-ozellik"), s);
    }

    /** Takılı USB bellek ünitede /storage/<kimlik> altında da görünür: başlatıcı (kök) bağlar, bitince kaldırır. */
    private static void storage() throws IOException {
        java.nio.file.Path st = java.nio.file.Paths.get("/storage"), usb = st.resolve("1A2B-3C4D");
        boolean yeni = !Files.isDirectory(st);
        Files.createDirectories(st);
        Files.deleteIfExists(usb);
        Files.createSymbolicLink(usb, Files.createDirectories(java.nio.file.Paths.get("target/baslat-usb")).toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { Files.deleteIfExists(usb); if (yeni) Files.deleteIfExists(st); } catch (IOException ignored) {}
        }));
    }

    /** Takılı USB bellek (target/baslat-usb): Android'in uygulamaya birimde verdiği klasör, birincilden sonra. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Usb extends ShadowContextImpl {
        @Implementation @Override protected File[] getExternalFilesDirs(String tur) {
            File d = new File("target/baslat-usb/Android/data/" + RuntimeEnvironment.getApplication().getPackageName()
                    + "/files" + (tur == null ? "" : "/" + tur)).getAbsoluteFile();
            d.mkdirs();
            return new File[] {getExternalFilesDir(tur), d};
        }
    }

    /** Ünitenin konuşma motoru: başlatılınca başarı bildirir (Türkçe kurulu), söylediği her metni "ses: …" yazar. */
    @Implements(TextToSpeech.class)
    public static class Konusma extends ShadowTextToSpeech {
        @Implementation @Override protected int initTts() {
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation @Override protected int speak(CharSequence metin, int kuyruk, Bundle b, String kimlik) {
            System.out.println("ses: " + metin);
            return super.speak(metin, kuyruk, b, kimlik);
        }
    }

    /** Ünitenin bildirim alanı: uygulamanın gönderdiği ya da güncellediği her bildirim "bildirim: başlık · metin". */
    @Implements(NotificationManager.class)
    public static class Bildirim extends ShadowNotificationManager {
        @Implementation @Override protected void notify(String etiket, int kimlik, Notification n) {
            System.out.println("bildirim: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            super.notify(etiket, kimlik, n);
        }
    }

    /** Ünitenin paket kurucusu: oturuma yazılan paketi okur; bu uygulamanın paketiyse kuruldu, değilse geçersiz der.
     *  Sonucu Android gibi oturumun alıcısına bildirir; kurulunca uygulamaya MY_PACKAGE_REPLACED gönderir. */
    @Implements(PackageInstaller.Session.class)
    public static class Kurucu extends ShadowPackageInstaller.ShadowSession {
        private File apk;

        @Implementation @Override protected OutputStream openWrite(String ad, long bas, long boy) throws IOException {
            apk = RuntimeEnvironment.getTempDirectory().createIfNotExists("kurulum").resolve(ad).toFile();
            return new FileOutputStream(apk);
        }

        @Implementation @Override protected void commit(IntentSender alici) {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo p = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            boolean olur = p != null && p.packageName.equals(app.getPackageName());
            Intent sonuc = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                    olur ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, olur ? "INSTALL_SUCCEEDED"
                            : "INSTALL_FAILED_INVALID_APK: " + (p == null ? "paket okunamadı" : p.packageName));
            try {
                alici.sendIntent(app, 0, sonuc, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
            if (olur) new Handler(Looper.getMainLooper()).post(() -> unite.yayin(Intent.ACTION_MY_PACKAGE_REPLACED));
        }
    }

    /**
     * Sistemin medya oturumu hizmeti (Robolectric'inki oturum listelemez, komut iletmez): uygulamanın açtığı her
     * oturumun kumandası oturum etkinken getActiveSessions listesindedir, oturumun yayınladığını gösterir ve
     * komutlarını oturumun geri çağrısına iletir (Kopru); oturum bırakılınca listeden düşer. Medya tuşlarını alan
     * oturum etkin olunca ünitenin medya tuşu yoluna girer (Odak.tuslar).
     */
    private static void oturumHizmeti(Application app) {
        List<MediaController> etkin = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "controllers");
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService",
                ReflectionHelpers.createDelegatingProxy(ISessionManager.class, new Object() {
            public ISession createSession(String paket, ISessionCallback cb, String ad, Bundle b, int kullanici) {
                ISessionController uc = ReflectionHelpers.createDelegatingProxy(ISessionController.class, new Kopru(cb));
                MediaController k = new MediaController(app, new MediaSession.Token(Process.myUid(), uc));
                shadowOf(k).setPackageName(paket);
                return ReflectionHelpers.createDelegatingProxy(ISession.class, new Object() {
                    int bayrak;
                    public ISessionController getController() { return uc; }
                    public void setFlags(int b) { bayrak = b; }
                    public void setActive(boolean a) {
                        etkin.remove(k);
                        Odak.tuslar.remove(k);
                        if (a) etkin.add(k);
                        if (a && (bayrak & MediaSession.FLAG_HANDLES_MEDIA_BUTTONS) != 0) Odak.tuslar.add(k);
                    }
                    public void setMetadata(MediaMetadata m, long sure, String tanim) { shadowOf(k).setMetadata(m); }
                    public void setPlaybackState(PlaybackState d) { shadowOf(k).setPlaybackState(d); }
                    public void destroySession() { etkin.remove(k); Odak.tuslar.remove(k); }
                });
            }
        }));
    }

    /** Başka uygulamanın çaları: "PAKET SANATÇI|PARÇA|…" çalmaya başlar, "-" kapatır. */
    private void calar(String a) {
        if (calar != null) calar.kapat();
        calar = null;
        if (a.equals("-")) return;
        String[] k = a.split("\\s+", 2), p = k[1].split("\\|");
        calar = new Calar(app, k[0], p[0], Arrays.copyOfRange(p, 1, p.length));
    }

    /** Başka uygulamanın yol tarifi sesi: sn saniye geçici ses odağını alır, sonra bırakır. */
    private void yolsesi(long sn) {
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioFocusRequest r = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build())
                .setOnAudioFocusChangeListener(f -> {}).build();
        am.requestAudioFocus(r);
        new Handler(Looper.getMainLooper()).postDelayed(() -> am.abandonAudioFocusRequest(r), sn * 1000);
    }

    /** Tuş kodunun adı (KeyEvent.keyCodeToString): Robolectric'in KeyEvent'i bilmez, sayıyı yazar; ünite KeyEvent'in
     *  KEYCODE_ adını verir. */
    @Implements(KeyEvent.class)
    public static class TusAdi extends ShadowKeyEvent {
        @Implementation protected static String nativeKeyCodeToString(int kod) {
            for (java.lang.reflect.Field f : KeyEvent.class.getFields())
                if (f.getName().startsWith("KEYCODE_") && kod == (int) ReflectionHelpers.getStaticField(f))
                    return f.getName().substring("KEYCODE_".length());
            return null;
        }
    }

    /** Direksiyonun medya tuşu (basılıp bırakılır), ünitenin medya tuşlarını yönlendirdiği oturuma. */
    private static void direksiyon(String ne) {
        int kod = ne.equals("ileri") ? KeyEvent.KEYCODE_MEDIA_NEXT : ne.equals("geri") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                : ne.equals("oynat") ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE : 0;
        if (kod == 0) throw new IllegalArgumentException("direksiyon ileri|geri|oynat");
        long t = SystemClock.uptimeMillis();
        for (int eylem : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            if (!Odak.tus(new KeyEvent(t, t, eylem, kod, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD)))
                throw new IllegalStateException("medya tuşunu alan oturum yok");
    }
}
