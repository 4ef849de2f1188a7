/*
 * Reports app version, build code, channel, pro state, selected screens and vehicle version to a
 * counter endpoint at most once an hour. bildir checks a shared timestamp and needs a 64-character
 * device digest, reads optional values from the "nabiz" preferences on the calling thread, then
 * posts JSON from a background thread and logs the response code or the failure.
 */
package com.bramerio.unite;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Sürüm sayacı: cihaz özeti, sürüm, kanal ve seçili ekranları en fazla saatte bir gönderir.
final class Sayac {

  /**
   * Wall-clock time of the last send attempt; 0 lets the first call pass the hourly check.
   */
  private static volatile long sonMs = 0;

  static void bildir(Context c, String kanal) {
    long simdi = System.currentTimeMillis();
    // En fazla saatte bir gönder.
    if (simdi - sonMs < 60 * 60_000L) return;
    String cihaz = Etkin.cihaz(c);
    // A digest of any other length returns before sonMs is set, so the next call tries again.
    if (cihaz.length() != 64) {
      Kutuk.yaz("sayaç: cihaz özeti yok, gönderilmedi", false); return;
    }
    // Set before the request starts, so a failed post also waits an hour.
    sonMs = simdi;
    final String fcihaz = cihaz, fkanal = kanal;
    // Seçili ekranlar ve araç sürümü, varsa, gönderiye eklenir.
    final JSONObject ekran = new JSONObject();
    String arac = "";
    try {
      SharedPreferences nabiz = c.getSharedPreferences("nabiz", Context.MODE_PRIVATE);
      for (String s : new String[]{"ana", "ayar", "telefon", "sarj", "arac"}) {
        String v = nabiz.getString("ekran_" + s, "");
        if (!v.isEmpty()) ekran.put(s, v);
      }
      arac = nabiz.getString("arac_surum", "");
    } catch (Throwable ig) {}
    final String farac = arac;
    // bildir returns without waiting for the request.
    new Thread(() -> {
    HttpURLConnection h = null;
    try {
      JSONObject bod = new JSONObject();
      bod.put("cihaz", fcihaz);
      bod.put("surum", BuildConfig.VERSION_NAME);
      bod.put("vc", BuildConfig.VERSION_CODE);
      bod.put("kanal", fkanal);
      bod.put("pro", Bulut.proAcik());
      if (ekran.length() > 0) bod.put("ekran", ekran);
      if (!farac.isEmpty()) bod.put("arac", farac);
      h = (HttpURLConnection) new URL("https://functions.sayac-sunucu.example/uniteCanli?etkin=sayac").openConnection();
      h.setConnectTimeout(8000); h.setReadTimeout(10000);
      h.setRequestMethod("POST"); h.setDoOutput(true);
      h.setRequestProperty("Content-Type", "application/json");
      OutputStream os = h.getOutputStream();
      os.write(bod.toString().getBytes("UTF-8")); os.close();
      int kod = h.getResponseCode();
      Kutuk.yaz("sayaç: sürüm bildirildi (" + BuildConfig.VERSION_NAME + " · " + fkanal + (ekran.length() > 0 ? " · " + ekran.length() + " seçili ekran" : "") + ") → " + kod, false);
    } catch (Throwable e) {
      Kutuk.yaz("sayaç: gönderilemedi · " + Arac.kok(e), false);
    } finally { if (h != null) h.disconnect(); }
    }, "sayac").start();
  }

  private Sayac() {}
}
