// Stand-in for androidx.core's FileProvider path strategy: root name -> directory, for one authority.
package unnamed;

import java.util.HashMap;

public final class FileRoots {
    public final String authority;
    public final HashMap roots = new HashMap();

    public FileRoots(String authority) {
        this.authority = authority;
    }
}
