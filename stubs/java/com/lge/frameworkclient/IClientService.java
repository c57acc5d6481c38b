/*
 * Stand-in for the TV framework's client service interface, which the device's system image
 * provides and no package registry serves. It hands out the binder of a named framework, such as
 * "ITvFramework", across processes through Binder, in the same Stub and Proxy form as
 * IPmsFramework.
 */
package com.lge.frameworkclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientService
  extends IInterface
{
  public abstract IBinder getFrameworkBinder(String name)
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements IClientService
  {
    private static final String DESCRIPTOR = "com.lge.frameworkclient.IClientService";
    static final int TRANSACTION_getFrameworkBinder = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IClientService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && (localInterface instanceof IClientService)) {
        return (IClientService)localInterface;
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
      case TRANSACTION_getFrameworkBinder:
        data.enforceInterface(DESCRIPTOR);
        IBinder framework = getFrameworkBinder(data.readString());
        reply.writeNoException();
        reply.writeStrongBinder(framework);
        return true;
      }
    }

    private static class Proxy
      implements IClientService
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

      public IBinder getFrameworkBinder(String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(name);
          this.mRemote.transact(TRANSACTION_getFrameworkBinder, data, reply, 0);
          reply.readException();
          return reply.readStrongBinder();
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
