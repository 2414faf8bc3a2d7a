package unnamed;

import java.util.List;

public abstract class ArgumentLists {
    public static List of(Object first, Object second) {
        return Lists.of(first, second);
    }
}
