/*
 * Exposes an account authenticator to the system by creating it once in onCreate and returning its
 * binder from onBind.
 */
package com.calrorel.cloudid;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

	private AbstractAccountAuthenticator mAuthenticator;

	/**
	 * Subclasses override this to supply a different authenticator.
	 */
	protected AbstractAccountAuthenticator getNewAuthenticator() {
		return new Authenticator(this);
	}

	@Override
	public void onCreate() {
		mAuthenticator = getNewAuthenticator();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
	
}
