/*
 * Wraps the items in a fixed-size list that is backed by the same array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class Lists {
    public static List of(Object... items) {
        return Arrays.asList(items);
    }
}
