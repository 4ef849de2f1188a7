// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * This stub keeps only the local configuration, while media3's MediaItem also carries an id,
     * metadata and clipping settings.
     */
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private String uri;
        private String mimeType;

        public Builder setUri(String uri) { this.uri = uri; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(Uri.parse(uri), mimeType));
        }
    }
}
