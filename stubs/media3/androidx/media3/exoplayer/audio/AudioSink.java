// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/** Where PCM goes: through the audio processors to the output. */
public interface AudioSink {
    void configure(AudioProcessor.AudioFormat inputFormat) throws AudioProcessor.UnhandledAudioFormatException;

    /** Passes 16-bit PCM through the processors and plays it. */
    void handleBuffer(ByteBuffer buffer);

    void flush();

    void reset();
}
