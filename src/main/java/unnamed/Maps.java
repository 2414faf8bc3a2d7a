/*
 * Builds an insertion-ordered map from pairs. A repeated first value keeps its first position but
 * takes the last second value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Maps {
    public static Map of(ValuePair[] pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
