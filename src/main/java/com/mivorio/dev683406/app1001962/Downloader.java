/*
 * Opens one HTTP request, refuses error statuses and listed MIME types before touching the disk,
 * then copies the body into a .part file beside the target, one buffer at a time. The callback
 * hears setTotalBytes once, then getBufferSize, then onProgress after every chunk with the running
 * byte total. The .part file is renamed onto the target only when the copy ran to its end.
 */
package com.mivorio.dev683406.app1001962;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file over HTTP, reporting progress to a callback that can stop it. */
public final class Downloader {
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * The file appears only once it is complete. A response whose MIME type is unacceptable is
     * refused with an IOException; a stopped download leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Only the bare, lower-cased type is compared, so Audio/MPEG; charset=x becomes
            // audio/mpeg, and a missing header becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            // The callback gets -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());

            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File partial = new File(file.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                // The stop flag is tested before each read, so no byte is read after onProgress
                // returns true. With full 4096-byte reads, the totals run 4096, 8192 and so on.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    stopped = callback.onProgress(total);
                }
            }
            // A stopped download returns normally, without an exception, after deleting the
            // partial file.
            if (stopped) {
                partial.delete();
            } else if (!partial.renameTo(file)) {
                partial.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
