/*
 * Parcelable that carries a version code, a result code and an extras Bundle as header-framed
 * fields 1 to 3. CREATOR comes from ParcelCreator(2).
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcel2 extends AbstractParcelable {
    public static final Parcelable.Creator<BundleParcel2> CREATOR = new ParcelCreator(2);
    public final int versionCode;
    public final int resultCode;
    public final Bundle extras;

    public BundleParcel2(int versionCode, int resultCode, Bundle bundle) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.extras = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start position goes to finishObjectHeader after the last field. New fields belong
        // between these two calls, each with its own field number.
        int start = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.versionCode);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.resultCode);
        ParcelWriter.writeBundle(parcel, 3, this.extras);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
