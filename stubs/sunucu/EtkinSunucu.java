/*
 * STAND-IN (stubs/sunucu): the activation (licence) server, etkin.example.
 * POST /uniteCanli?etkin=onayla {"kod","cihaz"}: this stand-in has issued no codes, so it refuses
 * every request: 400 for a malformed body, 403 for any code, each with an {"error": text}.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class EtkinSunucu implements HttpHandler {
    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod()) || !"etkin=onayla".equals(x.getRequestURI().getQuery())) {
            Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            return;
        }
        String hata;
        int kod;
        try {
            JSONObject g = new JSONObject(new String(Sunucu.oku(x.getRequestBody()), StandardCharsets.UTF_8));
            boolean bicim = g.optString("kod").matches("\\d{6}") && g.optString("cihaz").matches("[0-9a-f]{64}");
            kod = bicim ? 403 : 400;
            hata = bicim ? "Bu kod geçerli değil ya da başka bir ünitede kullanılmış" : "Kod altı rakam olmalı";
        } catch (Exception e) {
            kod = 400;
            hata = "İstek okunamadı";
        }
        try {
            Sunucu.yaz(x, kod, "application/json",
                    new JSONObject().put("error", hata).toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
