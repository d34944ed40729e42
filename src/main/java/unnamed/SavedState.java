/*
 * Saved view state that adds a selected index and a selected flag to the base state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends SavedStateBase {
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(2);
    public int selectedIndex;
    public boolean isSelected;

    public SavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        // Reads must follow the order writeToParcel uses: base state, then index, then flag stored
        // as an int.
        this.selectedIndex = parcel.readInt();
        this.isSelected = parcel.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.selectedIndex);
        // The flag is written as 1 or 0; any nonzero value reads back as true.
        parcel.writeInt(this.isSelected ? 1 : 0);
    }

    /**
     * Leaves the index at 0 and the flag false.
     */
    public SavedState(Parcelable superState) {
        super(superState);
    }
}
