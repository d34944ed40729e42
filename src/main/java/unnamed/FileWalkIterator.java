package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a FileTree bottom-up, as Kotlin's deleteRecursively does: the entries of a directory
 * first, then the directory itself. A directory that cannot be listed is returned without
 * entries. A symbolic link is returned as it is and not followed, so deleting the walk never
 * reaches outside the tree.
 */
public final class FileWalkIterator implements Iterator<File> {
    private static final class Node {
        final File file;
        File[] children;
        int index;

        Node(File file) {
            this.file = file;
        }
    }

    private final ArrayDeque<Node> stack = new ArrayDeque<>();
    private File next;

    public FileWalkIterator(FileTree source) {
        stack.push(new Node(source.root));
    }

    @Override
    public final boolean hasNext() {
        if (next == null) {
            next = advance();
        }
        return next != null;
    }

    @Override
    public final File next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        File file = next;
        next = null;
        return file;
    }

    private File advance() {
        while (!stack.isEmpty()) {
            Node top = stack.peek();
            if (top.children == null) {
                if (Files.isSymbolicLink(top.file.toPath()) || !top.file.isDirectory()) {
                    stack.pop();
                    return top.file;
                }
                File[] children = top.file.listFiles();
                top.children = children != null ? children : new File[0];
            }
            if (top.index < top.children.length) {
                stack.push(new Node(top.children[top.index++]));
            } else {
                stack.pop();
                return top.file;
            }
        }
        return null;
    }
}
