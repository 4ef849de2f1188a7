// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * configure → onConfigure; queueInput writes into replaceOutputBuffer (native byte order);
 * getOutput hands that buffer out once; flush → onFlush; reset → onReset.
 */
public abstract class BaseAudioProcessor implements AudioProcessor {
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    protected AudioFormat inputAudioFormat;
    protected AudioFormat outputAudioFormat;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        this.inputAudioFormat = inputAudioFormat;
        this.outputAudioFormat = onConfigure(inputAudioFormat);
        return outputAudioFormat;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return out;
    }

    @Override
    public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        onFlush();
    }

    @Override
    public final void reset() {
        flush();
        buffer = EMPTY_BUFFER;
        inputAudioFormat = null;
        outputAudioFormat = null;
        onReset();
    }

    /** An empty output buffer of at least size bytes, in native byte order. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        return inputAudioFormat;
    }

    protected void onFlush() {}

    protected void onReset() {}
}
