/*
 * STAND-IN (stubs/oturum): the controller end of Android's media session service. Robolectric's session
 * manager leaves a session's controller unconnected; this forwards what a MediaController sends (transport
 * commands, media buttons) to the session's own callback (its ISessionCallback), as the system service does.
 * It is the delegate of an ISessionController proxy (ReflectionHelpers.createDelegatingProxy): MuzikSayfaTest
 * uses it, and the start's session service (baslat/Baslat.oturumHizmeti) for every session the app makes.
 */
package oturum;

import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.view.KeyEvent;

public class Kopru {
    private final ISessionCallback cb;
    private final IBinder b = new Binder();
    public Kopru(ISessionCallback cb) { this.cb = cb; }
    public IBinder asBinder() { return b; }
    public void next(String p) throws Exception { cb.onNext(p, Process.myPid(), Process.myUid()); }
    public void previous(String p) throws Exception { cb.onPrevious(p, Process.myPid(), Process.myUid()); }
    public void play(String p) throws Exception { cb.onPlay(p, Process.myPid(), Process.myUid()); }
    public void pause(String p) throws Exception { cb.onPause(p, Process.myPid(), Process.myUid()); }
    public boolean sendMediaButton(String p, KeyEvent k) throws Exception {
        cb.onMediaButtonFromController(p, Process.myPid(), Process.myUid(),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, k));
        return true;
    }
}
