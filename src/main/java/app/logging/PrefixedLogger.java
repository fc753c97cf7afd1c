/*
 * Wraps android.util.Log for one tag, putting a bracketed prefix before each message and
 * formatting arguments with String.format in Locale.US. The constructor builds the prefix and,
 * once, finds the lowest level that Log.isLoggable accepts for the tag. debug checks that cached
 * level, while error logs without checking.
 */
package app.logging;

import android.util.Log;

import app.diagnostics.TagLogger;

import java.util.Locale;

public class PrefixedLogger {
    private final String tag;
    private final TagLogger logger;

    private final String prefix;

    private final int level;

    /**
     * Prefixes ("a", "b") give "[a,b] ", and no prefixes give "". The length > 1 test puts no
     * comma after '[', so an empty first prefix also suppresses the next comma: ("", "b") gives
     * "[b] ".
     */
    public PrefixedLogger(final String tag, final String... prefixes) {
        String prefix;
        if (prefixes.length == 0) {
            prefix = "";
        } else {
            final StringBuilder prefixBuilder = new StringBuilder();
            prefixBuilder.append('[');
            for (final String subPrefix : prefixes) {
                if (prefixBuilder.length() > 1) {
                    prefixBuilder.append(",");
                }
                prefixBuilder.append(subPrefix);
            }
            prefix = prefixBuilder.append("] ").toString();
        }

        this.prefix = prefix;
        this.tag = tag;
        logger = new TagLogger(tag);

        // Lowest level from VERBOSE (2) to ASSERT (7) that is loggable for the tag; 8 when none is
        int level = 2;
        for (; level <= 7 /* ASSERT */; level++) {
            if (Log.isLoggable(this.tag, level)) {
                break;
            }
        }

        this.level = level;
    }

    public void debug(final String message, final Object... args) {
        if (!this.isLoggable(Log.DEBUG)) {
            return;
        }

        Log.d(this.tag, this.format(message, args));
    }

    public void error(final String message, final Object... args) {
        Log.e(this.tag, this.format(message, args));
    }


    protected String format(final String message, final Object... args) {
        String formatted;
        // With no arguments the message is used unchanged, so a '%' in it is not read as a format
        // specifier.
        if (args != null && args.length > 0) {
            formatted = String.format(Locale.US, message, args);
        } else {
            formatted = message;
        }

        return this.prefix.concat(formatted);
    }

    /**
     * Compares against the level cached at construction, so the tag's loggable setting is not
     * checked again on each call.
     */
    public boolean isLoggable(final int severity) {
        return level <= severity;
    }
}
