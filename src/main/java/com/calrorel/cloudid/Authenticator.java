/*
 * Implements the account-manager authenticator for CloudId accounts. addAccount and getAuthToken
 * both resolve a CloudId config, first from the options and otherwise from the stored config for
 * the account type or the account. They answer with a bundle holding an intent that starts the
 * authenticate activity, with the config and the AuthenticatorArgs extras attached, or null when
 * no config is found. hasFeatures recognises only the CloudId feature, which holds when the
 * account stores both the user string and the config. The other operations return null or an empty
 * label.
 */
package com.calrorel.cloudid;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@SuppressWarnings({"RedundantThrows", "unused", "WeakerAccess"})
public final class Authenticator extends AbstractAccountAuthenticator {

	private Context mContext;
	// Optional fixed activity class; when it is null, the activity class is chosen from the config
	// for each request.
	private Class<? extends AccountAuthenticatorActivity> mAuthenticateActivity;

	/**
	 * Common keys & "helpers" for AuthenticatorActivity.
	 *
	 * <p />Authenticator needs run-time decisions based on how its starting.
	 * Also keeps string keys in one place!
	 */
	public static final class AuthenticatorArgs {

		public boolean isAddingNewAccount = false;
		public String accountName;
		public String accountType;
		public String authTokenType;
		public AccountAuthenticatorResponse accountAuthenticatorResponse;

		/**
		 * An intent counts as carrying these args when it has the account type extra; fromIntent
		 * does not check this and reads absent extras as null, or as false for the adding flag.
		 */
		public static boolean exists(Intent data) {
			return (data != null) && data.hasExtra(CloudId.EXTRA_ACCOUNTMANAGER_ACCOUNT_TYPE);
		}

		public AuthenticatorArgs accountName(String accountName) {
			this.accountName = accountName;
			return this;
		}

		public AuthenticatorArgs accountType(String accountType) {
			this.accountType = accountType;
			return this;
		}

		public AuthenticatorArgs authTokenType(String authTokenType) {
			// A null token type is stored as an empty string, so applyTo writes "" rather than
			// null for the auth type extra.
			this.authTokenType = (authTokenType == null) ? "" : authTokenType;
			return this;
		}

		public AuthenticatorArgs isAddingNewAccount(boolean isAddingNewAccount) {
			this.isAddingNewAccount = isAddingNewAccount;
			return this;
		}

		public AuthenticatorArgs accountAuthenticatorResponse(AccountAuthenticatorResponse response) {
			this.accountAuthenticatorResponse = response;
			return this;
		}

		public static AuthenticatorArgs fromIntent(Intent intent) {
			// Reads the same extra keys that applyTo writes, so an intent built with applyTo reads
			// back into the same field values.
			return (intent == null) ? null : new AuthenticatorArgs().accountName(intent.getStringExtra(CloudId.EXTRA_ACCOUNTMANAGER_ACCOUNT_NAME)).accountType(intent.getStringExtra(CloudId.EXTRA_ACCOUNTMANAGER_ACCOUNT_TYPE)).authTokenType(intent.getStringExtra(CloudId.EXTRA_ACCOUNTMANAGER_AUTH_TYPE)).isAddingNewAccount(intent.getBooleanExtra(CloudId.EXTRA_ACCOUNTMANAGER_IS_ADDING_NEW_ACCOUNT, false)).accountAuthenticatorResponse((AccountAuthenticatorResponse) intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		}

		public Intent applyTo(Intent intent) {
			intent.putExtra(CloudId.EXTRA_ACCOUNTMANAGER_ACCOUNT_NAME, accountName);
			intent.putExtra(CloudId.EXTRA_ACCOUNTMANAGER_ACCOUNT_TYPE, accountType);
			intent.putExtra(CloudId.EXTRA_ACCOUNTMANAGER_AUTH_TYPE, authTokenType);
			intent.putExtra(CloudId.EXTRA_ACCOUNTMANAGER_IS_ADDING_NEW_ACCOUNT, isAddingNewAccount);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
			return intent;
		}

		public Bundle buildAccountManagerResponseBundle(Intent intent) {
			// The args are written into the intent first, then the intent is wrapped under
			// KEY_INTENT, the form the account manager uses to launch an activity for the caller.
			applyTo(intent);
			Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

	}

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	public Authenticator(Context context, Class<? extends AccountAuthenticatorActivity> authenticateActivity) {
		this(context);
		mAuthenticateActivity = authenticateActivity;
	}

	private Class<? extends AccountAuthenticatorActivity> getAuthenticateActivityClass(CloudId.Config config) {
		return (mAuthenticateActivity != null) ? mAuthenticateActivity : CloudId.getAuthenticatorActivityForConfig(config);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] features, Bundle options) throws NetworkErrorException {

		// A config passed in the options wins; the lookup by account type is only a fallback, and
		// if it throws, the error is printed and config stays null, which makes the result null.
		CloudId.Config config = CloudId.Config.fromBundle(options);
		if (config == null) {
			try {
				config = CloudId.getConfig(mContext, accountType);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The adding flag is true here and false in getAuthToken, which lets the started activity
		// tell a new account from a token request.
		return (config != null) ? new AuthenticatorArgs().accountType(accountType).authTokenType(authTokenType).isAddingNewAccount(true).accountAuthenticatorResponse(accountAuthenticatorResponse).buildAccountManagerResponseBundle(CloudId.addConfigToIntent(new Intent(mContext, getAuthenticateActivityClass(config)), config)) : null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

		CloudId.Config config = CloudId.Config.fromBundle(options);
		if (config == null) {
			try {
				config = CloudId.getConfig(mContext, account);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Unlike addAccount, the account type comes from the existing account rather than from a
		// parameter.
		return (config != null) ? new AuthenticatorArgs().accountType(account.type).authTokenType(authTokenType).isAddingNewAccount(false).accountAuthenticatorResponse(accountAuthenticatorResponse).buildAccountManagerResponseBundle(CloudId.addConfigToIntent(new Intent(mContext, getAuthenticateActivityClass(config)), config)) : null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return "";
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features) throws NetworkErrorException {

		// Starting from true means an empty feature list reports true. Any feature other than
		// FEATURE_SUPPORTS_CLOUDID makes the answer false; for example,
		// ["FEATURE_SUPPORTS_CLOUDID", "other"] gives false even when the account holds both data
		// entries.
		boolean hasFeatures = true;
		for (String feature : features) {
			if (feature.contentEquals(CloudId.FEATURE_SUPPORTS_CLOUDID)) {
				AccountManager am = AccountManager.get(mContext);
				hasFeatures = ((am.getUserData(account, CloudId.EXTRA_CLOUDID_USER_STRING) != null) && (am.getUserData(account, CloudId.EXTRA_CLOUDID_CONFIG) != null));
				if (!hasFeatures) {
					break;
				}
			}
			else {
				hasFeatures = false;
				break;
			}
		}
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasFeatures);
		return result;
	}

}
