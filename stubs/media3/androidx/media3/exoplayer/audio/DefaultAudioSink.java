// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/** Runs PCM through the processors in order. There is no audio device here: the result is returned. */
public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] processors;

    private DefaultAudioSink(AudioProcessor[] processors) {
        this.processors = processors;
    }

    @Override
    public void configure(AudioProcessor.AudioFormat format) throws AudioProcessor.UnhandledAudioFormatException {
        for (AudioProcessor p : processors) {
            p.flush();
            format = p.configure(format);
        }
    }

    @Override
    public ByteBuffer handleBuffer(ByteBuffer buffer) {
        for (AudioProcessor p : processors) {
            p.queueInput(buffer);
            buffer = p.getOutput();
        }
        return buffer;
    }

    @Override
    public void flush() {
        for (AudioProcessor p : processors) p.flush();
    }

    @Override
    public void reset() {
        for (AudioProcessor p : processors) p.reset();
    }

    public static final class Builder {
        private AudioProcessor[] processors = new AudioProcessor[0];

        public Builder(Context context) {}

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) {
            this.processors = audioProcessors.clone();
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(processors);
        }
    }
}
