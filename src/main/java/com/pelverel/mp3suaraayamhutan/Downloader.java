package com.pelverel.mp3suaraayamhutan;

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
 * Fetches a url into a file with an HTTP GET.
 */
class Downloader {

    interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long soFar);

        /** The response's length, -1 when unknown; told before the body is read. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Asks with the given Accept header and refuses a response whose MIME type is listed in
     * unacceptableMimeTypes. The file is written only once the response is accepted. A cancel
     * returns normally; a cancelled or failed download leaves no partial file behind.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Throws for an error status.
            InputStream in = connection.getInputStream();
            try {
                String contentType = connection.getContentType();
                String mimeType = (contentType != null)
                        ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content of type " + mimeType + " from " + url);
                }
                listener.setTotalBytes(connection.getContentLength());

                boolean complete = false;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long soFar = 0;
                    long nextReport = listener.getChunkSize();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        soFar += count;
                        if (soFar >= nextReport) {
                            if (listener.onProgress(soFar)) {
                                return;
                            }
                            nextReport = soFar + listener.getChunkSize();
                        }
                    }
                    complete = true;
                }
                finally {
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
