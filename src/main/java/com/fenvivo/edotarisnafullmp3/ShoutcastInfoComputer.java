/*
 * Builds a status-page address from the stream URL, reads the whole reply and passes it to
 * ShoutcastInfo.parse. It runs as a TrackInfoComputer task, so the parsed info, or a null or
 * thrown failure, reaches the helper on the main thread.
 */
package com.fenvivo.edotarisnafullmp3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of the server of a stream URL. The item handed
 * back carries the stream URL.
 */
public class ShoutcastInfoComputer extends TrackInfoComputer<String> {
    private static final int TIMEOUT_MS = 10000;

    public ShoutcastInfoComputer(TrackInfoHttpHelper helper) {
        super(helper);
    }

    @Override
    protected ShoutcastInfo lookUp(String streamUrl) throws Exception {
        // item is set before anything that can throw, so a malformed URL or a failed connection
        // still reaches onError with this item.
        item = new AudioItem(streamUrl, null, null, "stream");
        URL stream = new URL(streamUrl);
        // Path, query and fragment of the stream URL are dropped. A port of -1, when the URL names
        // none, keeps the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer 7.html with HTML only to browser agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 returns null, which the base class reports through
            // onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until end of stream. The read timeout bounds each wait for
            // data, not the whole body.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return ShoutcastInfo.parse(out.toString("UTF-8"));
        } finally {
            // Runs on every path: the early null return, a parse result or an exception.
            connection.disconnect();
        }
    }
}
