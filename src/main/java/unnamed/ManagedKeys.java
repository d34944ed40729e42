package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The IncomingPolicy JSON keys of each call-settings section, the section's own on/off key first.
 */
public abstract class ManagedKeys {
    public static final Set dndKeys = new LinkedHashSet(Arrays.asList("dnd", "until", "rules"));
    public static final Set autoAnswerKeys = new LinkedHashSet(Arrays.asList("autoAnswer", "delay", "route", "headsetOnly", "tone"));
}
