/*
 * Runs a small HTTP server on the unit that serves an upload page to a phone on the same Wi-Fi and
 * saves one video at a time into the app's external files folder. baslat opens the listening
 * socket and picks a new four-digit pin, and each accepted connection gets its own thread in
 * istek. istek reads the headers, serves the page on GET, and on POST /yukle checks X-Pin, claims
 * the shared suruyor flag, then streams the body in receiveVideo. Progress, completion and errors
 * reach a Dinleyici on the main thread. durdur postpones closing while an upload runs by setting
 * kapat, which the upload's finally block acts on.
 */
package com.bramerio.unite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Telefondan videoyu aynı Wi-Fi üzerinden araca doğrudan yollar. İnternet kullanılmaz.
 */
final class TvGonder {
    /**
     * Used both for the ServerSocket and in the URL built by adres.
     */
    static final int PORT = 8642;
    /** ünitede tutulacak en fazla video sayısı */
    static final int TUT = 3;
    /** telefonun tarayıcısında açılan yükleme sayfası */
    static final String SAYFA = "<!doctype html><html lang=tr><head><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<title>EV-BUDDY · video gönder</title><style>"
            + "body{font-family:sans-serif;background:#0f0b1f;color:#fff;margin:0;padding:24px;text-align:center}"
            + "h1{font-size:22px;color:#ec4899}label,button{display:block;width:100%;box-sizing:border-box;"
            + "margin:14px 0;padding:18px;border-radius:14px;font-size:19px;border:0}"
            + "label{background:#1f1840;border:2px dashed #ec4899}"
            + "button{background:#ec4899;color:#fff;font-weight:bold}button:disabled{opacity:.4}"
            + "input[type=file]{display:none}#pin{font-size:26px;width:140px;text-align:center;"
            + "letter-spacing:6px;padding:10px;border-radius:10px;border:0}"
            + "#bar{height:18px;background:#1f1840;border-radius:9px;overflow:hidden;margin-top:18px}"
            + "#dol{height:100%;width:0;background:#00e676}#d{margin-top:14px;font-size:17px;min-height:48px}"
            + "small{color:#aaa}</style></head><body>"
            + "<h1>📱 → 🚗 EV-BUDDY'ye video gönder</h1>"
            + "<div id=pk>Ünitedeki şifre: <input id=pin inputmode=numeric maxlength=4></div>"
            + "<label for=f id=fl>🎬 Video seç</label><input id=f type=file accept='video/*'>"
            + "<button id=g disabled>Üniteye gönder</button>"
            + "<div id=bar><div id=dol></div></div><div id=d></div>"
            + "<small>İnternet kullanılmaz: video telefonun hotspot'u üzerinden doğrudan araca gider.<br>"
            + "Araç dururken izlenir.</small><script>"
            + "var q=new URLSearchParams(location.search),p=q.get('p')||'',"
            + "P=document.getElementById('pin'),F=document.getElementById('f'),"
            + "G=document.getElementById('g'),D=document.getElementById('d'),"
            + "B=document.getElementById('dol');P.value=p;if(p.length==4)"
            + "document.getElementById('pk').style.display='none';"
            + "F.onchange=function(){if(F.files[0]){document.getElementById('fl').textContent="
            + "'🎬 '+F.files[0].name+' ('+(F.files[0].size/1e6).toFixed(0)+' MB)';G.disabled=false;}};"
            + "G.onclick=function(){var f=F.files[0];if(!f)return;G.disabled=true;"
            + "D.textContent='Gönderiliyor…';var x=new XMLHttpRequest();x.open('POST','/yukle');"
            + "x.setRequestHeader('X-Pin',P.value);x.setRequestHeader('X-Ad',encodeURIComponent(f.name));"
            + "var t0=Date.now();x.upload.onprogress=function(e){if(e.lengthComputable){"
            + "var y=e.loaded/e.total*100,s=(Date.now()-t0)/1000;B.style.width=y+'%';"
            + "D.textContent='%'+y.toFixed(0)+' · '+(e.loaded/1e6/Math.max(s,.1)).toFixed(1)+' MB/sn';}};"
            + "x.onload=function(){if(x.status==200){B.style.width='100%';"
            + "D.textContent='✅ Gitti! Ünitede Park TV › Listem\\'de oynuyor.';}"
            + "else{D.textContent='⛔ '+x.responseText;G.disabled=false;}};"
            + "x.onerror=function(){D.textContent='⛔ Bağlantı koptu — telefon ve ünite aynı Wi-Fi\\'de mi?';"
            + "G.disabled=false;};x.send(f);};</script></body></html>";

    /**
     * suruyor is true while an upload writes to disk; kapat asks for the server to close. Both are
     * changed under the class lock.
     */
    private static volatile boolean suruyor, kapat;
    /**
     * Null when not listening; baslat treats a non-null value as already running.
     */
    private static ServerSocket serverSocket;
    /**
     * Empty until the first baslat; read both by adres and by the POST check.
     */
    private static String pin = "";
    /**
     * Lets worker threads post Dinleyici callbacks so they run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every call to these methods is posted through mainHandler.
     */
    interface Dinleyici {
        void ilerleme(String ad, long gelen, long toplam);
        void bitti(File dosya, String ad, File[] silinen);
        void hata(String msg);
    }

    static String pin() { return pin; }

    /** WiFi arayüzünün (wlan…) IP'si; yoksa ilk yerel ağ adresi */
    static String ip() {
        try {
            String yedek = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    if (ni.getName().startsWith("wlan")) return a.getHostAddress();
                    if (yedek == null && a.isSiteLocalAddress()) yedek = a.getHostAddress();
                }
            }
            return yedek;
        } catch (Throwable t) { return null; }
    }

    static String adres(String ip) { return "http://" + ip + ":" + PORT + "/?p=" + pin; }

    /**
     * Encodes with a 2-module margin at boyut by boyut and maps set modules to opaque black and
     * the rest to opaque white. Pixels are stored row-major at y*w+x. Returns null on any failure.
     */
    static Bitmap karekod(String metin, int boyut) {
        try {
            Map<EncodeHintType, Object> h = new EnumMap<>(EncodeHintType.class);
            h.put(EncodeHintType.MARGIN, 2);
            BitMatrix m = new QRCodeWriter().encode(metin, BarcodeFormat.QR_CODE, boyut, boyut, h);
            int w = m.getWidth(), yk = m.getHeight();
            int[] px = new int[w * yk];
            for (int y = 0; y < yk; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(px, w, yk, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) { return null; }
    }

    /** sunucuyu açar ve yeni 4 haneli şifre üretir */
    static synchronized boolean baslat(Context ctx, Dinleyici dl) {
        // When already open, this only clears a pending kapat, so a close requested during an
        // upload is cancelled and the pin stays the same.
        if (serverSocket != null) { kapat = false; return true; }   // gönderim sürerken durdurulduysa açık kalsın
        try {
            kapat = false;
            // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 becomes "0042".
            pin = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
            // Throws if the port is taken; the catch below then resets serverSocket to null.
            final ServerSocket ss = serverSocket = new ServerSocket(PORT);
            Thread t = new Thread(() -> {
                // accept throws once the socket is closed; kapat keeps that expected exit out of
                // the log.
                while (!ss.isClosed()) {   // kapanma yalnız bekliyorsa dinlemeyi bırakma
                    try {
                        Socket c = ss.accept();
                        // One thread per connection, so a long upload does not block page GETs or
                        // the 409 reply to a second sender.
                        new Thread(() -> istek(ctx, c, dl), "tv-gonder-istek").start();
                    } catch (Throwable t2) {
                        if (!kapat) Kutuk.yaz("tv-gönder: dinleyici düştü · " + Arac.kok(t2), true);
                        break;
                    }
                }
            }, "tv-gonder");
            // Daemon, so the listener does not keep the process alive.
            t.setDaemon(true);
            t.start();
            Kutuk.yaz("tv-gönder: sunucu açıldı · " + ip() + ":" + PORT, true);
            return true;
        } catch (Throwable t) {
            Kutuk.yaz("tv-gönder: sunucu açılamadı · " + Arac.kok(t), true);
            serverSocket = null;
            return false;
        }
    }

    /** indirme sürüyorsa kapanmayı geciktirir: dosya yarım kalmasın */
    static synchronized void durdur() {
        // While an upload runs, only the flag is set; istek's finally block calls kapatHemen when
        // the upload ends.
        if (suruyor) { kapat = true; return; }
        kapatHemen();
    }

    /**
     * Closing the ServerSocket makes the blocked accept throw, which ends the listener thread. The
     * log line is written only if a socket existed.
     */
    private static synchronized void kapatHemen() {
        kapat = true;
        try { if (serverSocket != null) serverSocket.close(); } catch (Throwable ignored) { }
        if (serverSocket != null) Kutuk.yaz("tv-gönder: sunucu kapandı", false);
        serverSocket = null;
    }

    private static void istek(Context ctx, Socket s, Dinleyici dl) {
        // try-with-resources closes the connection on every return path, including after a reply.
        try (Socket kapanacak = s) {
            // 30-second read timeout while waiting for headers.
            s.setSoTimeout(30_000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String ilk = basliklariOku(in);
            if (ilk == null) return;
            // satir[0] is the request line, so "POST /yukle HTTP/1.1" splits into method, path and
            // version.
            String[] satir = ilk.split("\r\n");
            String[] parca = satir[0].split(" ");
            if (parca.length < 2) return;
            Map<String, String> b = new HashMap<>();
            for (int i = 1; i < satir.length; i++) {
                int k = satir[i].indexOf(':');
                // Header names are lowercased, so X-Pin is stored as x-pin; a repeated header
                // overwrites the earlier one.
                if (k > 0) b.put(satir[i].substring(0, k).trim().toLowerCase(Locale.US),
                                satir[i].substring(k + 1).trim());
            }

            // Any GET path returns the upload page.
            if ("GET".equals(parca[0])) { yanit(out, 200, "text/html; charset=utf-8", SAYFA); return; }

            if ("POST".equals(parca[0]) && parca[1].startsWith("/yukle")) {
                // A missing header gives null, which never equals the pin, so it gets a 403.
                if (!pin.equals(b.get("x-pin"))) {
                    Kutuk.yaz("tv-gönder: şifre tutmadı", true);
                    yanit(out, 403, "text/plain", "Şifre yanlış — ünitedeki 4 haneyi gir");
                    return;
                }
                long boyut;
                // A missing or non-numeric Content-Length gets a 411, because the body length must
                // be known before reading.
                try { boyut = Long.parseLong(b.get("content-length")); }
                catch (Throwable t) { yanit(out, 411, "text/plain", "boyut yok"); return; }
                String ad;
                // Reverses the page's encodeURIComponent; URLDecoder also turns '+' into a space.
                // Falls back to "video".
                try { ad = URLDecoder.decode(b.containsKey("x-ad") ? b.get("x-ad") : "video", "UTF-8"); }
                catch (Throwable t) { ad = "video"; }

                // The check and the set share one lock, so only one upload runs and a concurrent
                // one gets a 409.
                synchronized (TvGonder.class) {
                    if (suruyor) {
                        yanit(out, 409, "text/plain", "Şu an başka bir video geliyor, bitince tekrar dene");
                        return;
                    }
                    suruyor = true;
                }
                try { receiveVideo(ctx, s, in, out, boyut, ad, dl);
                } finally {
                    // Always clears the flag and carries out a close that durdur postponed.
                    synchronized (TvGonder.class) {
                        suruyor = false;
                        if (kapat) kapatHemen();
                    }
                }
                return;
            }

            // Any other method or path gets a 404.
            yanit(out, 404, "text/plain", "yok");
        } catch (Throwable t) {
            // Timeouts and I/O errors end up here; the socket is still closed by the try block.
            Kutuk.yaz("tv-gönder: istek hatası · " + Arac.kok(t), false);
        }
    }

    private static void receiveVideo(Context ctx, Socket s, InputStream in, OutputStream out,
                                     long boyut, String ad, Dinleyici dl) throws Exception {
        // getExternalFilesDir returns null when the storage is unavailable.
        File klasor = ctx.getExternalFilesDir("video");
        if (klasor == null) { yanit(out, 500, "text/plain", "ünitede klasör açılamadı"); return; }
        klasor.mkdirs();

        // video büyük; yer yetmezse yarısını yazıp kendimizi öldürmeyelim
        long bos = klasor.getUsableSpace();
        // Keeps 300 MiB free. With 2e9 bytes free and boyut 1.8e9, the limit is 2e9 − 314,572,800
        // = 1,685,427,200, so the upload is rejected with a 507. A zero length is rejected too.
        if (boyut <= 0 || boyut > bos - 300L * 1024 * 1024) {
            Kutuk.yaz(String.format(Locale.US, "tv-gönder: yer yok · istenen %.0f MB · boş %.0f MB",
                    boyut / 1e6, bos / 1e6), true);
            yanit(out, 507, "text/plain",
                    String.format(Locale.US, "Ünitede yer yok (boş %.1f GB)", bos / 1e9));
            mainHandler.post(() -> dl.hata("ünitede yer yok"));
            return;
        }

        // adı tamamlanmadan dosyayı varmış gibi göstermeyelim
        String temiz = suz(ad);
        // The millisecond prefix separates uploads with the same name. The .yari suffix keeps
        // partial files out of eskileriSil's video list until the rename.
        String damga = System.currentTimeMillis() + "_" + temiz;
        File yari = new File(klasor, damga + ".yari");
        File bitmis = new File(klasor, damga);

        Kutuk.yaz(String.format(Locale.US, "tv-gönder: geliyor · %s · %.1f MB", ad, boyut / 1e6), true);
        // The read timeout is raised to 60 seconds per read for the body.
        s.setSoTimeout(60_000);   // telefon hotspot'tan koparsa takılıp kalmayalım

        long basla = SystemClock.elapsedRealtime();
        byte[] tampon = new byte[64 * 1024];
        long gelen = 0, sonRapor = 0;
        try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(yari), 256 * 1024)) {
            while (gelen < boyut) {
                // Never asks for more than the remaining body bytes; the cast is fine because the
                // minimum is at most 65,536.
                int n = in.read(tampon, 0, (int) Math.min(tampon.length, boyut - gelen));
                // End of stream before boyut leaves gelen short, which is handled after the loop.
                if (n < 0) break;
                fos.write(tampon, 0, n);
                gelen += n;
                long now = SystemClock.elapsedRealtime();
                // Throttles progress to at most one callback per 400 ms. g is a final copy for the
                // lambda.
                if (now - sonRapor > 400) {
                    long g = gelen;
                    mainHandler.post(() -> dl.ilerleme(ad, g, boyut));
                    sonRapor = now;
                }
            }
        }
        // The 0.1-second floor keeps the MB/s figure from dividing by zero.
        double sn = Math.max(0.1, (SystemClock.elapsedRealtime() - basla) / 1000.0);

        // A short body deletes the partial file and notifies the listener without writing a reply.
        if (gelen < boyut) {
            yari.delete();
            Kutuk.yaz(String.format(Locale.US, "tv-gönder: YARIDA KALDI · %.1f/%.1f MB · %.0f sn",
                    gelen / 1e6, boyut / 1e6, sn), true);
            mainHandler.post(() -> dl.hata("gönderim yarıda kesildi"));
            return;
        }
        // A failed rename deletes the partial file and answers 500.
        if (!yari.renameTo(bitmis)) { yari.delete(); yanit(out, 500, "text/plain", "kaydedilemedi"); return; }

        Kutuk.yaz(String.format(Locale.US, "tv-gönder: geldi · %.1f MB · %.0f sn · %.1f MB/sn",
                boyut / 1e6, sn, (boyut / 1e6) / sn), true);
        // The reply goes out before cleanup, so the phone sees success without waiting on file
        // deletion.
        yanit(out, 200, "application/json", "{\"ok\":true}");

        // Runs after the rename, so the new video counts among the TUT kept.
        File[] silinen = eskileriSil(klasor);
        mainHandler.post(() -> dl.bitti(bitmis, ad, silinen));
    }

    /** en eski fazla dosyaları sil + yarım kalmış eski .yari dosyalarını süpür */
    static File[] eskileriSil(File klasor) {
        // First pass removes .yari files older than 10 minutes; newer ones may belong to an upload
        // still in progress.
        File[] yaris = klasor.listFiles();
        if (yaris == null) return new File[0];
        for (File y : yaris)
            if (y.getName().endsWith(".yari") && System.currentTimeMillis() - y.lastModified() > 10 * 60_000)
                y.delete();

        File[] liste = klasor.listFiles(f -> f.isFile() && !f.getName().endsWith(".yari"));
        if (liste == null || liste.length <= TUT) return new File[0];
        // Newest first, so everything from index TUT onward is older; with 5 files, indices 3 and
        // 4 are deleted.
        Arrays.sort(liste, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        File[] silinen = Arrays.copyOfRange(liste, TUT, liste.length);
        for (File f : silinen) { f.delete(); Kutuk.yaz("tv-gönder: eski video silindi · " + f.getName(), false); }
        return silinen;
    }

    /**
     * Replaces characters other than letters, digits, '.', '-' and '_' with '_', collapses runs of
     * dots and strips leading dots. It falls back to "video" and keeps the last 80 characters so
     * the extension survives. For example, "../a b.mp4" becomes ".._a_b.mp4", then "._a_b.mp4",
     * then "_a_b.mp4".
     */
    static String suz(String ad) {
        StringBuilder b = new StringBuilder();
        for (char c : ad.toCharArray())
            b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        String s = b.toString().replaceAll("\\.{2,}", ".").replaceAll("^\\.+", "");
        if (s.isEmpty()) s = "video";
        return s.length() > 80 ? s.substring(s.length() - 80) : s;
    }

    /** başlığı bayt bayt okur — gövdeden bayt tüketilmesin */
    private static String basliklariOku(InputStream in) throws Exception {
        // son keeps the last four bytes read; shifting left by 8 pushes older bytes out of the
        // int, and 0x0d0a0d0a is CR LF CR LF.
        StringBuilder b = new StringBuilder();
        int son = 0;
        while (true) {
            int c = in.read();
            if (c < 0) return null;
            // Casting each byte to char keeps its value, so the later ISO-8859-1 encode recovers
            // the exact bytes for UTF-8 decoding.
            b.append((char) c);
            son = (son << 8) | c;
            if (son == 0x0d0a0d0a) {
                // başlıklar Latin-1, dosya adı UTF-8 yollanıyor
                return new String(b.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            // Headers longer than 16 KB return null, and istek drops the request.
            if (b.length() > 16 * 1024) return null;
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters; "Ş" alone is 2 bytes. The status text is
     * always "X", and Connection: close matches istek closing the socket after replying.
     */
    private static void yanit(OutputStream out, int kod, String tip, String govde) throws Exception {
        byte[] g = govde.getBytes(StandardCharsets.UTF_8);
        StringBuilder b = new StringBuilder()
                .append("HTTP/1.1 ").append(kod).append(" X\r\n")
                .append("Content-Type: ").append(tip).append("\r\n")
                .append("Content-Length: ").append(g.length).append("\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Connection: close\r\n\r\n");
        out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(g);
        out.flush();
    }
}
