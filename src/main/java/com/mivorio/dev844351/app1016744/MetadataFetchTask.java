package com.mivorio.dev844351.app1016744;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a Shoutcast live stream; execute(streamUri). The server publishes it at
 * "7.html" next to the stream, as one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself contain commas).
 *
 * Every run ends with one result on the UI thread: the metadata, or StreamMetadata.empty() when
 * there is none. A failure is reported just before that: a page that is not a status page as
 * onBadPage(streamUri) / onError(streamUri, BAD_PAGE or BAD_NUMBERS), so the screen does not fetch
 * it again; an unreachable server as onError(streamUri, UNREACHABLE), which may work next time.
 */
public class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {

    /**
     * The activities' listener for a stream's status.
     */
    public interface Listener {
        /** The stream's 7.html page is not a status page; fromUri is the stream URI. */
        void onBadPage(String fromUri);
        void onMetadataFetched(StreamMetadata metadata);
    }

    /**
     * The callback classes' listener. onError gets the stream URI and one of the codes below.
     */
    public interface ResultListener {
        void onResult(StreamMetadata metadata);
        void onError(String streamUri, int code);
    }

    /** The page is not a status page (HTTP error, or not the seven comma-separated fields). */
    static final int BAD_PAGE = -1;
    /** The server could not be reached or the connection failed. */
    static final int UNREACHABLE = -2;
    /** The page has the seven fields, but a number field is not a number. */
    static final int BAD_NUMBERS = -3;

    // A status page is one short line; anything longer (such as the stream itself) is not one.
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Listener listener;
    private ResultListener resultListener;

    private String streamUri;
    private int errorCode; // 0 while no error

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    public MetadataFetchTask(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            page = fetch(new URL(new URL(streamUri), "7.html"));
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return null;
        }
        if (page == null) {
            errorCode = BAD_PAGE;
            return null;
        }
        return parse(page);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0) {
            boolean badPage = errorCode == BAD_PAGE || errorCode == BAD_NUMBERS;
            if (listener != null && badPage) {
                listener.onBadPage(streamUri);
            }
            if (resultListener != null) {
                resultListener.onError(streamUri, errorCode);
            }
            metadata = StreamMetadata.empty();
        }
        if (listener != null) {
            listener.onMetadataFetched(metadata);
        }
        if (resultListener != null) {
            resultListener.onResult(metadata);
        }
    }

    /**
     * The page body, or null when the server answers with an error status or a page too long to
     * be a status page.
     */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                    if (bytes.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a 7.html page; sets errorCode and returns null when it is not a status page.
     */
    @SuppressWarnings("deprecation")
    private StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            errorCode = BAD_PAGE;
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            errorCode = BAD_NUMBERS;
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
