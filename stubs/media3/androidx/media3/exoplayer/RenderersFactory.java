// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer;

/** Marker for what ExoPlayer.Builder takes; DefaultRenderersFactory supplies the audio sink. */
public interface RenderersFactory {
}
