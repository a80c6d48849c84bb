/*
 * Defines a Binder interface for a broker that registers channels by id together with a Messenger
 * and a type string, attaches and detaches capability strings on channels, and finds channel ids
 * by type or by capability. On the service side, Stub reads the transaction code, unpacks the
 * arguments from the Parcel, calls the abstract method and writes the reply. On the client side,
 * Proxy packs the same arguments in the same order and sends them with the matching code. The
 * write order in each Proxy method must match the read order in the matching case of onTransact,
 * or fields are read into the wrong parameters. Default gives an implementation where every method
 * does nothing or returns null.
 */
package com.meta.spatial.channels;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IChannelBroker extends IInterface {
  /**
   * The proxy writes this string as the interface token and the stub checks it, and asInterface
   * also uses it for the local lookup, so both sides must use the same value.
   */
  String DESCRIPTOR = "com.meta.spatial.channels.IChannelBroker";

  void advertiseCapability(ChannelId channelId, String capability) throws RemoteException;

  List<ChannelId> discoverByCapability(String capability) throws RemoteException;

  List<ChannelId> discoverByType(String channelType) throws RemoteException;

  Messenger lookupChannel(ChannelId channelId) throws RemoteException;

  void registerChannel(ChannelId channelId, Messenger messenger, String type) throws RemoteException;

  void removeCapability(ChannelId channelId, String capability) throws RemoteException;

  void unregisterChannel(ChannelId channelId) throws RemoteException;

  abstract class Stub extends Binder implements IChannelBroker {
    /**
     * These codes must match the literal codes passed to transact in Proxy, for example 1 for
     * registerChannel and 7 for removeCapability; they start at 1, which is
     * IBinder.FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_advertiseCapability = 6;
    static final int TRANSACTION_discoverByCapability = 5;
    static final int TRANSACTION_discoverByType = 4;
    static final int TRANSACTION_lookupChannel = 3;
    static final int TRANSACTION_registerChannel = 1;
    static final int TRANSACTION_removeCapability = 7;
    static final int TRANSACTION_unregisterChannel = 2;

    public Stub() {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface find
      // it when caller and service share a process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder in the same process returns the Stub itself, so calls are
     * plain Java calls with no parceling. Any other binder is wrapped in a Proxy that sends each
     * call across the process boundary.
     */
    public static IChannelBroker asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin == null || !(iin instanceof IChannelBroker)) {
        return new Proxy(obj);
      }
      return (IChannelBroker) iin;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return this;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // For normal call codes, the data must begin with the descriptor token; enforceInterface
      // throws SecurityException if it does not.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      // INTERFACE_TRANSACTION is the framework's query for the descriptor, so it is answered
      // before the switch.
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_registerChannel: {
          ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
          Messenger messenger = data.readTypedObject(Messenger.CREATOR);
          String type = data.readString();
          // Throws if unread bytes remain after the expected fields, so a caller that writes extra
          // or differently ordered fields fails here instead of being half-read.
          data.enforceNoDataAvail();
          registerChannel(channelId, messenger, type);
          // The status goes before any result, because each Proxy method calls readException
          // before reading a return value.
          reply.writeNoException();
          break;
        }
        case TRANSACTION_unregisterChannel: {
          ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
          data.enforceNoDataAvail();
          unregisterChannel(channelId);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_lookupChannel: {
          ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
          data.enforceNoDataAvail();
          Messenger messenger = lookupChannel(channelId);
          reply.writeNoException();
          // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE. A null Messenger is written as a null marker,
          // which readTypedObject in the proxy turns back into null.
          reply.writeTypedObject(messenger, 1);
          break;
        }
        case TRANSACTION_discoverByType: {
          String channelType = data.readString();
          data.enforceNoDataAvail();
          List<ChannelId> result = discoverByType(channelType);
          reply.writeNoException();
          // A null list is written with length -1, and createTypedArrayList in the proxy reads
          // that back as null, not as an empty list.
          reply.writeTypedList(result, 1);
          break;
        }
        case TRANSACTION_discoverByCapability: {
          String capability = data.readString();
          data.enforceNoDataAvail();
          List<ChannelId> result = discoverByCapability(capability);
          reply.writeNoException();
          reply.writeTypedList(result, 1);
          break;
        }
        case TRANSACTION_advertiseCapability: {
          ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
          String capability = data.readString();
          data.enforceNoDataAvail();
          advertiseCapability(channelId, capability);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_removeCapability: {
          ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
          String capability = data.readString();
          data.enforceNoDataAvail();
          removeCapability(channelId, capability);
          reply.writeNoException();
          break;
        }
        default:
          // Codes outside this interface go to Binder's own handling, which returns false for
          // codes it does not know.
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }

    private static class Proxy implements IChannelBroker {
      /**
       * The remote service binder. Every method sends its parcel through it and asBinder returns
       * it.
       */
      private IBinder mRemote;

      Proxy(IBinder iBinder) {
        this.mRemote = iBinder;
      }

      @Override // android.os.IInterface
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return IChannelBroker.DESCRIPTOR;
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public void registerChannel(ChannelId channelId, Messenger messenger, String type) throws RemoteException {
        // The data parcel is created for the remote binder, and the reply is a separate pooled
        // parcel that the service fills.
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          // Order is token, channel id, messenger, type, the same order that the registerChannel
          // case reads. The 0 flag is passed to writeTypedObject, which writes a null marker when
          // an argument is null.
          data.writeTypedObject(channelId, 0);
          data.writeTypedObject(messenger, 0);
          data.writeString(type);
          // Flag 0 makes this a blocking two-way call that returns only after the service has
          // written the reply.
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows any exception that the service wrote into the reply, so failures on the
          // service side reach the caller.
          reply.readException();
        } finally {
          // Both parcels go back to the pool whether the call succeeds or throws; neither may be
          // used after this point.
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public void unregisterChannel(ChannelId channelId) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeTypedObject(channelId, 0);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public Messenger lookupChannel(ChannelId channelId) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeTypedObject(channelId, 0);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          // The Messenger is read before the finally block recycles the reply, so the returned
          // object does not depend on the reply parcel.
          return reply.readTypedObject(Messenger.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public List<ChannelId> discoverByType(String channelType) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeString(channelType);
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          // Builds a new list from the reply. It is null when the service returned a null list.
          return reply.createTypedArrayList(ChannelId.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public List<ChannelId> discoverByCapability(String capability) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeString(capability);
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(ChannelId.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public void advertiseCapability(ChannelId channelId, String capability) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeTypedObject(channelId, 0);
          data.writeString(capability);
          // Code 6 is TRANSACTION_advertiseCapability, and the channel id is written before the
          // capability string, the same order that the stub reads them.
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override // com.meta.spatial.channels.IChannelBroker
      public void removeCapability(ChannelId channelId, String capability) throws RemoteException {
        Parcel data = Parcel.obtain(asBinder());
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IChannelBroker.DESCRIPTOR);
          data.writeTypedObject(channelId, 0);
          data.writeString(capability);
          // Code 7 is TRANSACTION_removeCapability, with the same argument layout as
          // advertiseCapability; only the code tells the two operations apart.
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Every method is a no-op or returns null, and asBinder returns null, so this object cannot be
   * passed across a Binder boundary.
   */
  class Default implements IChannelBroker {
    @Override // com.meta.spatial.channels.IChannelBroker
    public void advertiseCapability(ChannelId channelId, String capability) throws RemoteException {}

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return null;
    }

    @Override // com.meta.spatial.channels.IChannelBroker
    public List<ChannelId> discoverByCapability(String capability) throws RemoteException {
      return null;
    }

    @Override // com.meta.spatial.channels.IChannelBroker
    public List<ChannelId> discoverByType(String channelType) throws RemoteException {
      return null;
    }

    @Override // com.meta.spatial.channels.IChannelBroker
    public Messenger lookupChannel(ChannelId channelId) throws RemoteException {
      return null;
    }

    @Override // com.meta.spatial.channels.IChannelBroker
    public void registerChannel(ChannelId channelId, Messenger messenger, String type) throws RemoteException {}

    @Override // com.meta.spatial.channels.IChannelBroker
    public void removeCapability(ChannelId channelId, String capability) throws RemoteException {}

    @Override // com.meta.spatial.channels.IChannelBroker
    public void unregisterChannel(ChannelId channelId) throws RemoteException {}
  }
}
