/*
 * Authenticator service that builds a TokenAuthenticator from the CloudId config. Both endpoints
 * sit on an https host named by the provider token, and the auth path takes the client. The token
 * is kept in a private SharedPreferences file, written by storeToken and read by
 * retrieveStoredToken. Subclasses can override obtainToken to supply it some other way.
 */
package com.calrorel.cloudid;

import android.accounts.AbstractAccountAuthenticator;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrorel.utils.StringUtils;

import io.reactivex.Single;

public class TokenAuthenticatorService extends AuthenticatorService {

	private static final String TOKEN_VARNAME = "token";
	private static final String TOKEN_FILENAME = "manual_token";
	private static final String AUTH_METHOD = "/saml/module.php/%1$s/metadata/index.php";
	/**
	 * The %1$s is left unformatted here; populateChannels fills it with the user id.
	 */
	private static final String CHANNELS_METHOD = "/mediation/3/entitlements/owners/%1$s/channel";

	@Override
	protected AbstractAccountAuthenticator getNewAuthenticator() {
		AbstractAccountAuthenticator authenticator = null;
		try {
			CloudId.Config config = CloudId.getConfig(this);
			if (StringUtils.isBlank(config.client) || StringUtils.isBlank(config.provider.token)) {
				throw new RuntimeException("Missing Config");
			} else {
				final String endpointDomain = String.format("https://%1$s", config.provider.token);
				authenticator = new TokenAuthenticator(this, endpointDomain + String.format(AUTH_METHOD, config.client), endpointDomain+CHANNELS_METHOD) {
					@Override
					protected Single<String> getToken() {
						return obtainToken(TokenAuthenticatorService.this);
					}
				};
			}
		} catch (Exception e) {
			throw new RuntimeException("You have not configured your xml authenticator correctly. Ensure you have included a cloudid:client and cloudid:provider.");
		}
		return authenticator;
	}

	protected Single<String> obtainToken(Context context) {
		return retrieveStoredToken(context);
	}

	/**
	 * A blank token removes the stored entry instead of saving it. The Single emits commit's
	 * result, true when the write reached storage, and does its work only when subscribed.
	 */
	public static Single<Boolean> storeToken(final Context context, final String token) {
		return Single.create(emitter -> {
			SharedPreferences prefs = context.getSharedPreferences(TOKEN_FILENAME, Context.MODE_PRIVATE);
			if (StringUtils.isBlank(token)) {
				emitter.onSuccess(prefs.edit().remove(TOKEN_VARNAME).commit());
			} else {
				emitter.onSuccess(prefs.edit().putString(TOKEN_VARNAME, token).commit());
			}
		});
	}

	/**
	 * Emits the same error whether the entry is absent or its stored value is blank, so callers
	 * see a single failure case.
	 */
	public static Single<String> retrieveStoredToken(Context context) {
		return Single.create(emitter -> {
			SharedPreferences prefs = context.getSharedPreferences(TOKEN_FILENAME, Context.MODE_PRIVATE);
			if (prefs.contains(TOKEN_VARNAME)) {
				String token = prefs.getString(TOKEN_VARNAME, "");
				if (StringUtils.isNotBlank(token)) {
					emitter.onSuccess(token);
				} else {
					emitter.onError(new RuntimeException("No stored manual token"));
				}
			} else {
				emitter.onError(new RuntimeException("No stored manual token"));
			}
		});
	}
}
