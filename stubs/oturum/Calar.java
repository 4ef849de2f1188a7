/*
 * STAND-IN (stubs/oturum): another app's music player on the unit (as a car has: the car's own player, a phone
 * over Bluetooth). The app sees it only as that app's media session among MediaSessionManager's active
 * sessions: package, artist, title and playing state. The commands of its controller reach the player:
 * next/previous move to the next/previous title of its list (round), play/pause set the state, and the
 * new state is published to the controller; its media buttons (next, previous, play/pause) do the same.
 * As a player does, it asks for lasting audio focus when it starts playing or moves to a title, pauses
 * when it loses focus, and plays on when a transient loss ends. The start makes one with
 * "calar PAKET SANATÇI|PARÇA|…" and stops it with "calar -" (it gives up focus, its session leaves the list).
 */
package oturum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import java.util.List;

import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

public class Calar {
    private final MediaController kumanda;
    private final String sanatci;
    private final String[] parcalar;
    private int sira;
    private boolean caliyor;
    private boolean bekliyor;   // geçici odak kaybında durdu: odak dönünce çalar
    private final AudioManager ses;
    private final AudioFocusRequest odak;

    public Calar(Context c, String paket, String sanatci, String... parcalar) {
        this.sanatci = sanatci;
        this.parcalar = parcalar;
        kumanda = new MediaController(c, new MediaSession.Token(Process.myUid(),
                ReflectionHelpers.createDelegatingProxy(ISessionController.class, this)));
        shadowOf(kumanda).setPackageName(paket);
        ses = c.getSystemService(AudioManager.class);
        odak = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(this::odakDegisti, new Handler(Looper.getMainLooper())).build();
        cal();
        shadowOf((MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(kumanda);
        Odak.tuslar.add(kumanda);
    }

    public void next(String p) { sira = (sira + 1) % parcalar.length; cal(); }
    public void previous(String p) { sira = (sira + parcalar.length - 1) % parcalar.length; cal(); }
    public void play(String p) { cal(); }
    public void pause(String p) { caliyor = bekliyor = false; yayinla(); }

    public boolean sendMediaButton(String p, KeyEvent k) {
        if (k.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) next(p);
        else if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) previous(p);
        else if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (caliyor) pause(p); else play(p); }
        return true;
    }

    /** Çalmaya başlar: önce kalıcı ses odağını ister (önceki sahibi durur). */
    private void cal() {
        caliyor = ses.requestAudioFocus(odak) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        bekliyor = false;
        yayinla();
    }

    /** Odak kaybında durur; geçici kayıp bitince (odak geri gelince) çalmaya devam eder. */
    private void odakDegisti(int f) {
        if (f == AudioManager.AUDIOFOCUS_GAIN) {
            caliyor |= bekliyor;
            bekliyor = false;
        } else {
            bekliyor = caliyor && f != AudioManager.AUDIOFOCUS_LOSS;
            caliyor = false;
        }
        yayinla();
    }

    /** Çalar kapanır: odağı bırakır, oturumu etkin listeden düşer. */
    public void kapat() {
        ses.abandonAudioFocusRequest(odak);
        List<MediaController> etkin = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "controllers");
        etkin.remove(kumanda);
        Odak.tuslar.remove(kumanda);
    }

    private void yayinla() {
        shadowOf(kumanda).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, sanatci)
                .putString(MediaMetadata.METADATA_KEY_TITLE, parcalar[sira]).build());
        shadowOf(kumanda).setPlaybackState(new PlaybackState.Builder()
                .setState(caliyor ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f).build());
    }
}
