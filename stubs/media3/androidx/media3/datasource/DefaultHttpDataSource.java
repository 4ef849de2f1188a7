// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP(S) through HttpURLConnection: user agent, connect/read timeouts, redirects followed by hand
 * (across http and https only when allowed), a non-2xx answer throws InvalidResponseCodeException,
 * and every transfer is reported to the TransferListener as a network transfer.
 */
public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private final TransferListener listener;

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri uri;

    private DefaultHttpDataSource(Factory f) {
        userAgent = f.userAgent;
        connectTimeoutMs = f.connectTimeoutMs;
        readTimeoutMs = f.readTimeoutMs;
        allowCrossProtocolRedirects = f.allowCrossProtocolRedirects;
        listener = f.listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        if (listener != null) listener.onTransferInitializing(this, dataSpec, true);
        URL url = new URL(dataSpec.uri.toString());
        try {
            for (int i = 0; ; i++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setInstanceFollowRedirects(false);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> h : dataSpec.httpRequestHeaders.entrySet()) {
                    connection.setRequestProperty(h.getKey(), h.getValue());
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Any 300 to 308 answer with a Location header is followed, 304 to 306 included,
                // whereas media3 follows only 300 to 303, 307 and 308.
                if (code >= 300 && code <= 308 && location != null) {
                    URL next = new URL(url, location);
                    connection.disconnect();
                    if (i >= MAX_REDIRECTS) throw new IOException("Too many redirects");
                    // With cross-protocol redirects allowed, a target of any protocol is followed
                    // here; media3 also throws for targets other than http and https.
                    if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                        throw new IOException("Disallowed cross-protocol redirect ("
                                + url.getProtocol() + " to " + next.getProtocol() + ")");
                    }
                    url = next;
                    continue;
                }
                uri = Uri.parse(url.toString());
                if (code < 200 || code > 299) {
                    String message = connection.getResponseMessage();
                    connection.disconnect();
                    connection = null;
                    throw new InvalidResponseCodeException(code, message, dataSpec);
                }
                break;
            }
            input = connection.getInputStream();
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + url, e, dataSpec);
        }
        if (listener != null) listener.onTransferStart(this, dataSpec, true);
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n;
        try {
            n = input.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed", e, dataSpec);
        }
        if (n < 0) return C.RESULT_END_OF_INPUT;
        if (listener != null && n > 0) listener.onBytesTransferred(this, dataSpec, true, n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? java.util.Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() {
        boolean opened = input != null;
        closeConnection();
        if (opened && listener != null) listener.onTransferEnd(this, dataSpec, true);
    }

    private void closeConnection() {
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
        }
        input = null;
        if (connection != null) connection.disconnect();
        connection = null;
    }

    public static final class Factory implements HttpDataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;
        private TransferListener listener;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }

        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) { this.allowCrossProtocolRedirects = allow; return this; }

        public Factory setTransferListener(TransferListener listener) { this.listener = listener; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
