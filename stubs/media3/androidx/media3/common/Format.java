// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final String codecs;
    public final int sampleRate;
    public final int channelCount;
    public final int width;
    public final int height;
    public final int bitrate;
    public final float frameRate;

    public Format(String sampleMimeType, String codecs, int sampleRate, int channelCount,
                  int width, int height, int bitrate, float frameRate) {
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }
}
