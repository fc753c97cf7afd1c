/*
 * Reads an entire file into a String for FileContents.ContentReader by opening a buffered
 * FileInputStream on the file's path and passing it to IoUtils.readStream.
 */
package app.io;

import app.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

class FileContentReader implements FileContents.ContentReader {
    @Override
    public String readContents(final File file) throws FileNotFoundException {
        return FileContentReader.readFileAt(file.getPath());
    }

    private static String readFileAt(final String path) throws FileNotFoundException {
        BufferedInputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(path));
            return IoUtils.readStream(inputStream);
        } finally {
            // Runs on success and on failure. inputStream is still null here when the
            // FileInputStream constructor threw FileNotFoundException.
            IoUtils.closeQuietly(inputStream);
        }
    }
}
