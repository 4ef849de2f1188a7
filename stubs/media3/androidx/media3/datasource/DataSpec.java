// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this(uri, Collections.emptyMap());
    }

    public DataSpec(Uri uri, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.httpRequestHeaders = httpRequestHeaders;
    }
}
