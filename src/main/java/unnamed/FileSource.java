/*
 * Abstract FileResource subclass whose constructor only passes the file through.
 */
package unnamed;

import java.io.File;

public abstract class FileSource extends FileResource {

    public FileSource(final File file) {

        super(file);
    }
}
