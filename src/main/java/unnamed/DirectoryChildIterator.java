/*
 * Walks a root file and its direct children, one per computeNext call, with null meaning the end.
 * The first call returns the root itself. The second call lists the directory, and later calls
 * step index through that array.
 */
package unnamed;

import java.io.File;

public final class DirectoryChildIterator extends FileSource {
    public File[] children;
    public int index;
    public boolean started;

    public DirectoryChildIterator(File root) {
        super(root);
    }

    @Override
    public final File computeNext() {
        File root = this.root;
        if (!this.started) {
            this.started = true;
            return root;
        }
        File[] files = this.children;
        // Once listed, an index past the end ends the walk. With two children, the calls return
        // root, child 0, child 1, then null.
        if (files != null && this.index >= files.length) {
            return null;
        }
        if (files != null) {
            int i = this.index;
            this.index = i + 1;
            return files[i];
        }
        this.children = root.listFiles();
        File[] listed = this.children;
        if (listed == null || listed.length == 0) {
            return null;
        }
        int i = this.index;
        this.index = i + 1;
        return listed[i];
    }
}
