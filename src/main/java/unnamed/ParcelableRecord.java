/*
 * Immutable record of nine values written to a Parcel as numbered fields. The CREATOR built from
 * ParcelCreator(14) is the reading side, so field numbers and types here must stay in step with
 * it.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRecord extends AbstractParcelable {
    public static final Parcelable.Creator<ParcelableRecord> CREATOR = new ParcelCreator(14);
    public final int versionCode;
    public final int typeCode;
    public final int sequence;
    public final long startTime;
    public final long endTime;
    public final String accountId;
    public final String sessionToken;
    public final int priority;
    public final int count;

    public ParcelableRecord(int versionCode, int typeCode, int sequence, long startTime, long endTime, String accountId, String sessionToken, int priority, int count) {
        this.versionCode = versionCode;
        this.typeCode = typeCode;
        this.sequence = sequence;
        this.startTime = startTime;
        this.endTime = endTime;
        this.accountId = accountId;
        this.sessionToken = sessionToken;
        this.priority = priority;
        this.count = count;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned here is handed to finishObjectHeader at the end, so every field
        // must be written between the two calls.
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        // Each int field is preceded by a header with its field number and 4, and each long by one
        // with 8; the numbers run 1 to 9 in declaration order.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.versionCode);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.typeCode);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.sequence);
        ParcelWriter.writeHeader(parcel, 4, 8);
        parcel.writeLong(this.startTime);
        ParcelWriter.writeHeader(parcel, 5, 8);
        parcel.writeLong(this.endTime);
        // Strings go through writeString with their field number instead of a separate header.
        ParcelWriter.writeString(parcel, 6, this.accountId);
        ParcelWriter.writeString(parcel, 7, this.sessionToken);
        ParcelWriter.writeHeader(parcel, 8, 4);
        parcel.writeInt(this.priority);
        ParcelWriter.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.count);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
