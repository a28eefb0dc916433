/*
 * Checks that UrlChecker reads StreamTitle out of ICY metadata, trimmed, and that readTitle gives
 * an empty title when the address refuses the connection.
 */
package app.media.launch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlCheckerTest {
    @Test
    public void titleIsTheStreamTitleOfTheIcyMetadataOrEmpty() {
        assertEquals("News at six", UrlChecker.parseTitle("StreamTitle=' News at six ';StreamUrl='';"));
        // The inner apostrophes survive, so the value is not cut at the first quote.
        assertEquals("Rock 'n' Roll", UrlChecker.parseTitle("StreamTitle='Rock 'n' Roll';"));
        // Metadata without StreamTitle gives an empty string, not null.
        assertEquals("", UrlChecker.parseTitle("StreamUrl='x';"));
        // an address that does not answer
        assertEquals("", new UrlChecker("http://127.0.0.1:1/").readTitle());
    }
}
