package app.reader.privacy.text.encoding.detector;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.IOException;

/**
 * Guesses the character set of a file's text, through juniversalchardet.
 */
public class CharsetDetector {
    /** The charset's name, or null when the text gives no sign of one. */
    public String detect(File file) throws IOException {
        // The detector reads the file from disk, so a failed read reaches the caller as an
        // IOException.
        return UniversalDetector.detectCharset(file);
    }
}
