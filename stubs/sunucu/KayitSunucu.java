/*
 * STAND-IN (stubs/sunucu): the counter (functions.sayac-sunucu.example, ?etkin=sayac) and the
 * discovery upload (telemetry.example, ?etkin=kesif). POST /uniteCanli with a JSON body:
 * the counter appends the body as one line to <veri>/sayac/<cihaz>.jsonl; the discovery upload
 * writes "rapor" to <veri>/kesif/<ad>. 200 {"ok":true}; 400 if the body is not as asked.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

final class KayitSunucu implements HttpHandler {
    private final String is;

    KayitSunucu(String is) { this.is = is; }

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod()) || !"/uniteCanli".equals(x.getRequestURI().getPath())
                || !("etkin=" + is).equals(x.getRequestURI().getQuery())) {
            Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            return;
        }
        String govde = new String(Sunucu.oku(x.getRequestBody()), StandardCharsets.UTF_8);
        try {
            JSONObject g = new JSONObject(govde);
            String cihaz = g.getString("cihaz");
            if (!cihaz.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("cihaz");
            File klasor = Sunucu.dosya(is);
            klasor.mkdirs();
            if (is.equals("sayac")) {
                Files.write(new File(klasor, cihaz + ".jsonl").toPath(),
                        (g.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                String ad = g.getString("ad");
                if (!ad.matches("[A-Za-z0-9._-]+") || ad.startsWith(".")) throw new IllegalArgumentException("ad");
                Files.write(new File(klasor, ad).toPath(), g.getString("rapor").getBytes(StandardCharsets.UTF_8));
            }
            Sunucu.yaz(x, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Sunucu.yaz(x, 400, "application/json",
                    ("{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
                            .getBytes(StandardCharsets.UTF_8));
        }
    }
}
