/*
 * Walks one directory level. The first next() lists the root's children, later calls return them
 * in listed order, then the root once, then null.
 */
package unnamed;

import java.io.File;

public final class FileIterator extends FileSource {
    public File[] children;
    public int childIndex;
    public boolean listingFailed;
    public boolean rootVisited;

    public FileIterator(File file) {
        super(file);
    }

    @Override
    public final File next() {
        // A null from listFiles sets listingFailed so the listing is not retried, and the iterator
        // then yields only the root.
        if (!this.listingFailed && this.children == null) {
            this.children = this.root.listFiles();
            if (this.children == null) {
                this.listingFailed = true;
            }
        }

        File[] listed;
        if ((listed = this.children) != null && this.childIndex < listed.length) {
            return listed[this.childIndex++];
        } else if (!this.rootVisited) {
            this.rootVisited = true;
            return this.root;
        } else {
            return null;
        }
    }
}
