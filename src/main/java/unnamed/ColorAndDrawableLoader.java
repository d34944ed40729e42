/*
 * Loads drawables and color state lists for a context, and declares abstract compare-and-set hooks
 * on segments, waiters and atomic targets for a subclass to supply. Inflated color state lists go
 * into a shared cache keyed by resources and theme. loadColorStateList checks that cache under
 * ColorCache.lock, and on a miss resolves the resource and inflates it from XML when it is not a
 * plain color. An inflated list is stored under the same lock; otherwise the framework builds the
 * list.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

public abstract class ColorAndDrawableLoader {
    public abstract ExecutorEntry getNextNode(Segment segment);

    public abstract WaiterNode getNodeState(Segment segment);

    public abstract void setNextWaiter(WaiterNode waiter, WaiterNode next);

    public abstract void setWaiterThread(WaiterNode waiter, Thread thread);

    public abstract boolean casHead(Segment segment, ExecutorEntry expected, ExecutorEntry update);

    public abstract boolean casTarget(AtomicTarget atomicTarget, Object expected, Object update);

    public abstract boolean casWaiter(AtomicTarget atomicTarget, WaiterNode expected, WaiterNode update);

    /**
     * Drawables are not cached here; the call goes straight to the shared DrawableRegistry
     * instance.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        return DrawableRegistry.get().getDrawable(context, resId);
    }

    public static ColorStateList loadColorStateList(Context context, int resId) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ResourcesThemeKey resourcesThemeKey = new ResourcesThemeKey(resources, theme);
        ColorStateList colorStateList = null;
        ColorStateList cached;
        lookup: {
            // A cached entry is used only if it was stored under the current configuration and the
            // same theme; an entry failing either check is removed, so the next call inflates
            // afresh.
            synchronized (ColorCache.lock) {
                SparseArray sparseArray = (SparseArray) ColorCache.cache.get(resourcesThemeKey);
                if (sparseArray != null && sparseArray.size() > 0) {
                    ColorCacheEntry colorCacheEntry = (ColorCacheEntry) sparseArray.get(resId);
                    if (colorCacheEntry != null) {
                        // A null theme matches only an entry whose stored theme hash is 0, and a
                        // non-null theme must match its hashCode().
                        if (colorCacheEntry.configuration.equals(resources.getConfiguration())
                                && ((theme == null && colorCacheEntry.themeHash == 0) || (theme != null && colorCacheEntry.themeHash == theme.hashCode()))) {
                            cached = colorCacheEntry.value;
                            // Leaves the labeled block with cached already set, skipping the
                            // assignment to null below.
                            break lookup;
                        }
                        sparseArray.remove(resId);
                    }
                }
                cached = null;
            }
        }
        if (cached != null) {
            return cached;
        }
        // The TypedValue is reused per thread through ColorCache.typedValueHolder and is created
        // on a thread's first call.
        TypedValue typedValue = (TypedValue) ColorCache.typedValueHolder.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            ColorCache.typedValueHolder.set(typedValue);
        }
        // Passing true follows resource references, so type describes the final resolved value.
        resources.getValue(resId, typedValue, true);
        int type = typedValue.type;
        // plain color values are left to the framework
        if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
            XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = ColorStateListInflater.inflate(resources, xml, theme);
            } catch (Exception e) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                // The parser is closed whether inflation succeeds or throws.
                xml.close();
            }
        }
        if (colorStateList != null) {
            // The map is fetched again because the lock was released after the lookup; append
            // files the new entry under resId.
            synchronized (ColorCache.lock) {
                SparseArray sparseArray2 = (SparseArray) ColorCache.cache.get(resourcesThemeKey);
                if (sparseArray2 == null) {
                    sparseArray2 = new SparseArray();
                    ColorCache.cache.put(resourcesThemeKey, sparseArray2);
                }
                sparseArray2.append(resId, new ColorCacheEntry(colorStateList, resourcesThemeKey.resources.getConfiguration(), theme));
            }
        } else {
            // Reached for plain colors and after failed inflation; the framework builds the list
            // for the given theme.
            colorStateList = resources.getColorStateList(resId, theme);
        }
        return colorStateList;
    }
}
