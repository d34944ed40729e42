/*
 * Parcelable wrapper around one non-null Bundle, written as field 1 of a framed object and rebuilt
 * through CREATOR.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleHolder extends AbstractParcelable
{
  public static final Parcelable.Creator<BundleHolder> CREATOR;
  public final Bundle bundle;

  public BundleHolder(Bundle bundle)
  {
    // getClass throws NullPointerException for a null bundle, so a holder never stores null.
    bundle.getClass();
    this.bundle = bundle;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.getClass();
    // beginObject returns the start position that finishObject needs to close the frame.
    int start = ParcelWriter.beginObject(parcel, 20293);
    ParcelWriter.writeBundle(parcel, 1, bundle);
    ParcelWriter.finishObject(parcel, start);
  }

  static
  {
    CREATOR = new ParcelCreatorTable(20);
  }
}
