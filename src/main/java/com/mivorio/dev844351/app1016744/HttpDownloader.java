package com.mivorio.dev844351.app1016744;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file with HTTP GET.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes read between two progress reports; asked after setTotalBytes. */
        int getBufferSize();

        /** The Content-Length, or 0 when the server sends none. */
        void setTotalBytes(long totalBytes);

        /** Bytes written so far; returning true cancels the download. */
        boolean onProgress(long bytes);
    }

    private static final int TIMEOUT_MILLIS = 30000;

    private HttpDownloader() {
    }

    /**
     * Writes the body of url to target, reporting progress after each full buffer and at the end.
     * A non-2xx status or a Content-Type listed in unacceptableMimeTypes (compared without
     * parameters, ignoring case) throws IOException before anything is written. When the listener
     * cancels, the partial file is deleted and the method returns normally: FileDownloader tells
     * a cancel from a finished download by its own cancel flag, and an IOException would make it
     * send ERROR as well. Any other failure deletes the partial file and throws.
     */
    public static void download(String url, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String message = connection.getResponseMessage();
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + url);
            }

            String mimeType = mimeType(connection.getContentType());
            if (mimeType != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && unacceptable.trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }

            long totalBytes = contentLength(connection);
            listener.setTotalBytes(totalBytes);

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);
                byte[] buffer = new byte[listener.getBufferSize()];
                int filled = 0;
                long bytes = 0;
                boolean end = false;
                while (!end && !cancelled) {
                    int count = in.read(buffer, filled, buffer.length - filled);
                    if (count < 0) {
                        end = true;
                    } else {
                        filled += count;
                    }
                    // one report per full buffer, plus one for the last partial buffer
                    if (filled == buffer.length || (end && filled > 0)) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        if (listener.onProgress(bytes)) {
                            cancelled = true;
                        }
                    }
                }
                out.close();
                out = null;
            } catch (IOException e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                target.delete();
                throw e;
            } finally {
                in.close();
            }
            if (cancelled) {
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** "audio/mpeg; charset=x" -> "audio/mpeg"; null when there is no type. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        return type.length() > 0 ? type.toLowerCase(Locale.US) : null;
    }

    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }
}
