// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
// A player without decoders: prepare() starts a Loader thread that reads the item; states, metadata
// and errors reach the listeners on the looper the player was built on (the main looper here).
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class built by its own Builder here; in media3 ExoPlayer is an interface and its Builder
 * returns a library-internal implementation.
 */
public class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final AudioSink sink;
    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Added, removed and cleared but never called here, whereas media3 reports playback, audio and
     * error events to analytics listeners.
     */
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private AudioAttributes audioAttributes;
    private boolean handleAudioFocus;
    private AudioFocusRequest focusRequest;
    private TextureView textureView;

    private MediaItem mediaItem;
    private Loader loader;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int suppression = PLAYBACK_SUPPRESSION_REASON_NONE;
    private MediaMetadata metadata = new MediaMetadata(null, null);
    private Format audioFormat;
    private volatile long durationMs = C.TIME_UNSET;
    private boolean seekable;
    private volatile boolean playing;
    private volatile long positionMs;
    private volatile long clockStartMs;
    private float volume = 1f;

    ExoPlayer(Builder b) {
        context = b.context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mediaSourceFactory = b.mediaSourceFactory;
        sink = b.renderersFactory instanceof DefaultRenderersFactory
                ? ((DefaultRenderersFactory) b.renderersFactory).buildAudioSink(context, false, false)
                : new DefaultAudioSink.Builder(context).build();
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
        updateFocus();
    }

    /** Kept only: without decoders no frame is drawn into it. */
    public void setVideoTextureView(TextureView textureView) { this.textureView = textureView; }

    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    /** The video size cap is used when an HLS variant is picked; disabling video leaves audio on. */
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }

    /** Replaces the item; a prepared player starts loading it at once. */
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
        if (playbackState != STATE_IDLE) startLoading();
    }

    public MediaItem getCurrentMediaItem() { return mediaItem; }

    public void prepare() {
        if (playbackState == STATE_IDLE && mediaItem != null) startLoading();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    }

    public boolean getPlayWhenReady() { return playWhenReady; }

    /**
     * Moves the clock. A load that has not started playing, or an HLS VOD item, is loaded again
     * from the new position.
     */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        synchronized (sink) {
            sink.flush();
        }
        // A seek from STATE_ENDED only moves the clock and the state stays ENDED here, whereas
        // media3 buffers again from the new position.
        if (playbackState == STATE_BUFFERING || (seekable && playbackState == STATE_READY)) startLoading();
    }

    /** The start of a VOD item, the live edge of a live one (the next load starts there). */
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public long getDuration() { return durationMs; }

    public long getCurrentPosition() {
        long p = positionMs + (playing ? SystemClock.elapsedRealtime() - clockStartMs : 0);
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    public int getPlaybackState() { return playbackState; }

    /** Known only for PCM (WAV) items: nothing here decodes other formats. */
    public Format getAudioFormat() { return audioFormat; }

    /** The value is kept: the audio output does not apply it. */
    public void setVolume(float volume) { this.volume = volume; }

    public void stop() {
        stopLoading();
        synchronized (sink) {
            sink.flush();
        }
        setState(STATE_IDLE);
    }

    public void release() {
        stopLoading();
        synchronized (sink) {
            sink.reset();
        }
        playbackState = STATE_IDLE;
        updateFocus();
        listeners.clear();
        analyticsListeners.clear();
    }

    private void startLoading() {
        stopLoading();
        durationMs = C.TIME_UNSET;
        seekable = false;
        audioFormat = null;
        Loader l = new Loader(mediaSourceFactory.createMediaSource(mediaItem), sink,
                trackSelectionParameters, positionMs, !playWhenReady, new Loader.Events() {
            @Override public long positionMs() { return getCurrentPosition(); }

            @Override public void onReady(Loader from, long duration, boolean canSeek, AudioProcessor.AudioFormat pcm) {
                post(from, () -> {
                    durationMs = duration;
                    seekable = canSeek;
                    if (pcm != null) {
                        audioFormat = new Format("audio/wav", null, pcm.sampleRate, pcm.channelCount,
                                Format.NO_VALUE, Format.NO_VALUE, pcm.sampleRate * pcm.channelCount * 16, Format.NO_VALUE);
                    }
                    setState(STATE_READY);
                });
            }

            @Override public void onMetadata(Loader from, String title, String station) {
                post(from, () -> {
                    MediaMetadata m = new MediaMetadata(title, station);
                    if (Objects.equals(str(m.title), str(metadata.title))
                            && Objects.equals(str(m.station), str(metadata.station))) return;
                    metadata = m;
                    for (Player.Listener x : listeners) x.onMediaMetadataChanged(m);
                });
            }

            @Override public void onEnded(Loader from) {
                post(from, () -> {
                    loader = null;
                    if (durationMs > 0) positionMs = durationMs;
                    setState(STATE_ENDED);
                });
            }

            @Override public void onError(Loader from, PlaybackException error) {
                post(from, () -> {
                    loader = null;
                    setState(STATE_IDLE);
                    for (Player.Listener x : listeners) x.onPlayerError(error);
                });
            }
        });
        loader = l;
        setState(STATE_BUFFERING);
        l.start();
    }

    private void stopLoading() {
        if (loader != null) loader.cancel();
        loader = null;
    }

    // Runs a loader's report on the player's looper, unless that loader has been replaced since.
    private void post(Loader from, Runnable r) {
        handler.post(() -> {
            if (loader == from) r.run();
        });
    }

    private void setState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (Player.Listener x : listeners) x.onPlaybackStateChanged(state);
        }
        updateFocus();
        updatePlaying();
    }

    private void setPlayWhenReady(boolean value, int reason) {
        if (value == playWhenReady) return;
        playWhenReady = value;
        if (loader != null) loader.setPaused(!value);
        for (Player.Listener x : listeners) x.onPlayWhenReadyChanged(value, reason);
        updateFocus();
        updatePlaying();
    }

    private void setSuppression(int reason) {
        if (reason == suppression) return;
        suppression = reason;
        for (Player.Listener x : listeners) x.onPlaybackSuppressionReasonChanged(reason);
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && playbackState == STATE_READY && suppression == PLAYBACK_SUPPRESSION_REASON_NONE;
        if (now == playing) return;
        long t = SystemClock.elapsedRealtime();
        if (playing) positionMs += t - clockStartMs;
        clockStartMs = t;
        playing = now;
        for (Player.Listener x : listeners) x.onIsPlayingChanged(now);
    }

    // Audio focus is held while the player wants to play an item: a loss pauses, a transient loss
    // suppresses until focus comes back.
    private void updateFocus() {
        boolean want = handleAudioFocus && playWhenReady
                && playbackState != STATE_IDLE && playbackState != STATE_ENDED;
        AudioManager am = context.getSystemService(AudioManager.class);
        if (want && focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(audioAttributes.usage).setContentType(audioAttributes.contentType).build())
                    .setOnAudioFocusChangeListener(this::onFocusChange, handler)
                    .build();
            am.requestAudioFocus(focusRequest);
        } else if (!want && focusRequest != null) {
            am.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
            setSuppression(PLAYBACK_SUPPRESSION_REASON_NONE);
        }
    }

    /**
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK changes nothing here, whereas media3 lowers the volume,
     * or pauses for speech content.
     */
    private void onFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            setSuppression(PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            setSuppression(PLAYBACK_SUPPRESSION_REASON_NONE);
        }
    }

    private static String str(CharSequence c) {
        return c == null ? null : c.toString();
    }

    public static final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        /**
         * Stays null unless set here, while media3's Builder falls back to a
         * DefaultMediaSourceFactory.
         */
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
