/*
 * Plain stand-in for the TV's framework server, a part of the device that this app binds to and
 * cannot have off the TV. Bound, it gives an IClientService whose "ITvFramework" framework answers
 * this device's VOD token: the hex bytes of the setting tvframework.vodtoken, or, with none set,
 * 16 random bytes made once per process. Any other framework name gets no binder.
 */
package com.lge.frameworkserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lge.frameworkclient.IClientService;
import com.lge.frameworkclient.ITvFramework;

import java.security.SecureRandom;

public class FrameworkServerMainService extends Service
{
  private static final byte[] VOD_TOKEN;

  static
  {
    String hex = System.getProperty("tvframework.vodtoken");
    if (hex == null)
    {
      VOD_TOKEN = new byte[16];
      new SecureRandom().nextBytes(VOD_TOKEN);
    }
    else
    {
      VOD_TOKEN = new byte[hex.length() / 2];
      for (int i = 0; i < VOD_TOKEN.length; i++)
      {
        VOD_TOKEN[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
    }
  }

  private final ITvFramework.Stub mTvFramework = new ITvFramework.Stub()
  {
    public byte[] getVodToken()
    {
      return VOD_TOKEN.clone();
    }
  };

  private final IClientService.Stub mClientService = new IClientService.Stub()
  {
    public IBinder getFrameworkBinder(String name)
    {
      return "ITvFramework".equals(name) ? mTvFramework : null;
    }
  };

  @Override
  public IBinder onBind(Intent intent)
  {
    return mClientService;
  }
}
