/*
 * STAND-IN (stubs/oturum): the unit's audio focus and media-key route, parts of the system's audio and session
 * services (Robolectric grants every focus request and tells no holder). A Robolectric shadow of AudioManager:
 * granted requests form a stack as Android's do. A lasting gain (AUDIOFOCUS_GAIN) tells every holder
 * AUDIOFOCUS_LOSS and they leave the stack; a transient one tells the holder on top AUDIOFOCUS_LOSS_TRANSIENT
 * (may-duck: ..._CAN_DUCK); abandoning the top hands AUDIOFOCUS_GAIN back to the holder below. Each change reaches
 * the request's listener on its handler. A media key (dispatchMediaKeyEvent, and the start's steering wheel through
 * tus) goes to the session the unit routes keys to: the last of tuslar (the sessions that handle media buttons, in
 * the order they became active; the start's session service and Calar keep it). The start turns it on in its
 * @Config.
 */
package oturum;

import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class Odak extends ShadowAudioManager {
    private static final List<android.media.AudioFocusRequest> yigin = new ArrayList<>();   // sonuncusu odağın sahibi
    /** Medya tuşlarını alan oturumlar, etkin oldukları sırayla: tuşu sonuncusu alır. */
    public static final List<MediaController> tuslar = new ArrayList<>();

    @Implementation @Override protected int requestAudioFocus(android.media.AudioFocusRequest r) {
        int sonuc = super.requestAudioFocus(r);
        if (sonuc != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return sonuc;
        android.media.AudioFocusRequest ust = yigin.isEmpty() ? null : yigin.get(yigin.size() - 1);
        yigin.removeIf(e -> e.getOnAudioFocusChangeListener() == r.getOnAudioFocusChangeListener());
        if (ust != null && ust.getOnAudioFocusChangeListener() != r.getOnAudioFocusChangeListener()) {
            if (r.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN) {
                for (android.media.AudioFocusRequest e : yigin) bildir(e, AudioManager.AUDIOFOCUS_LOSS);
                yigin.clear();
            } else {
                bildir(ust, r.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                        ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            }
        }
        yigin.add(r);
        return sonuc;
    }

    @Implementation @Override protected int abandonAudioFocusRequest(android.media.AudioFocusRequest r) {
        for (int i = yigin.size() - 1; i >= 0; i--) {
            if (yigin.get(i).getOnAudioFocusChangeListener() != r.getOnAudioFocusChangeListener()) continue;
            yigin.remove(i);
            if (i == yigin.size() && i > 0) bildir(yigin.get(i - 1), AudioManager.AUDIOFOCUS_GAIN);
            break;
        }
        return super.abandonAudioFocusRequest(r);
    }

    @Implementation @Override protected void dispatchMediaKeyEvent(KeyEvent k) {
        super.dispatchMediaKeyEvent(k);
        tus(k);
    }

    /** Medya tuşu ünitenin yönlendirdiği oturuma; alan oturum yoksa false. */
    public static boolean tus(KeyEvent k) {
        return !tuslar.isEmpty() && tuslar.get(tuslar.size() - 1).dispatchMediaButtonEvent(k);
    }

    private static void bildir(android.media.AudioFocusRequest r, int degisim) {
        AudioManager.OnAudioFocusChangeListener d = r.getOnAudioFocusChangeListener();
        Handler h = r.getOnAudioFocusChangeListenerHandler();
        if (d != null) (h != null ? h : new Handler(Looper.getMainLooper())).post(() -> d.onAudioFocusChange(degisim));
    }
}
