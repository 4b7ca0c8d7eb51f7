package com.pelverel.mp3suaraayamhutan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page, scheme://host:port/7.html, in the background.
 * Its body is one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle", where the song title may hold commas.
 */
final class HtmlFetchTask extends AsyncLoader<String, ShoutcastInfo> {
    /**
     * Told the result on the main thread. On a failure onError comes first, with the stream URL
     * and a code: -1 the reply is not a 7.html, -2 an I/O error or timeout, -3 an HTTP error;
     * then onShoutcastInfo(null).
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final int NOT_7_HTML = -1;
    private static final int IO_ERROR = -2;
    private static final int HTTP_ERROR = -3;
    private static final int TIMEOUT_MS = 5000;
    /** A status page is short; a server that sends more is not sending one. */
    private static final int MAX_PAGE_BYTES = 4096;
    /** SHOUTcast v1 answers non-browser clients with the audio stream instead of the page. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Listener listener;
    private String url;
    private int error;

    HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = HTTP_ERROR;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                error = NOT_7_HTML;
            }
            return info;
        } catch (IOException e) {
            error = IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's text without its tags as a ShoutcastInfo, or null when it is not a 7.html. */
    private static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
