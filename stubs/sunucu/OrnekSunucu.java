/*
 * STAND-IN (stubs/sunucu): the TV's sample stream host, devstreaming-cdn.apple.com (an HLS stream the
 * app plays when nothing is set up). GET /videos/streaming/examples/img_bipbop_adv_example_ts/<yol>
 * serves <veri>/tv/ornek/<yol> as is (Range honoured): the run puts there the master playlist
 * master.m3u8, the variant playlists it names and their segments.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class OrnekSunucu implements HttpHandler {
    static final String YOL = "/videos/streaming/examples/img_bipbop_adv_example_ts/";

    @Override
    public void handle(HttpExchange x) throws IOException {
        String yol = x.getRequestURI().getPath();
        File f = yol.startsWith(YOL) ? Sunucu.dosya("tv/ornek/" + yol.substring(YOL.length())) : null;
        if (f == null || !f.isFile() || !"GET".equals(x.getRequestMethod())) Sunucu.yaz(x, 404, "text/plain", new byte[0]);
        else Sunucu.parcali(x, Files.readAllBytes(f.toPath()),
                yol.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t");
    }
}
