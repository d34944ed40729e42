/*
 * Binder callback that handles transaction code 1 by reading a Status and a boolean, checking that
 * the parcel was read to its end, and handing both with the stored sink to TaskResults.complete.
 * Any other code returns false, so the transaction is left unhandled.
 */
package unnamed;

import android.os.BadParcelableException;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public final class ClearCredentialStub extends BinderStub
{
  public final ResultSink callback;

  public ClearCredentialStub(ResultSink callback)
  {
    super("com.google.android.gms.auth.blockstore.restorecredential.internal.IClearRestoreCredentialCallback", 3);
    this.callback = callback;
  }

  @Override
  public final boolean handleTransaction(Parcel parcel, int code)
  {
    boolean flag = false;
    if (code == 1)
    {
      Status status = (Status)ParcelCodec.createTyped(parcel, Status.CREATOR);
      // A nonzero int encodes true.
      if (parcel.readInt() != 0)
        flag = true;
      int dataAvail = parcel.dataAvail();
      // Any unread bytes make the call throw before the callback is completed.
      if (dataAvail > 0) {
        throw new BadParcelableException(Messages.withNumber(dataAvail, "Parcel data not fully consumed, unread size: "));
      }
      status.getClass();
      TaskResults.complete(status, flag, callback);
      return true;
    }
    return false;
  }
}
