// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** file:// (and plain paths) are read here; every other scheme goes to the upstream source. */
public final class DefaultDataSource implements DataSource {
    private final DataSource upstream;
    private DataSource http;
    private InputStream file;
    private Uri uri;

    private DefaultDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only file and scheme-less URIs are read here; asset, content and android.resource URIs
        // go upstream, whereas media3 reads them itself.
        if (scheme == null || "file".equals(scheme)) {
            File f = new File(dataSpec.uri.getPath());
            file = new FileInputStream(f);
            uri = dataSpec.uri;
            return f.length();
        }
        http = upstream;
        long length = http.open(dataSpec);
        uri = http.getUri();
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (http != null) return http.read(buffer, offset, length);
        int n = file.read(buffer, offset, length);
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return http != null ? http.getResponseHeaders() : DataSource.super.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        try {
            if (http != null) http.close();
            if (file != null) file.close();
        } finally {
            http = null;
            file = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.upstream = upstreamFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(upstream.createDataSource());
        }
    }
}
