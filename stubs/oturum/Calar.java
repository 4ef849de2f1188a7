/*
 * STAND-IN (stubs/oturum): another app's music player on the unit (as a car has: the car's own player, a phone
 * over Bluetooth). The app sees it only as that app's media session among MediaSessionManager's active
 * sessions: package, artist, title and playing state. The commands of its controller reach the player:
 * next/previous move to the next/previous title of its list (round), play/pause set the state, and the
 * new state is published to the controller. The start makes one with "calar PAKET SANATÇI|PARÇA|…" and
 * stops it with "calar -" (its session leaves the list).
 */
package oturum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;

import java.util.List;

import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

public class Calar {
    private final MediaController kumanda;
    private final String sanatci;
    private final String[] parcalar;
    private int sira;
    private boolean caliyor = true;

    public Calar(Context c, String paket, String sanatci, String... parcalar) {
        this.sanatci = sanatci;
        this.parcalar = parcalar;
        kumanda = new MediaController(c, new MediaSession.Token(Process.myUid(),
                ReflectionHelpers.createDelegatingProxy(ISessionController.class, this)));
        shadowOf(kumanda).setPackageName(paket);
        yayinla();
        shadowOf((MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(kumanda);
    }

    public void next(String p) { sira = (sira + 1) % parcalar.length; yayinla(); }
    public void previous(String p) { sira = (sira + parcalar.length - 1) % parcalar.length; yayinla(); }
    public void play(String p) { caliyor = true; yayinla(); }
    public void pause(String p) { caliyor = false; yayinla(); }

    /** Çalar kapanır: oturumu etkin listeden düşer. */
    public void kapat() {
        List<MediaController> etkin = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "controllers");
        etkin.remove(kumanda);
    }

    private void yayinla() {
        shadowOf(kumanda).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, sanatci)
                .putString(MediaMetadata.METADATA_KEY_TITLE, parcalar[sira]).build());
        shadowOf(kumanda).setPlaybackState(new PlaybackState.Builder()
                .setState(caliyor ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f).build());
    }
}
