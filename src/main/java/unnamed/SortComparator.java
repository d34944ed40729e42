package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator of the pending push files: oldest modification time first, so pushes are handled in
 * the order they were stored. kind is the comparator kind its caller passes (2).
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        return Long.compare(((File) first).lastModified(), ((File) second).lastModified());
    }
}
