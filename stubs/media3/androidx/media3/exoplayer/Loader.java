// Stand-in for androidx.media3 (the library is not served by the registries here): the player's
// loading thread. No decoders: it reads the item through the data-source chain, takes ICY titles out
// of the stream, passes WAV PCM through the audio sink (at most a second ahead of the play clock, as
// the output takes it), and follows HLS playlists segment by segment.
package androidx.media3.exoplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Loader extends Thread {

    /** What the loader reports; ExoPlayer moves each report to its own looper. */
    interface Events {
        /** Data is flowing. durationMs is C.TIME_UNSET when unknown; pcm is the WAV format or null. */
        void onReady(Loader loader, long durationMs, boolean seekable, AudioProcessor.AudioFormat pcm);

        /** The play clock (any thread); loading of known-length items keeps pace with it. */
        long positionMs();

        void onMetadata(Loader loader, String title, String station);

        void onEnded(Loader loader);

        void onError(Loader loader, PlaybackException error);
    }

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final MediaSource source;
    private final AudioSink sink;
    private final TrackSelectionParameters tracks;
    private final long startMs;
    private final Events events;
    private final Object lock = new Object();
    private volatile boolean canceled;
    private boolean paused;
    private boolean ready;
    private int interval, untilMeta;   // ICY: bytes of audio between metadata blocks, and left until the next
    private String station;

    Loader(MediaSource source, AudioSink sink, TrackSelectionParameters tracks, long startMs,
           boolean paused, Events events) {
        super("media3-stand-in-loader");
        setDaemon(true);
        this.source = source;
        this.sink = sink;
        this.tracks = tracks;
        this.startMs = startMs;
        this.paused = paused;
        this.events = events;
    }

    void cancel() {
        canceled = true;
        interrupt();
        setPaused(false);
    }

    void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        Uri uri = source.getMediaItem().localConfiguration.uri;
        String mime = source.getMediaItem().localConfiguration.mimeType;
        try {
            if (MimeTypes.APPLICATION_M3U8.equals(mime)) {
                loadHls(uri);
            } else {
                loadProgressive(uri);
            }
            if (!canceled) events.onEnded(this);
        } catch (Throwable t) {
            if (!canceled) events.onError(this, toPlaybackException(t));
        }
    }

    // Progressive: one connection read to its end; ICY metadata is cut out every icy-metaint bytes
    // (read() does it), so a WAV station's PCM reaches the sink too.
    private void loadProgressive(Uri uri) throws Exception {
        DataSource ds = source.createDataSource();
        boolean http = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        ds.open(new DataSpec(uri, http ? Collections.singletonMap("Icy-MetaData", "1")
                : Collections.emptyMap()));
        try {
            Map<String, List<String>> headers = ds.getResponseHeaders();
            station = header(headers, "icy-name");
            String metaint = header(headers, "icy-metaint");
            interval = untilMeta = metaint == null ? 0 : Integer.parseInt(metaint.trim());
            if (station != null) events.onMetadata(this, null, station);
            byte[] buf = new byte[8192];
            AudioProcessor.AudioFormat pcm = null;
            long durationMs = C.TIME_UNSET;
            // WAV: RIFF header, then 16-bit PCM that goes through the audio sink.
            int n = readFully(ds, buf, 12, true);
            if (n == 12 && ascii(buf, 0).equals("RIFF") && ascii(buf, 8).equals("WAVE")) {
                long dataSize = 0;
                while (true) {
                    readFully(ds, buf, 8, false);
                    String id = ascii(buf, 0);
                    long size = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                    if (id.equals("data")) { dataSize = size; break; }
                    byte[] chunk = new byte[(int) size + (int) (size & 1)];
                    readFully(ds, chunk, chunk.length, false);
                    if (id.equals("fmt ")) {
                        ByteBuffer f = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                        int bits = f.getShort(14);
                        pcm = new AudioProcessor.AudioFormat(f.getInt(4), f.getShort(2),
                                bits == 16 ? C.ENCODING_PCM_16BIT : -1);
                    }
                }
                if (pcm == null) throw new PlaybackException("WAV without fmt chunk", null,
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
                synchronized (sink) {
                    sink.configure(pcm);
                }
                // An ICY stream is live: its length is not the header's.
                if (interval == 0) durationMs = dataSize * 1000 / ((long) pcm.sampleRate * pcm.channelCount * 2);
            }
            // A WAV item is reported as not seekable here, unlike media3, whose WAV extractor
            // gives a seek map when the data length is known.
            reportReady(durationMs, false, pcm);
            pump(ds, buf, 0, pcm != null ? pcm.channelCount * 2 : 1, pcm);
            if (durationMs != C.TIME_UNSET) waitForClock(durationMs);
        } finally {
            ds.close();
        }
    }

    // Reads to the end; with frame > 1 whole frames of PCM go through the sink, each once the play
    // clock is less than a second behind it.
    private void pump(DataSource ds, byte[] buf, int have, int frame, AudioProcessor.AudioFormat pcm) throws IOException {
        long frames = 0;
        while (!canceled) {
            waitWhilePaused();
            if (pcm != null) waitForClock(frames * 1000 / pcm.sampleRate - 1000);
            int n = read(ds, buf, have, buf.length - have);
            if (n == C.RESULT_END_OF_INPUT) return;
            have += n;
            if (frame > 1) {
                int whole = have - have % frame;
                ByteBuffer in = ByteBuffer.allocateDirect(whole).order(ByteOrder.nativeOrder());
                in.put(buf, 0, whole).flip();
                synchronized (sink) {
                    sink.handleBuffer(in);
                }
                frames += whole / frame;
                System.arraycopy(buf, whole, buf, 0, have - whole);
                have -= whole;
            } else {
                // Bytes that are not WAV PCM are read and dropped without decoding, unlike media3,
                // whose renderers decode and play compressed audio and video.
                have = 0;
            }
        }
    }

    // HLS: a master playlist picks the widest variant within the size cap; segments are read in
    // order; a live playlist (no #EXT-X-ENDLIST) is reloaded until the player stops.
    private void loadHls(Uri uri) throws Exception {
        List<String> lines = fetchPlaylist(uri);
        String variant = null;
        long best = -1;
        for (int i = 0; i < lines.size() - 1; i++) {
            String l = lines.get(i);
            if (!l.startsWith("#EXT-X-STREAM-INF")) continue;
            Matcher r = RESOLUTION.matcher(l), b = BANDWIDTH.matcher(l);
            boolean fits = !r.find() || (Integer.parseInt(r.group(1)) <= tracks.maxVideoWidth
                    && Integer.parseInt(r.group(2)) <= tracks.maxVideoHeight);
            long bandwidth = b.find() ? Long.parseLong(b.group(1)) : 0;
            // One that fits beats any that does not; among equals the higher bandwidth wins.
            long score = (fits ? Long.MAX_VALUE / 2 : 0) + (fits ? bandwidth : -bandwidth);
            if (score > best) { best = score; variant = lines.get(i + 1); }
        }
        if (variant != null) {
            uri = resolve(uri, variant);
            lines = fetchPlaylist(uri);
        }
        long next = -1;
        while (!canceled) {
            long sequence = 0, targetMs = 6000, totalMs = 0, segmentMs = 0;
            boolean ended = false;
            List<String> segments = new ArrayList<>();
            List<Long> starts = new ArrayList<>();
            for (String l : lines) {
                if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(l.substring(22).trim());
                else if (l.startsWith("#EXT-X-TARGETDURATION:")) targetMs = (long) (Double.parseDouble(l.substring(22).trim()) * 1000);
                else if (l.startsWith("#EXTINF:")) segmentMs = (long) (Double.parseDouble(l.substring(8).split(",")[0].trim()) * 1000);
                else if (l.startsWith("#EXT-X-ENDLIST")) ended = true;
                else if (!l.startsWith("#")) { segments.add(l); starts.add(totalMs); totalMs += segmentMs; }
            }
            if (segments.isEmpty()) throw new PlaybackException("HLS playlist without segments", null,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
            if (next < 0) {
                // VOD starts at the segment holding startMs, live three segments from the edge.
                int first = 0;
                if (ended) {
                    while (first + 1 < starts.size() && starts.get(first + 1) <= startMs) first++;
                } else {
                    first = Math.max(0, segments.size() - 3);
                }
                next = sequence + first;
            } else if (next < sequence) {
                throw new PlaybackException("Behind the live window", null,
                        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW);
            }
            for (long s = next; s < sequence + segments.size() && !canceled; s++) {
                // VOD keeps about 30 s loaded ahead of the clock.
                if (ended) waitForClock(starts.get((int) (s - sequence)) - 30000);
                DataSource ds = source.createDataSource();
                ds.open(new DataSpec(resolve(uri, segments.get((int) (s - sequence)))));
                try {
                    reportReady(ended ? totalMs : C.TIME_UNSET, ended, null);
                    // Each segment's bytes are read and dropped without parsing, unlike media3,
                    // which extracts the segment's samples and plays them.
                    pump(ds, new byte[8192], 0, 1, null);
                } finally {
                    ds.close();
                }
                next = s + 1;
            }
            if (ended) {
                waitForClock(totalMs);
                return;
            }
            try {
                Thread.sleep(Math.max(500, targetMs / 2));
            } catch (InterruptedException e) {
                return;
            }
            lines = fetchPlaylist(uri);
        }
    }

    private List<String> fetchPlaylist(Uri uri) throws Exception {
        DataSource ds = source.createDataSource();
        StringBuilder text = new StringBuilder();
        ds.open(new DataSpec(uri));
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = ds.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; ) {
                text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
        } finally {
            ds.close();
        }
        List<String> lines = new ArrayList<>();
        for (String l : text.toString().split("\r?\n")) {
            if (!l.trim().isEmpty()) lines.add(l.trim());
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new PlaybackException("Not an HLS playlist", null,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
        }
        return lines;
    }

    private void reportReady(long durationMs, boolean seekable, AudioProcessor.AudioFormat pcm) {
        if (ready || canceled) return;
        ready = true;
        events.onReady(this, durationMs, seekable, pcm);
    }

    private void waitWhilePaused() throws IOException {
        synchronized (lock) {
            while (paused && !canceled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void waitForClock(long targetMs) {
        while (!canceled && events.positionMs() < targetMs) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // Reads audio bytes; in an ICY stream the metadata block that follows every interval bytes is
    // taken out and its title reported.
    private int read(DataSource ds, byte[] buf, int off, int len) throws IOException {
        if (interval == 0 || untilMeta < 0) return ds.read(buf, off, len);
        int n = ds.read(buf, off, Math.min(len, untilMeta));
        if (n == C.RESULT_END_OF_INPUT) return n;
        if ((untilMeta -= n) == 0) {
            untilMeta = -1;   // the block itself is read as it comes
            byte[] meta = new byte[1];
            readFully(ds, meta, 1, false);
            meta = new byte[(meta[0] & 0xff) * 16];
            readFully(ds, meta, meta.length, false);
            Matcher m = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
            if (m.find()) events.onMetadata(this, m.group(1), station);
            untilMeta = interval;
        }
        return n;
    }

    // Fills len bytes; at the end of input returns what it got if allowShort, else throws.
    private int readFully(DataSource ds, byte[] buf, int len, boolean allowShort) throws IOException {
        int have = 0;
        while (have < len) {
            int n = read(ds, buf, have, len - have);
            if (n == C.RESULT_END_OF_INPUT) {
                if (allowShort) return have;
                throw new EOFException();
            }
            have += n;
        }
        return have;
    }

    private static String ascii(byte[] b, int off) {
        return new String(b, off, 4, StandardCharsets.US_ASCII);
    }

    private static String header(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) return e.getValue().get(0);
        }
        return null;
    }

    private static Uri resolve(Uri base, String ref) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(ref).toString());
    }

    static PlaybackException toPlaybackException(Throwable t) {
        if (t instanceof PlaybackException) return (PlaybackException) t;
        int code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        if (t instanceof AudioProcessor.UnhandledAudioFormatException) {
            code = PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
        } else if (t instanceof NumberFormatException || t instanceof IndexOutOfBoundsException) {
            code = PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
        } else if (t instanceof androidx.media3.datasource.HttpDataSource.HttpDataSourceException) {
            code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
                code = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
            } else if (c instanceof java.net.SocketTimeoutException) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            } else if (c instanceof java.io.FileNotFoundException) {
                code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
            } else {
                continue;
            }
            break;
        }
        return new PlaybackException("Source error", t, code);
    }
}
