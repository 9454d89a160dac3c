/*
 * Streams an HTTP response body into a file and reports progress in fixed-size chunks. The
 * listener is told the expected total first and asked once for the chunk size. After each chunk it
 * gets the running byte count, and it can stop the download by returning true. The target name is
 * only ever written by renaming the finished temporary file. Every other way out, cancellation
 * included, deletes the temporary file in the finally block and disconnects.
 */
package com.mivorio.dev230101.app214410;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The data goes to a temporary file beside the target,
 * which is renamed to the target only when the download is complete.
 */
public final class HttpDownloader {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Called only on the downloading thread, in the order setTotalBytes, getBufferSize, then
     * onProgress once per chunk. getBufferSize must return a positive size.
     */
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        // The size of the chunks between two onProgress calls
        int getBufferSize();

        // Returns true when the download is cancelled
        boolean onProgress(long bytesDownloaded);
    }

    private HttpDownloader() {
    }

    /**
     * A cancelled download returns without an exception and leaves no file behind. A non-2xx
     * answer or an unacceptable content type throws IOException.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Example: a target of /data/a.mp3 downloads into /data/a.mp3.part, so a partial file
        // never sits under the final name.
        File tempFile = new File(file.getPath() + ".part");
        // Set only after the rename succeeds. The finally block uses it to decide whether the
        // temporary file is a leftover.
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // A null or empty header leaves the connection's default Accept in place.
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Drops parameters and case before the lookup: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The collection must therefore hold lowercase base types.
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(baseType)) {
                    throw new IOException("Unacceptable content type " + baseType);
                }
            }
            // getContentLength gives -1 when the server sends no length. Clamping to 0 reports an
            // unknown total and skips the completeness check below.
            long totalBytes = Math.max(0, connection.getContentLength());
            listener.setTotalBytes(totalBytes);
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytesDownloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                int read = 0;
                // read keeps its last value between chunks, and only the end of the stream (-1)
                // stops this loop.
                while (read >= 0) {
                    // Fills one chunk, or what is left before the end of the stream.
                    int length = 0;
                    // Example with a 4096-byte buffer and a 10000-byte body: the chunks are 4096,
                    // 4096 and 1808 bytes, so onProgress sees 4096, 8192 and 10000. The final pass
                    // reads -1 with length 0 and writes nothing.
                    while ((length < buffer.length) && ((read = in.read(buffer, length, buffer.length - length)) >= 0)) {
                        length += read;
                    }
                    if (length > 0) {
                        out.write(buffer, 0, length);
                        bytesDownloaded += length;
                        if (listener.onProgress(bytesDownloaded)) {
                            // Returning inside try-with-resources closes both streams first.
                            // complete stays false, so the finally block deletes the partial file,
                            // and no exception reaches the caller.
                            return;
                        }
                    }
                }
            }
            // Checked only when the server gave a length.
            if ((totalBytes > 0) && (bytesDownloaded != totalBytes)) {
                throw new IOException("Incomplete download: " + bytesDownloaded + " of " + totalBytes + " bytes");
            }
            // renameTo reports failure by returning false rather than throwing. The temporary file
            // is then deleted in the finally block.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            complete = true;
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }
}
