/*
 * Throws on failures. fail raises IllegalStateException and, being generic, can stand where any
 * value is returned. reject raises IllegalArgumentException.
 */
package unnamed;

import java.io.File;

public abstract class Messages {
    public static <T> T fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failForFile(File file, String message) {
        // The file is appended directly after the message, with no separator added.
        reject(message + file);
    }

    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }
}
