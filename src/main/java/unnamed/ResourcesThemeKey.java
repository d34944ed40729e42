/*
 * A value key pairing Resources with a Theme. Equality needs the same class, equal resources and
 * equal themes, where two null themes match; resources must be non-null. hashCode uses
 * Objects.hash on both fields, so equal keys hash alike.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Objects;

public final class ResourcesThemeKey {
    public final Resources resources;
    public final Resources.Theme theme;
    
    public ResourcesThemeKey(final Resources resources, final Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }
    
    @Override
    public final boolean equals(final Object o) {
        return this == o || (o != null && getClass() == o.getClass() && this.resources.equals(((ResourcesThemeKey)o).resources) && Objects.equals(this.theme, ((ResourcesThemeKey)o).theme));
    }
    
    @Override
    public final int hashCode() {
        return Objects.hash(this.resources, this.theme);
    }
}
