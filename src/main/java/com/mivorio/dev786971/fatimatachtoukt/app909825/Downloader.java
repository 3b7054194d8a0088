package com.mivorio.dev786971.fatimatachtoukt.app909825;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies an http(s) url into a file on the calling thread.
 */
final class Downloader {
    interface ProgressCallback {
        /**
         * Bytes read between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long progressBytes);

        /**
         * 0 when the server does not tell the size.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * A Content-Type among unacceptableMimeTypes (parameters such as charset aside) or a status
     * other than 2xx is an IOException. A cancelled or failed download leaves no file behind.
     */
    static void download(final String fromUri, final File toFile, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));

            boolean complete = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
            try {
                final byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int count = 0;
                while (count >= 0) {
                    // Fills the whole buffer before reporting, so progress comes once a buffer.
                    int filled = 0;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0)
                        filled += count;
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (callback.onProgress(total))
                        return;
                }
                complete = true;
            } finally {
                try {
                    out.close();
                    in.close();
                } finally {
                    if (!complete)
                        toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
