/*
 * Serves an update APK as a read-only content URI, but only after the file's SHA-256 matches an
 * expected fingerprint. adres builds the URI that openFile later resolves. openFile validates the
 * name, picks the file, logs the caller and loads the expected hash, then hashes the opened
 * descriptor and hands it out only on a match. The query, insert, delete and update methods do
 * nothing.
 */
package com.bramerio.unite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

/**
 * Güncelleme paketini URI ile salt okunur veren sağlayıcı. Paket yalnız parmak izi
 * doğrulanmış SHA-256 ile tutuyorsa verilir.
 */
public final class GuncelleSaglayici extends ContentProvider {

    /** Bir güncelleme dosyası için bu sağlayıcının URI'si. */
    static Uri adres(Context ctx, String dosyaAdi) {
        // The name is URI-encoded so it stays one path segment, which openFile reads back decoded
        // with getLastPathSegment.
        return Uri.parse("content://" + ctx.getPackageName() + ".guncelleme/" + Uri.encode(dosyaAdi));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String ad = uri.getLastPathSegment();
        // The pattern admits no slash, so the name cannot point into another folder, and it must
        // end in ".apk".
        if (ad == null || !ad.matches("[A-Za-z0-9._-]+\\.apk")) throw new FileNotFoundException("izinsiz");

        /* Dış paket adı tutuyorsa o, yoksa iç güncelleme klasöründeki verilir. */
        File disApk = Guncelle.disApk;
        // The external file is chosen only when its name equals the requested one and it still
        // exists.
        File dosya = (disApk != null && disApk.getName().equals(ad) && disApk.exists())
                ? disApk : new File(new File(getContext().getFilesDir(), "guncelleme"), ad);
        if (!dosya.exists()) throw new FileNotFoundException(ad);

        String okuyan;
        // If the caller cannot be determined, it is logged as "?".
        try { okuyan = this.getCallingPackage(); } catch (Throwable t) { okuyan = null; }
        Kutuk.yaz("güncelleme: paketi okuyan " + (okuyan == null ? "?" : okuyan)
                + " · " + ad + (dosya == disApk ? " (dış)" : " (iç)"), true);

        /* Beklenen parmak izi bellekte yoksa saklı değer denenir. */
        String sha = Guncelle.apkSha;
        if (sha == null || sha.isEmpty()) {
            try { sha = getContext().getSharedPreferences("nabiz", Context.MODE_PRIVATE)
                    .getString("guncelleSha", ""); } catch (Throwable t) { sha = ""; }
        }
        // With no expected fingerprint in memory or in preferences, nothing is served.
        if (sha == null || sha.isEmpty()) throw new FileNotFoundException("doğrulanmış paket yok");
        final String beklenen = sha;

        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dosya, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            // The same descriptor that is returned is hashed, and positional reads leave its
            // offset at zero for the reader.
            FileChannel kanal = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            ByteBuffer buf = ByteBuffer.allocate(65536);
            long pos = 0; int n;
            while ((n = kanal.read(buf, pos)) > 0) { ((Buffer) buf).flip(); md.update(buf); ((Buffer) buf).clear(); pos += n; }
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so the expected value
            // must be lowercase.
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            if (!sb.toString().equals(beklenen)) {
                Kutuk.yaz("güncelleme: ⛔ verilecek paketin parmak izi tutmuyor (" + (dosya == disApk ? "dış" : "iç") + ") — verilmedi", true);
                pfd.close();
                throw new FileNotFoundException("paket değişmiş");
            }
            return pfd;
        } catch (FileNotFoundException e) {
            // Rethrown as is, so the mismatch is not rewrapped by the general catch below.
            throw e;
        } catch (Throwable t) {
            // Any other failure closes the descriptor and surfaces as the only checked exception
            // openFile declares.
            try { pfd.close(); } catch (Throwable ignore) {}
            throw new FileNotFoundException("paket denetlenemedi: " + t);
        }
    }
}
