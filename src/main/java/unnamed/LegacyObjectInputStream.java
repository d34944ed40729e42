package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the older app's serialized settings, resolving only the corelib data classes and the few
 * Java classes they hold; any other class in the stream is refused.
 */
public final class LegacyObjectInputStream extends ObjectInputStream {

    /** kind 0 is the only kind in use. */
    public LegacyObjectInputStream(InputStream in, int kind) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!LegacySettingsMigrator.corelibClassAllowlist.contains(name) && !LegacySettingsMigrator.javaClassAllowlist.contains(name)) {
            throw new InvalidClassException(name, "Class is not allowed in legacy settings.");
        }
        return super.resolveClass(desc);
    }
}
