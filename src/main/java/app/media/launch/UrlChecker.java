/*
 * Each readTitle call opens the stream URL, asks for ICY metadata, pulls out the first metadata
 * block and hands it to parseTitle. Every call opens and closes its own connection, so the object
 * can be reused, but a call blocks for up to the timeouts and belongs off the main thread.
 */
package app.media.launch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title that a stream announces in its ICY metadata ("StreamTitle='...';").
 */
public class UrlChecker {
    public final String url;

    public UrlChecker(String url) {
        this.url = url;
    }

    /**
     * Asks the stream for metadata, skips the first icy-metaint bytes of audio and reads the
     * metadata block behind them. Returns "" when the stream sends no title or cannot be read.
     */
    public String readTitle() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Reading the header makes the connection; a missing or non-numeric icy-metaint gives
            // 0, meaning the server interleaves no metadata.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return "";
            }
            InputStream in = connection.getInputStream();
            // Skips one byte at a time; a stream that ends before metaInt bytes gives "".
            for (long skipped = 0; skipped < metaInt; ) {
                if (in.read() < 0) {
                    return "";
                }
                skipped++;
            }
            // The length byte counts 16-byte units: 2 means 32 bytes, 0 means no metadata this
            // time, and an ended stream gives -16, so the loop is skipped and "" results.
            int length = in.read() * 16;
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            for (int i = 0; i < length; i++) {
                int b = in.read();
                if (b < 0) {
                    // A short block is still parsed with what arrived.
                    break;
                }
                metadata.write(b);
            }
            return parseTitle(new String(metadata.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early "" ones.
                connection.disconnect();
            }
        }
    }

    /**
     * "StreamTitle='News at six';StreamUrl='';" gives "News at six"; no StreamTitle gives "".
     */
    public static String parseTitle(String metadata) {
        // The lazy group stops at the first "';" after the title starts, and surrounding spaces
        // are trimmed.
        Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(metadata);
        return matcher.find() ? matcher.group(1).trim() : "";
    }
}
