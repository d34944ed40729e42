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
	 * Checks three paths under storagedir in order, and the first one that is a regular file wins.
	 * Its absolute path goes to errorCallback and that Boolean is returned. If none matches, fail
	 * is invoked and true is returned.
	 */
	public static boolean probeSqliteDb(File storagedir, ErrorHandler errorCallback, PhoneContactLookupTask fail) {
		storagedir.getClass();

		Iterable probe = Arrays.asList(new String[]{ "sqlite.db", ".local/share/sqlite.db", ".config/sqlite.db" });
		ArrayList destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(probe, 10));
		Iterator it = probe.iterator();
		while (it.hasNext()) {
			Object item = it.next();
			File file = new File(storagedir, (String) item);
			destination.add(file);
		}

		Iterator iter = destination.iterator();
		File local = null;
		while (iter.hasNext()) {
			File it2 = (File) iter.next();
			// isFile skips directories and missing paths.
			if (it2.isFile()) {
				local = it2;
				break;
			}
		}

		if (local != null) {
			String path = local.getAbsolutePath();
			path.getClass();
			return (Boolean) errorCallback.apply(path);
		} else fail.invoke();

		return true;
	}

	/**
	 * Replaces each "%s" in order with the next argument. A null argument prints "null", and a
	 * toString that throws is logged and shown as a marker instead of propagating.
	 */
	public static String lenientFormat(String template, Object... args) {
		// Iterate index
		int i = 0;
		// Convert each argument to a string form
		while (i < args.length) {
			Object arg = args[i];
			String argString;
			if (arg == null) {
				argString = "null";
			} else {
				try {
					argString = arg.toString();
				} catch (Exception e) {
					String objectToString = StringUtils.concat(arg.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(arg)));
					Logger.getLogger("com.google.common.base.Strings")
						.logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
						"Exception during lenientFormat for ".concat(objectToString), e);
					argString = "<" + objectToString + " threw " + e.getClass().getName() + ">";
				}
			}
			// Overwrites the caller's args array in place with the string forms.
			args[i] = argString;
			i++;
		}

		int templateStart = 0;
		int i2 = 0;
		// Reserves 16 chars per argument as a size guess.
		StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
		// substitute placeholders with args
		while (true) {
			if (i2 < args.length) {
				int placeholderStart = template.indexOf("%s", templateStart);
				if (placeholderStart != -1) {
					builder.append(template, templateStart, placeholderStart);
					builder.append(args[i2]);
					i2 += 1;
					// Skips the two chars of "%s".
					templateStart = placeholderStart + 2;
					continue;
				}
			}
			builder.append(template, templateStart, template.length());
			break;
		}

		// Overflow detected
		if (i2 < args.length) {
			builder.append(" [");
			builder.append(args[i2]);
			int flowStart = i2 + 1;
			while (flowStart < args.length) {
				builder.append(", ");
				builder.append(args[flowStart]);
				flowStart++;
			}
			builder.append(']');
		}

		return builder.toString();
	}
}
