/*
 * Fetches a URL into a file over HttpURLConnection, rejecting non-2xx replies and listed MIME
 * types before any bytes are stored. Data is copied in 8 KB reads into a sibling .part file. The
 * Listener is first given the total length, then progress each time another step of bytes has
 * passed, and once more at the end; a true from onProgress stops the copy. Only a finished,
 * unstopped copy is renamed into place, and the finally block closes the streams, disconnects, and
 * deletes the part file on every other exit.
 */
package com.solnelio.ayatquraniya;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {
    public interface Listener {
        // Minimum number of bytes between progress reports
        int getProgressStep();

        // Returns true when the download should stop
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into toFile. An HTTP error or an excluded MIME type throws an IOException.
     * The data goes to "toFile.part" first and is renamed to toFile once complete, so a failed or
     * stopped download (onProgress returned true) leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> excludedMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Sends the request; a non-2xx status throws before the part file exists.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && excludedMimeTypes != null) {
                // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg", which is then
                // matched against each excluded type ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String excluded : excludedMimeTypes) {
                    if (mimeType.equalsIgnoreCase(excluded))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and the listener receives that
            // value as is.
            listener.setTotalBytes(connection.getContentLength());
            File parent = toFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            int step = listener.getProgressStep();
            long downloaded = 0;
            // With a step of 65536, the first read that brings the total to 65536 or more reports,
            // and the next threshold is that count plus 65536.
            long nextReport = step;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                if (downloaded >= nextReport) {
                    if (listener.onProgress(downloaded))
                        return;
                    nextReport = downloaded + step;
                }
            }
            // Closed before the rename so every byte is flushed; nulling out keeps finally from
            // closing it twice.
            out.close();
            out = null;
            if (listener.onProgress(downloaded))
                return;
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            complete = true;
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            connection.disconnect();
            if (!complete)
                partFile.delete();
        }
    }
}
