// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0);

    /** Takes the input format, returns the format the processor outputs. */
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    void queueInput(ByteBuffer inputBuffer);

    /** The processed data, valid until the next call. */
    ByteBuffer getOutput();

    void flush();

    void reset();

    final class AudioFormat {
        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }

        @Override public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount
                    + ", encoding=" + encoding + "]";
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public final AudioFormat inputAudioFormat;

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat);
            this.inputAudioFormat = inputAudioFormat;
        }
    }
}
