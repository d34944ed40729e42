/*
 * A client-side Binder proxy that packs each call into a Parcel and sends it to the remote object
 * with a method-specific transaction code. Every method writes the q50.b interface token first and
 * then its arguments in a fixed order. It calls transact with flags 0, and it reads any exception
 * the remote side wrote before reading an int result. sendMessage returns that int as it is. Every
 * other method returns true when the int is nonzero.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public final class SessionServiceProxy implements q50 {
   /**
    * No code here assigns this field, yet every call dereferences it, so it must be set before any
    * method is used.
    */
   public IBinder remote;

   @Override
   public final IBinder asBinder() {
      return this.remote;
   }

   public final boolean keepAlive(om callback, Bundle extras) throws RemoteException {
      // Obtained parcels come from a shared pool and are handed back in the finally block.
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         // The token lets the receiver check that the parcel is meant for this interface. The
         // writes that follow must match the order in which the remote side reads them.
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         ov1.a(data, extras);
         // Transaction code 6 selects the remote method. Flags 0 make this a blocking two-way call
         // that waits for the reply.
         this.remote.transact(6, data, reply, 0);
         // An exception written by the remote side is rethrown here, before the result int is
         // read.
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         // Both parcels are recycled even when transact or readException throws.
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean mayLaunchUrl(om callback, Uri url, Bundle extras, List otherLikelyBundles) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         ov1.a(data, url);
         ov1.a(data, extras);
         // A null list is sent as a count of -1 so the receiver can tell it from an empty list,
         // which is sent as 0. For example, two bundles write 2 and then each bundle in list
         // order.
         if (otherLikelyBundles == null) {
            data.writeInt(-1);
         } else {
            int size = otherLikelyBundles.size();
            data.writeInt(size);

            for (int index = 0; index < size; ++index) {
               ov1.a(data, (Parcelable) otherLikelyBundles.get(index));
            }
         }

         this.remote.transact(4, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean notifyRelationEvent(om callback, int relation, Uri origin, Bundle extras) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         data.writeInt(relation);
         ov1.a(data, origin);
         ov1.a(data, extras);
         this.remote.transact(9, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean ping() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         // ping sends no callback, only a zero long after the token.
         data.writeLong(0L);
         this.remote.transact(2, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean receiveFile(om callback, Uri uri, Bundle extras) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         ov1.a(data, uri);
         ov1.a(data, extras);
         this.remote.transact(11, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean registerCallbackBinder(om callback, vm binder, Bundle extras) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         // The binder is written as a raw strong binder, while the callback goes through
         // writeStrongInterface.
         data.writeStrongBinder(binder);
         ov1.a(data, extras);
         this.remote.transact(14, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final int sendMessage(om callback, String message, Bundle extras) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         data.writeString(message);
         ov1.a(data, extras);
         this.remote.transact(8, data, reply, 0);
         reply.readException();
         // The remote int is returned unchanged instead of being turned into a boolean.
         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean verifyOrigin(om callback, Uri origin) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         ov1.a(data, origin);
         this.remote.transact(7, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean warmup(om callback) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         this.remote.transact(3, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public final boolean notifySessionExtras(om callback, Bundle extras) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(q50.b);
         data.writeStrongInterface(callback);
         ov1.a(data, extras);
         this.remote.transact(13, data, reply, 0);
         reply.readException();
         return reply.readInt() != 0;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }
}
