/*
 * Stand-in for the TV framework interface, which the device's system image provides and no
 * package registry serves. It answers the device's VOD token, the raw bytes the sign-in server
 * takes as this TV's credential, across processes through Binder, in the same Stub and Proxy form
 * as IPmsFramework.
 */
package com.lge.frameworkclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITvFramework
  extends IInterface
{
  public abstract byte[] getVodToken()
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements ITvFramework
  {
    private static final String DESCRIPTOR = "com.lge.frameworkclient.ITvFramework";
    static final int TRANSACTION_getVodToken = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static ITvFramework asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && (localInterface instanceof ITvFramework)) {
        return (ITvFramework)localInterface;
      }
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_getVodToken:
        data.enforceInterface(DESCRIPTOR);
        byte[] token = getVodToken();
        reply.writeNoException();
        reply.writeByteArray(token);
        return true;
      }
    }

    private static class Proxy
      implements ITvFramework
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public byte[] getVodToken()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getVodToken, data, reply, 0);
          reply.readException();
          return reply.createByteArray();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
