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
     * Proxy uses the literals 1, 2 and 3 rather than these constants. For example, backupSettings
     * transacts with 1, and onTransact case 1 calls backupSettings, so both sides must change
     * together.
     */
    static final int TRANSACTION_backupSettings = 1;
    static final int TRANSACTION_getSystemInformation = 3;
    static final int TRANSACTION_restoreSettings = 2;
    
    public Stub()
    {
      attachInterface(this, "com.lge.frameworkclient.ISystemFramework");
    }
    
    public static ISystemFramework asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // Non-null only when a Stub registered under this descriptor lives in the calling process.
      IInterface localInterface = binder.queryLocalInterface("com.lge.frameworkclient.ISystemFramework");
      if ((localInterface != null) && (localInterface instanceof ISystemFramework)) {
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
      case 1598968902: 
        reply.writeString("com.lge.frameworkclient.ISystemFramework");
        return true;
      case 1: 
        // enforceInterface reads the token written by writeInterfaceToken and must run before any
        // argument is read.
        data.enforceInterface("com.lge.frameworkclient.ISystemFramework");
        backupSettings(data.readString());
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.lge.frameworkclient.ISystemFramework");
        restoreSettings(data.readString());
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.lge.frameworkclient.ISystemFramework");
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
          data.writeInterfaceToken("com.lge.frameworkclient.ISystemFramework");
          data.writeString(settings);
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows an exception the serving side wrote into the reply; otherwise it consumes the
          // status and the call returns normally.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.lge.frameworkclient.ISystemFramework";
      }
      
      public String getSystemInformation(int category, int item, String argument)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lge.frameworkclient.ISystemFramework");
          data.writeInt(category);
          data.writeInt(item);
          data.writeString(argument);
          // A blocking call that uses code 3, the same code onTransact dispatches to
          // getSystemInformation.
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          String information = reply.readString();
          return information;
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
          data.writeInterfaceToken("com.lge.frameworkclient.ISystemFramework");
          data.writeString(settings);
          // Uses code 2; swapping it with backupSettings' code 1 would restore when a backup was
          // asked for.
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return;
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
