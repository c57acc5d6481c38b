/*
 * Account authenticator that turns a token from the abstract getToken into a stored Android
 * account. When no token is cached, getToken is subscribed and the token is posted to the auth
 * endpoint. The returned user then gets a channel lineup from the channels endpoint, and authUser
 * adds the account, storing the user and config JSON as user data. The result goes back through
 * the AccountAuthenticatorResponse, while a cached token is returned at once. hasFeatures
 * recognises only FEATURE_SUPPORTS_CLOUDID, and only for accounts holding both stored JSON
 * entries.
 */
package com.calrorel.cloudid;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.HttpTask;
import com.calrorel.utils.StringUtils;

import io.reactivex.Single;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class TokenAuthenticator extends AbstractAccountAuthenticator {

	private static final String VAR_TIMESTAMP = "timestamp";
	private static final String VAR_TOKEN = "token";
	private final Context mContext;
	private final String mAuthEndpointUrl;
	private final String mChannelsEndpointUrl;

	/**
	 * Gson model of the channels reply. getChannels yields response.entitlements.stations, or an
	 * empty array when any level is missing.
	 */
	private static final class ChannelsResponseWrapper implements Serializable {
		@Expose
		@SerializedName("response")
		public Response response;

		public String[] getChannels() {
			return response != null && response.entitlements != null && response.entitlements.stations != null ? response.entitlements.stations : new String[0];
		}

		public static final class Response implements Serializable {
			@Expose
			public Entitlements entitlements;
			@Expose
			public String[] guid;
			@Expose
			public String[] status;

			public static final class Entitlements implements Serializable {
				@Expose
				public String[] stations;
			}
		}
	}

	private static final class AuthResponseWrapper implements Serializable {
		@Expose
		@SerializedName("code")
		public int code;
		@Expose
		@SerializedName("message")
		public String message;

		/**
		 * A reply counts as a failure only when message is non-blank; code alone never decides it.
		 */
		public boolean isFailure() {
			return StringUtils.isNotBlank(message);
		}

		public Exception asException() {
			return new RuntimeException(code + ":" + message);
		}
	}

	public TokenAuthenticator(Context context, String authEndpointUrl, String channelsEndpointUrl) {
		super(context);
		mContext = context;
		mAuthEndpointUrl = authEndpointUrl;
		mChannelsEndpointUrl = channelsEndpointUrl;
	}

	/**
	 * Sends the token and the current time in milliseconds as query parameters of a POST to the
	 * endpoint; network errors propagate to the caller. The reply is first read as an error
	 * object, and a non-blank message yields a user carrying that error. Otherwise the same text
	 * is handed to CloudId.getUser.
	 */
	public static CloudId.User authenticate(String authEndpointUrl, String token) throws Exception {
		List<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new NameValuePair(VAR_TOKEN, token));
		args.add(new NameValuePair(VAR_TIMESTAMP, String.valueOf(System.currentTimeMillis())));
		String finalUrl = String.format("%1$s?%2$s", authEndpointUrl, NameValuePair.toQueryString(args));

		// POST data to token endpoint
		HttpTask.HttpRequestBase request = HttpTask.createPost(finalUrl);
		HttpTask.HttpResponse response = HttpTask.executeSync(request);
		String responseString = HttpTask.getContentsAsString(response);
		// Parse errors are swallowed here, so any reply not shaped like an error still reaches
		// CloudId.getUser.
		try {
			AuthResponseWrapper responseWrapper = new Gson().fromJson(responseString, AuthResponseWrapper.class);
			if(responseWrapper!=null && responseWrapper.isFailure())
			{
				return CloudId.User.forError(responseWrapper.asException());
			}
		} catch (Exception ignored) {
		}

		return CloudId.getUser(responseString);
	}

	public static CloudId.User populateChannels(String authEndpointUrl, CloudId.User user) throws Exception {
		// the endpoint is a format string taking the user id
		String finalUrl = String.format(authEndpointUrl, user.userId);
		HttpTask.HttpRequestBase request = HttpTask.createGet(finalUrl);
		HttpTask.HttpResponse response = HttpTask.executeSync(request);
		response.getStatusLine();
		String responseString = HttpTask.getContentsAsString(response);
		// If the reply fails to parse, or parses to null, the exception is swallowed and
		// channelLineup keeps its earlier value. The same user object is returned, changed in
		// place.
		try{
			//Collect channels from channels response
			ChannelsResponseWrapper responseWrapper = new Gson().fromJson(responseString, ChannelsResponseWrapper.class);
			String[] channels = responseWrapper.getChannels().clone();
			user.channelLineup = channels;
		} catch (Exception e)
		{
		}
		return user;
	}

	/**
	 * Prefers a config carried in the options bundle and falls back to the stored config for the
	 * account type. Returns null when both fail.
	 */
	private CloudId.Config getConfig(Bundle addAccountOptions, String accountType) {
		CloudId.Config config = CloudId.Config.fromBundle(addAccountOptions);
		if (config == null) {
			try {
				config = CloudId.getConfig(mContext, accountType);
			} catch (Exception e) {
				// could not get config account will fail
				e.printStackTrace();
			}
		}
		return config;
	}

	/**
	 * Authenticates the token and builds the result bundle: the URL-encoded, possibly overridden
	 * user id as account name, the account type, the authZ token, and the user and config JSON.
	 * With addAccount set, the account is added under the raw user id with that bundle as user
	 * data. Its token is then cached using the account type as token type. A non-blank error
	 * message on the user is thrown as a RuntimeException.
	 */
	private Bundle authUser(String token, boolean addAccount, Bundle addAccountOptions, String accountType) throws Exception {
		CloudId.Config config = getConfig(addAccountOptions, accountType);
		CloudId.User user = authenticate(mAuthEndpointUrl, token);

		// Channels are fetched only for a user without an error message.
		if(user.errorMessage == null) {
			populateChannels(mChannelsEndpointUrl, user);
		}

		// Serialised after populateChannels, so the stored JSON includes the channel lineup.
		String userJsonString = user.toJsonString();

		if (user != null) {
			if (StringUtils.isNotBlank(user.errorMessage))
				throw new RuntimeException(user.errorMessage);
			String accountName = user.userId;

			Bundle userDataBundle = new Bundle();
			userDataBundle.putString(AccountManager.KEY_ACCOUNT_NAME, URLEncoder.encode(config != null ? config.getAccountNameConsideringConfigOverride(accountName) : accountName, "utf-8"));
			userDataBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
			userDataBundle.putString(AccountManager.KEY_AUTHTOKEN, user.authZToken);
			userDataBundle.putString(CloudId.EXTRA_CLOUDID_USER_STRING, userJsonString);
			if (config != null) {
				userDataBundle.putString(CloudId.EXTRA_CLOUDID_CONFIG, config.toJsonString());
			}

			if (addAccount) {
				AccountManager am = AccountManager.get(mContext);
				Account account = new Account(accountName, accountType);
				am.addAccountExplicitly(account, null, userDataBundle);
				am.setAuthToken(account, accountType, user.authZToken);
			}
			return userDataBundle;
		} else {
			throw new RuntimeException("No CloudId User returned from:" + mAuthEndpointUrl + " for token:" + token);
		}
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] features, Bundle options) throws NetworkErrorException {
		// returns a placeholder account; the real account is added in getAuthToken
		Bundle bundleToReturn = new Bundle();
		bundleToReturn.putString(AccountManager.KEY_ACCOUNT_NAME, "temp");
		bundleToReturn.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		return bundleToReturn;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * With no token cached for this account and type, the answer arrives later through the
	 * response object, so null is returned now. Failures from subscribing, from getToken and from
	 * authUser all go to onError with code 1. A cached token is answered at once with the
	 * account's name and type.
	 */
	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse accountAuthenticatorResponse, final Account account, String authTokenType, final Bundle options) throws NetworkErrorException {
		AccountManager am = AccountManager.get(mContext);
		String token = am.peekAuthToken(account, authTokenType);
		if (token == null) {
			try {
				getToken().subscribe(vodToken -> {
					try {
						Bundle bundleToReturn = authUser(vodToken, true, options, account.type);
						accountAuthenticatorResponse.onResult(bundleToReturn);
					} catch (Exception e) {
						accountAuthenticatorResponse.onError(1, e.getMessage());
					}
				}, throwable -> accountAuthenticatorResponse.onError(1, "Unable to find a VOD Token. Cannot authenticate."));
			} catch (Exception e) {
				accountAuthenticatorResponse.onError(1, e.getMessage());
			}
			return null;
		} else {
			Bundle bundleToReturn = new Bundle();
			bundleToReturn.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundleToReturn.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			bundleToReturn.putString(AccountManager.KEY_AUTHTOKEN, token);
			return bundleToReturn;
		}
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return "";
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Every requested feature must be FEATURE_SUPPORTS_CLOUDID, and the account must hold both
	 * user data entries. The first mismatch ends the loop with false, and an empty feature array
	 * yields true.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features) throws NetworkErrorException {
		boolean hasFeatures = true;
		for (String feature : features) {
			if (feature.contentEquals(CloudId.FEATURE_SUPPORTS_CLOUDID)) {
				AccountManager am = AccountManager.get(mContext);
				String userStringJson = am.getUserData(account, CloudId.EXTRA_CLOUDID_USER_STRING);
				String config = am.getUserData(account, CloudId.EXTRA_CLOUDID_CONFIG);
				if (userStringJson == null || config == null) {
					hasFeatures = false;
					break;
				}
			} else {
				hasFeatures = false;
				break;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasFeatures);
		return bundle;
	}

	/**
	 * Supplies the token to authenticate with. An error from this Single is reported to the
	 * response as a missing token.
	 */
	protected abstract Single<String> getToken();

}
