/*
 * Closes a resource after a failure, and attaches any error from close to that original failure as
 * suppressed.
 */
package unnamed;

import java.io.Closeable;

public abstract class Closer {
    public static void closeAfter(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable error) {
            cause.addSuppressed(error);
        }
    }
}
