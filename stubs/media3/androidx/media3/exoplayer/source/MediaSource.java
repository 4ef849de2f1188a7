// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

/** An item together with the data source that reads it. */
public interface MediaSource {
    MediaItem getMediaItem();

    DataSource createDataSource();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
