/*
 * Checks PrefixedLogger against Robolectric's ShadowLog. Prefixes are joined with commas inside
 * brackets ahead of the message, and arguments are formatted in. isLoggable follows the tag's set
 * level, so debug output below that level is dropped while errors still go out. An empty first
 * prefix leaves no stray comma.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrefixedLoggerTest {

    @Test
    public void prefixesAndFormatsMessages() {
        // Robolectric logs nothing for a tag until its level is set.
        ShadowLog.setLoggable("net", Log.DEBUG);
        PrefixedLogger logger = new PrefixedLogger("net", "http", "sync");
        logger.debug("got %d rows", 5);
        // "100% done" would throw if passed through String.format, because "% d" needs an
        // argument. It comes out unchanged, so a message with no arguments is not formatted.
        logger.error("100% done");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("net");
        assertEquals("[http,sync] got 5 rows", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("[http,sync] 100% done", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void debugIsDroppedBelowTheTagsLevelButErrorsAlwaysGo() {
        ShadowLog.setLoggable("quiet", Log.ERROR);
        // With no prefixes, the message is logged with no brackets at all.
        PrefixedLogger logger = new PrefixedLogger("quiet");
        assertFalse(logger.isLoggable(Log.DEBUG));
        assertTrue(logger.isLoggable(Log.ERROR));
        logger.debug("hidden");
        logger.error("shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("quiet");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }

    @Test
    public void anEmptyFirstPrefixGetsNoComma() {
        ShadowLog.setLoggable("t", Log.VERBOSE);
        // The empty first prefix is dropped, so only "b" sits in the brackets.
        new PrefixedLogger("t", "", "b").error("x");
        assertEquals("[b] x", ShadowLog.getLogsForTag("t").get(0).msg);
    }
}
