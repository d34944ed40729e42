package unnamed;

import java.io.File;

/**
 * Kotlin's FileTreeWalk as File.walkBottomUp() builds it: the tree under root, which
 * FileWalkIterator walks with each directory after its contents.
 */
public final class SequenceSource {
    public final File root;

    public SequenceSource(File root) {
        this.root = root;
    }
}
