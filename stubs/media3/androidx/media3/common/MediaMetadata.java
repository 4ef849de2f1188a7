// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common;

public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence station;

    public MediaMetadata(CharSequence title, CharSequence station) {
        this.title = title;
        this.station = station;
    }
}
