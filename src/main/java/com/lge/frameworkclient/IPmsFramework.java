/*
 * Makes a string key/value lookup and update callable across processes through Binder. A caller
 * passes an IBinder to Stub.asInterface and gets back either the in-process implementation or a
 * Proxy. The Proxy writes each call into a Parcel and sends it with transact. On the serving side,
 * Stub.onTransact reads the call back and invokes the abstract getPmsValue or setPmsValue that a
 * concrete subclass supplies. Both sides must agree on the descriptor, the transaction codes and
 * the order in which fields are written.
 */
package com.lge.frameworkclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPmsFramework
  extends IInterface
{
  public abstract String getPmsValue(String key)
    throws RemoteException;
  
  public abstract void setPmsValue(String key, String value)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IPmsFramework
  {
    private static final String DESCRIPTOR = "com.lge.frameworkclient.IPmsFramework";
    /**
     * Proxy passes these codes to transact and onTransact dispatches on them, so both sides route
     * each call to the same method.
     */
    static final int TRANSACTION_getPmsValue = 2;
    static final int TRANSACTION_setPmsValue = 1;
    
    public Stub()
    {
      // Registers this object under the descriptor, so that queryLocalInterface in asInterface can
      // return it directly to callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IPmsFramework asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      // A local match skips Parcel marshalling entirely; any other binder is wrapped in a new
      // Proxy on every call.
      if (localInterface instanceof IPmsFramework) {
        return (IPmsFramework)localInterface;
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
      // This code is answered with the descriptor alone and, unlike the method codes, without an
      // enforceInterface check.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_setPmsValue: 
        data.enforceInterface(DESCRIPTOR);
        // Java evaluates the two readString calls left to right, so the key is read before the
        // value, in the same order the Proxy wrote them.
        setPmsValue(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_getPmsValue: 
        data.enforceInterface(DESCRIPTOR);
        String pmsValue = getPmsValue(data.readString());
        // The status has to come before the result, because the Proxy calls readException before
        // readString.
        reply.writeNoException();
        reply.writeString(pmsValue);
        return true;
      }
    }
    
    private static class Proxy
      implements IPmsFramework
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
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public String getPmsValue(String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(key);
          // Flag 0 makes this a blocking two-way call, so reply is filled by the time transact
          // returns.
          this.mRemote.transact(TRANSACTION_getPmsValue, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setPmsValue(String key, String value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(key);
          data.writeString(value);
          this.mRemote.transact(TRANSACTION_setPmsValue, data, reply, 0);
          reply.readException();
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
