// Puts each AAR's classes.jar and libs/*.jar onto a class path folder: Maven cannot read AARs itself.
// Also copies res/ of the named AARs to <res dir>/<name>/res, for aapt to make their R classes.
// Usage: java UnpackAars.java <aars dir (one sub-folder per scope)> <classes dir> <test-classes dir> [<res dir> <name>...]
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        // A missing AARs folder is not an error: the tool simply unpacks nothing.
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(aars)) {
            for (Path scope : scopes) {
                String name = scope.getFileName().toString();
                // Only a scope folder named exactly "test" fills the test-classes folder; every
                // other scope folder fills the classes folder.
                Path target = Paths.get(name.equals("test") ? args[2] : args[1]);
                try (DirectoryStream<Path> files = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : files) {
                        unpackAar(aar, target);
                        // Names start at index 4, so with four or fewer arguments no res is
                        // copied.
                        for (int i = 4; i < args.length; i++) {
                            // Matching on name plus "-" means "core" takes "core-1.2.aar" but not
                            // "corex-1.aar"; AARs with the same prefix share one folder.
                            if (aar.getFileName().toString().startsWith(args[i] + "-")) {
                                copyRes(aar, Paths.get(args[3], args[i]));
                            }
                        }
                    }
                }
            }
        }
    }

    static void unpackAar(Path aar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // readAllBytes reads only the current entry, so each nested jar is buffered in
                    // memory and read as its own zip stream.
                    unpackJar(new ZipInputStream(new ByteArrayInputStream(in.readAllBytes())), target);
                }
            }
        }
    }

    static void copyRes(Path aar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                Path out = target.resolve(e.getName()).normalize();
                // Drops entries that, once normalised, would land outside target, such as
                // "res/../../x".
                if (!out.startsWith(target)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackJar(ZipInputStream jar, Path target) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Skipping META-INF keeps the manifests and signature files of many jars out of the
            // shared folder, where they would overwrite one another.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = target.resolve(e.getName()).normalize();
            if (!out.startsWith(target)) continue;
            Files.createDirectories(out.getParent());
            // The copy stops at the end of the current entry; REPLACE_EXISTING lets a later jar
            // overwrite a class at the same path.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
