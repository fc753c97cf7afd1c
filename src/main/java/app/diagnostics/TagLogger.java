package app.diagnostics;

/** The logger of one tag. */
public class TagLogger {

    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }
}
