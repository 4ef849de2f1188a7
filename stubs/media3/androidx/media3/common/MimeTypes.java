// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
}
