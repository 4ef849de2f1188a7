// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory implements RenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).build();
    }
}
