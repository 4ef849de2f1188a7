/*
 * STAND-IN (stubs/kodlayici): the unit's video encoder (a device) behind MediaRecorder. IT IS NO ENCODER: the
 * input surface's lockHardwareCanvas gives a canvas on a picture of the set video size (1280×480 for Kayit), and
 * each frame the app posts is written plainly, its pixels as Bitmap.getPixels gives them (4 bytes each: A, R, G,
 * B; row after row), one frame after another, into the output file MediaRecorder was given. The
 * file is made at prepare(), as Android does, and closed at stop() or release(). A Robolectric shadow of
 * MediaRecorder (Robolectric's own surface gives no canvas); test and start class path only, turned on with
 * @Config(shadows = Kodlayici.class).
 */
package kodlayici;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Kodlayici extends ShadowMediaRecorder {

    private OutputStream dosya;
    private Surface yuz;

    @Implementation @Override protected void prepare() {
        super.prepare();
        try {
            dosya = new FileOutputStream(getOutputPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Giriş yüzeyi: kilitlenince video boyunda tuval, gönderilen kare dosyaya. */
    @Implementation @Override protected Surface getSurface() {
        if (yuz != null) return yuz;
        Bitmap kare = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
        yuz = new Surface(new SurfaceTexture(0)) {
            @Override public Canvas lockHardwareCanvas() { return new Canvas(kare); }

            @Override public void unlockCanvasAndPost(Canvas c) {
                int[] p = new int[kare.getWidth() * kare.getHeight()];
                kare.getPixels(p, 0, kare.getWidth(), 0, 0, kare.getWidth(), kare.getHeight());
                ByteBuffer b = ByteBuffer.allocate(p.length * 4);
                b.asIntBuffer().put(p);
                try {
                    dosya.write(b.array());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        return yuz;
    }

    @Implementation @Override protected void stop() {
        super.stop();
        kapat();
    }

    @Implementation @Override protected void release() {
        super.release();
        kapat();
    }

    private void kapat() {
        try {
            if (dosya != null) dosya.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dosya = null;
    }
}
