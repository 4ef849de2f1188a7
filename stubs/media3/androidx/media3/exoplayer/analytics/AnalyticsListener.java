// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

/** This player has no decoders, so it never calls these; they are the hooks the app overrides. */
public interface AnalyticsListener {
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                           long initializedTimestampMs, long initializationDurationMs) {}

    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                           long initializedTimestampMs, long initializationDurationMs) {}

    default void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                           DecoderReuseEvaluation decoderReuseEvaluation) {}
}
