/*
 * Carries a status code and two parcelable payloads across a Parcel as fields 1 to 3, matched by
 * the reader built from ParcelCreator(13).
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcel extends AbstractParcelable {
    public static final Parcelable.Creator<ResultParcel> CREATOR = new ParcelCreator(13);
    public final int statusCode;
    public final ClientResult primaryPayload;
    public final ParcelableInfo secondaryInfo;

    public ResultParcel(int statusCode, ClientResult primaryPayload, ParcelableInfo secondaryInfo) {
        this.statusCode = statusCode;
        this.primaryPayload = primaryPayload;
        this.secondaryInfo = secondaryInfo;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        // The status code takes a header with field number 1 and 4 before the raw int.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.statusCode);
        // Both nested objects are written with the caller's flags passed through.
        ParcelWriter.writeParcelable(parcel, 2, this.primaryPayload, flags);
        ParcelWriter.writeParcelable(parcel, 3, this.secondaryInfo, flags);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
