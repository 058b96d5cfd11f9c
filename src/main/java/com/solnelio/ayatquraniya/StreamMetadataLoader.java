package com.solnelio.ayatquraniya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's server, at the stream's scheme, host and
 * port. A page that cannot be read or parsed gives StreamMetadata.empty().
 */
public class StreamMetadataLoader extends TrackInfoLoader<String> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataLoader(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        StreamMetadata metadata = StreamMetadata.empty();
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server answers with the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    page.write(buffer, 0, n);
                in.close();
                metadata = StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isCancelled())
            listener.onMetadataLoaded(metadata);
        return null;
    }
}
