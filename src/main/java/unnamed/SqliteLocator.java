/*
 * Holds two static helpers. probeSqliteDb looks for a database file in fixed places under a
 * directory. lenientFormat fills '%s' placeholders without letting a failing toString break the
 * message.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.collections.CollectionsKt;

public abstract class SqliteLocator {

	/**
	 * Checks three paths under storageDir in order, and the first one that is a regular file wins.
	 * Its absolute path goes to foundHandler and that Boolean is returned. If none matches,
	 * notFound is invoked and true is returned.
	 */
	public static boolean probeSqliteDb(File storageDir, ErrorHandler foundHandler, PhoneContactLookupTask notFound) {
		storageDir.getClass();

		// Order matters: the top-level sqlite.db is preferred over the two nested locations.
		Iterable names = Arrays.asList(new String[]{ "sqlite.db", ".local/share/sqlite.db", ".config/sqlite.db" });
		ArrayList candidates = new ArrayList(CollectionsKt.collectionSizeOrDefault(names, 10));
		Iterator nameIterator = names.iterator();
		while (nameIterator.hasNext()) {
			Object name = nameIterator.next();
			File file = new File(storageDir, (String) name);
			candidates.add(file);
		}

		Iterator candidateIterator = candidates.iterator();
		File found = null;
		while (candidateIterator.hasNext()) {
			File candidate = (File) candidateIterator.next();
			// isFile skips directories and missing paths.
			if (candidate.isFile()) {
				found = candidate;
				break;
			}
		}

		if (found != null) {
			String path = found.getAbsolutePath();
			path.getClass();
			return (Boolean) foundHandler.apply(path);
		} else notFound.invoke();

		return true;
	}

	public static String lenientFormat(String template, Object... args) {
		int i = 0;
		// Convert each argument to a string form
		while (i < args.length) {
			Object arg = args[i];
			String argString;
			if (arg == null) {
				argString = "null";
			} else {
				try {
					// A toString that throws is logged, and a marker naming the class, identity
					// hash and exception is used instead. args is overwritten in place with the
					// string forms.
					argString = arg.toString();
				} catch (Exception e) {
					String objectToString = StringUtils.concat(arg.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(arg)));
					Logger.getLogger("com.google.common.base.Strings")
						.logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
						"Exception during lenientFormat for ".concat(objectToString), e);
					argString = "<" + objectToString + " threw " + e.getClass().getName() + ">";
				}
			}
			args[i] = argString;
			i++;
		}

		int templateStart = 0;
		int argIndex = 0;
		// Reserves about 16 characters per argument beyond the template length.
		StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
		// substitute placeholders with args
		while (true) {
			// Placeholders are filled left to right. Once the arguments run out, any remaining
			// '%s' stays as text, e.g. ("a %s b %s", 1) gives "a 1 b %s".
			if (argIndex < args.length) {
				int placeholderStart = template.indexOf("%s", templateStart);
				if (placeholderStart != -1) {
					builder.append(template, templateStart, placeholderStart);
					builder.append(args[argIndex]);
					argIndex += 1;
					templateStart = placeholderStart + 2;
					continue;
				}
			}
			builder.append(template, templateStart, template.length());
			break;
		}

		// Arguments left without a placeholder follow in square brackets.
		if (argIndex < args.length) {
			// Example: ("x %s", 1, 2) gives "x 1 [2]".
			builder.append(" [");
			builder.append(args[argIndex]);
			int extraIndex = argIndex + 1;
			while (extraIndex < args.length) {
				builder.append(", ");
				builder.append(args[extraIndex]);
				extraIndex++;
			}
			builder.append(']');
		}

		return builder.toString();
	}
}
