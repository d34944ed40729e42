package unnamed;

import java.io.File;

/**
 * The file tree under root, which FileWalkIterator walks with each directory after its contents
 * (like Kotlin's File.walkBottomUp(), but without following symbolic links).
 */
public final class FileTree {
    public final File root;

    public FileTree(File root) {
        this.root = root;
    }
}
