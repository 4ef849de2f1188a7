// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer;

/** Parameter type only: this player has no decoders to reuse. */
public final class DecoderReuseEvaluation {
    private DecoderReuseEvaluation() {}
}
