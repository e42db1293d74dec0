/*
 * Performs a blocking GET of one URL into a file, so it has to run off the main thread. Answers
 * with a status outside 2xx, or with a listed MIME type, are rejected before the file is opened.
 * The body is copied in 8 KiB reads, with a report to the listener about every getChunkSize bytes
 * and one more at the end. The listener can stop the copy through onProgress's result, and the
 * partial file is then deleted.
 */
package com.lannotra.ziyad.patel.quran.mp3;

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
 * Downloads a URL to a file with an HTTP(S) GET, reporting progress to a listener.
 */
final class HttpDownloader {

    /**
     * Told the length the server gives, then the bytes so far after each chunk and at the end.
     */
    interface ProgressListener {
        /**
         * Asked again after each report, so the spacing between reports can change during a
         * transfer.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A failed or unacceptable answer throws an IOException that says why, and leaves no file. A
     * transfer that the listener stops deletes the partial file and returns normally.
     */
    static void download(String fromUrl, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, including a redirect the connection did not
            // follow. The file has not been opened yet.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: text/html; charset=UTF-8 becomes text/html, so the set must hold bare
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUrl);
                }
            }
            // A length of -1 means unknown, and setTotalBytes is then never called.
            long totalBytes = connection.getContentLengthLong();
            if (totalBytes >= 0) {
                listener.setTotalBytes(totalBytes);
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Example: with a chunk size of 65536 and full 8192-byte reads, the first report
                // comes after 8 reads, at 65536 bytes, and the next is due at 131072.
                long nextReport = listener.getChunkSize();
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    if (progressBytes >= nextReport) {
                        // The next mark counts from the actual progress, so a read that overshoots
                        // the mark does not bring the following report closer.
                        nextReport = progressBytes + listener.getChunkSize();
                        stopped = listener.onProgress(progressBytes);
                    }
                }
                // A final report with the full count, unless the listener has already stopped the
                // copy. The listener can still stop here, and the finished file is then deleted.
                if (!stopped) {
                    stopped = listener.onProgress(progressBytes);
                }
            } catch (IOException e) {
                // Both streams are closed before this catch runs. The partial file is then deleted
                // and the error rethrown.
                toFile.delete();
                throw e;
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            // Runs for every outcome, including the early throws.
            connection.disconnect();
        }
    }
}
