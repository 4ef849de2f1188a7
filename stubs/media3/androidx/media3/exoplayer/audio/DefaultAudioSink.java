// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/** Runs PCM through the processors in order and writes what comes out to an AudioTrack of that format. */
public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] processors;
    private AudioTrack track;

    private DefaultAudioSink(AudioProcessor[] processors) {
        this.processors = processors;
    }

    @Override
    public void configure(AudioProcessor.AudioFormat format) throws AudioProcessor.UnhandledAudioFormatException {
        for (AudioProcessor p : processors) {
            p.flush();
            format = p.configure(format);
        }
        if (track != null) track.release();
        track = new AudioTrack.Builder().setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(format.sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelIndexMask((1 << format.channelCount) - 1).build()).build();
        track.play();
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        for (AudioProcessor p : processors) {
            p.queueInput(buffer);
            buffer = p.getOutput();
        }
        // The write blocks until the AudioTrack has taken all output, while media3's sink writes
        // without blocking and returns whether it took the buffer.
        if (track != null) track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
    }

    @Override
    public void flush() {
        for (AudioProcessor p : processors) p.flush();
        if (track != null) track.flush();
    }

    @Override
    public void reset() {
        for (AudioProcessor p : processors) p.reset();
        if (track != null) track.release();
        track = null;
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
