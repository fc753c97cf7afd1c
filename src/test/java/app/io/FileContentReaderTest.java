/*
 * Checks FileContentReader through the FileContents.ContentReader interface. It must return a
 * file's full text, including newlines and non-ASCII characters, and throw FileNotFoundException
 * for a path that does not exist.
 */
package app.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;

public class FileContentReaderTest {

    @Test
    public void readsTheWholeFile() throws Exception {
        File file = File.createTempFile("contents", ".txt");
        file.deleteOnExit();
        // The bytes are written as UTF-8 with a newline and a non-ASCII character, so an exact
        // match shows the reader decodes UTF-8 and keeps line breaks.
        Files.write(file.toPath(), "first line\nsecond \u20b9 line".getBytes("UTF-8"));
        FileContents.ContentReader reader = new FileContentReader();
        assertEquals("first line\nsecond \u20b9 line", reader.readContents(file));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsReported() throws Exception {
        new FileContentReader().readContents(new File("/nonexistent/dir/file.txt"));
    }
}
