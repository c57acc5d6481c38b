/*
 * Carries three calls across processes through Binder: saving settings from a string, restoring
 * settings from a string, and asking for a string of information chosen by two integers and an
 * argument. Stub.asInterface returns the local implementation when the binder lives in this
 * process, and otherwise wraps it in a Proxy. The Proxy writes the descriptor and arguments into a
 * Parcel and transacts with a fixed code. Stub.onTransact checks the descriptor, reads the
 * arguments in the same order, calls the abstract method a subclass implements, and writes the
 * status and any result back.
 */
package com.lge.frameworkclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemFramework
  extends IInterface
{
  public abstract void backupSettings(String settings)
    throws RemoteException;
  
  public abstract String getSystemInformation(int category, int item, String argument)
    throws RemoteException;
  
  public abstract void restoreSettings(String settings)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ISystemFramework
  {
    private static final String DESCRIPTOR = "com.lge.frameworkclient.ISystemFramework";
    /**
     * Proxy passes these codes to transact and onTransact dispatches on them, so both sides route
     * each call to the same method.
     */
    static final int TRANSACTION_backupSettings = 1;
    static final int TRANSACTION_getSystemInformation = 3;
    static final int TRANSACTION_restoreSettings = 2;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static ISystemFramework asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // Non-null only when a Stub registered under this descriptor lives in the calling process.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (localInterface instanceof ISystemFramework) {
        return (ISystemFramework)localInterface;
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
      // Replies with the descriptor so a caller can ask which interface this binder serves, with
      // no enforceInterface check.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_backupSettings: 
        // enforceInterface reads the token written by writeInterfaceToken and must run before any
        // argument is read.
        data.enforceInterface(DESCRIPTOR);
        backupSettings(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_restoreSettings: 
        data.enforceInterface(DESCRIPTOR);
        restoreSettings(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_getSystemInformation: 
        data.enforceInterface(DESCRIPTOR);
        // Reads left to right as category, item and argument, matching the writeInt, writeInt and
        // writeString order in the Proxy.
        String systemInformation = getSystemInformation(data.readInt(), data.readInt(), data.readString());
        reply.writeNoException();
        // The result follows the no-exception status, because the Proxy reads the status first.
        reply.writeString(systemInformation);
        return true;
      }
    }
    
    private static class Proxy
      implements ISystemFramework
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
      
      public void backupSettings(String settings)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(settings);
          this.mRemote.transact(TRANSACTION_backupSettings, data, reply, 0);
          // Rethrows an exception the serving side wrote into the reply; otherwise it consumes the
          // status and the call returns normally.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public String getSystemInformation(int category, int item, String argument)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(category);
          data.writeInt(item);
          data.writeString(argument);
          // A blocking call that uses the code onTransact dispatches to getSystemInformation.
          this.mRemote.transact(TRANSACTION_getSystemInformation, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void restoreSettings(String settings)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(settings);
          this.mRemote.transact(TRANSACTION_restoreSettings, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Reply is recycled before data, and both are freed whether the call returns or throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
