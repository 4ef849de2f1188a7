/*
 * STAND-IN (stubs/sunucu): the network check targets. GET /generate_204 (connectivitycheck.gstatic.com)
 * answers 204; GET /unite/uygulama/<ad> on bulut.example serves <veri>/uygulama/<ad> (404 if absent).
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class AgSunucu implements HttpHandler {
    @Override
    public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        if (!"GET".equals(x.getRequestMethod())) {
            Sunucu.yaz(x, 405, "text/plain", new byte[0]);
        } else if (yol.equals("/generate_204")) {
            Sunucu.yaz(x, 204, null, new byte[0]);
        } else {
            File f = yol.startsWith("/unite/uygulama/") ? Sunucu.dosya("uygulama/" + yol.substring(16)) : null;
            if (f == null || !f.isFile()) Sunucu.yaz(x, 404, "text/plain", new byte[0]);
            else Sunucu.yaz(x, 200, "application/json", Files.readAllBytes(f.toPath()));
        }
    }
}
