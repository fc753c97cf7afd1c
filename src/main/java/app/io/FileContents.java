/*
 * Final holder, with a private constructor, for an interface that reads a File into a String.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileContents {

    private FileContents() {
    }

    public interface ContentReader {
        String readContents(File file) throws FileNotFoundException;
    }
}
