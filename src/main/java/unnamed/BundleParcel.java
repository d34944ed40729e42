/*
 * Wraps a Bundle as a Parcelable, writing it as field 1 between an object header that is opened
 * before the write and closed after it.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcel extends AbstractParcelable {
	public static final Parcelable.Creator<BundleParcel> CREATOR = new ParcelCreator(10);
	public final Bundle extras;

	public BundleParcel(Bundle extras) {
		// Dereferences extras, so a null Bundle fails here.
		extras.getClass();
		this.extras = extras;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.getClass();

		int start = ParcelWriter.beginObjectHeader(dest, 20293);
		ParcelWriter.writeBundle(dest, 1, extras);
		ParcelWriter.finishObjectHeader(dest, start);
	}
}
