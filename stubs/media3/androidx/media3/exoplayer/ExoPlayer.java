// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private MediaItem mediaItem;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;

    ExoPlayer(Builder b) {}

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

    public void setVideoTextureView(TextureView textureView) {}

    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }

    public void setMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public MediaItem getCurrentMediaItem() { return mediaItem; }

    public void prepare() {}

    public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void seekTo(long positionMs) {}

    public void seekToDefaultPosition() {}

    public long getDuration() { return C.TIME_UNSET; }

    public long getCurrentPosition() { return 0; }

    public int getPlaybackState() { return playbackState; }

    public Format getAudioFormat() { return null; }

    public void setVolume(float volume) { this.volume = volume; }

    public void stop() {}

    public void release() {}

    public static final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
