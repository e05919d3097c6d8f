/*
 * Sends one JSON POST to a fixed URL and treats any status outside 2xx as failure. The body is
 * written, then the status is read, and a successful response body is drained and discarded.
 */
package mp3tag.connectionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Posts a JSON body to one URL.
 */
public class PostHandler {
    private final Logger logger = Logger.getLogger(PostHandler.class);
    private final String url;

    public PostHandler(String url) {
        this.url = url;
    }

    /**
     * Sends the body as UTF-8 JSON; an answer outside 200..299 throws an IOException.
     */
    public void sendPost(JSONObject body) throws IOException {
        logger.info("Send POST to " + url);
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only connecting is limited, to 3000 ms.
        connection.setConnectTimeout(3000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Needed before getOutputStream can send the body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status completes the request and waits for the answer; a 404, for example,
        // leads to the IOException below.
        final int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            connection.disconnect();
            throw new IOException("POST to " + url + " failed with response code " + responseCode);
        }
        // The response body is read to its end and thrown away, so the underlying connection can
        // be reused.
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }
}
