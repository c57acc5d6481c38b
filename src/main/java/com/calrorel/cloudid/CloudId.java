package com.calrorel.cloudid;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.HttpTask;
import com.calrorel.utils.NetworkUtils;
import com.calrorel.utils.RegEx;
import com.calrorel.utils.ResourcesUtil;
import com.calrorel.utils.StringUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no mutable static state. Everything this code keeps between calls lives in AccountManager
 * account data, intent extras and bundles, or the manifest XML.
 */
@SuppressWarnings( "unused" )
public final class CloudId {

    /**
     * Has the same string value as EXTRA_CLOUDID_USER.
     */
    static final String ACTION_CLOUDID_USER = "cloudid-user";
    /**
     * Key under which Config JSON travels in intents and option bundles, and is stored in account
     * user data.
     */
    static final String EXTRA_CLOUDID_CONFIG = "cloudid-config";
    /**
     * Key for the User JSON. It is used both as an account user-data key and as a result-bundle
     * key, and getUser(Bundle) uses its presence to tell a cloudid result from a token-only one.
     */
    static final String EXTRA_CLOUDID_USER_STRING = "cloudid-user-string";
    static final String EXTRA_ACCOUNTMANAGER_AUTH_TYPE = "AUTH_TYPE";
    static final String EXTRA_ACCOUNTMANAGER_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    static final String EXTRA_ACCOUNTMANAGER_ACCOUNT_NAME = "ACCOUNT_NAME";
    static final String EXTRA_ACCOUNTMANAGER_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    static final String EXTRA_CLOUDID_USER = "cloudid-user";
    /**
     * Name of the manifest XML element whose attributes getConfig and getAccountManagerArgs read.
     */
    private static final String XML_ACCOUNT_AUTHENTICATOR_NODE_NAME = "account-authenticator";
    /**
     * Namespace that every Config attribute except accountType must carry. getConfig ignores other
     * attributes in other namespaces.
     */
    private static final String CLOUDID_CONFIG_XML_NAMESPACE = "http://schemas.calrorel.com/apk/res/cloudid/config";
    /**
     * Feature name passed to hasFeatures, getAuthTokenByFeatures and addAccount, so that only
     * authenticators reporting it take part.
     */
    static final String FEATURE_SUPPORTS_CLOUDID = "FEATURE_SUPPORTS_CLOUDID";
    /**
     * Used as is by the no-argument loadProviders().
     */
    private static final String DEFAULT_PROVIDERS_URL = "https://providers.example/v1/integrations/3?apikey=YOUR_API_KEY&appid=";

    /**
     * Checks GET_ACCOUNTS only. READ_CONTACTS, which requestAccountsPermission also asks for, is
     * not part of this result.
     */
    public static boolean checkAccountsPermission( Activity activity ) {
        return (ContextCompat.checkSelfPermission( activity, Manifest.permission.GET_ACCOUNTS ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only when GET_ACCOUNTS is already granted. Otherwise it returns false after one
     * of two things. If Android says a rationale should be shown, only onShowRationale is called
     * (nothing happens if the callback is null), and the caller must request again later. If not,
     * the system dialog is started with request code 0, and the answer arrives in the activity's
     * onRequestPermissionsResult, not here.
     */
    public static boolean requestAccountsPermission( Activity activity, RequestPermissionCallback permissionRequestCallback ) {
        if ( !checkAccountsPermission( activity ) ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.GET_ACCOUNTS ) ) {
                if ( permissionRequestCallback != null ) {
                    permissionRequestCallback.onShowRationale();
                }
            } else {
                ActivityCompat.requestPermissions( activity, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 0 );
            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * Picks the device-activation activity whenever activationUrl is set, and the web
     * authentication activity otherwise.
     */
    public static Class<? extends AccountAuthenticatorActivity> getAuthenticatorActivityForConfig( Config config ) {
        return (config.activationUrl != null) ? DefaultDeviceActivationActivity.class : AuthenticateWebActivity.class;
    }

    /**
     * Keeps input order, so index i of the result describes accounts.get(i); selectAccount relies
     * on this pairing. The authenticator half is null when no registered authenticator type
     * matches the account.
     */
    static ArrayList<AccountWithAuthenticator> getAccountsWithAccountTypes( Context context, List<Account> accounts ) {
        ArrayList<AccountWithAuthenticator> result = new ArrayList<>();
        for ( Account account : accounts ) {
            result.add( new AccountWithAuthenticator( account, getAuthenticatorDescription( context, account ) ) );
        }
        return result;
    }


    /**
     * Scans every registered authenticator type and returns the first whose type equals
     * account.type exactly, or null when none does.
     */
    public static AuthenticatorDescription getAuthenticatorDescription( Context context, Account account ) {
        AccountManager accountManager = AccountManager.get( context );
        for ( AuthenticatorDescription at : accountManager.getAuthenticatorTypes() ) {
            if ( account.type.contentEquals( at.type ) ) {
                return at;
            }
        }
        return null;
    }

    /**
     * Calls back exactly once with device accounts that pass the type filter and report
     * FEATURE_SUPPORTS_CLOUDID, or calls onFailed with the first feature-check error. Filtered-out
     * accounts are counted at once. Allowed accounts are checked asynchronously, and completion is
     * detected when kept plus discarded accounts equal the device total. Example: three accounts,
     * one filtered out. After the loop the count is 0+1. Each hasFeatures answer adds one, and the
     * third answer fires onAccounts. The kept list is in answer order, not device order.
     */
    public static void getAccounts( Context context, String[] allowedAccountTypes, GetAccountsCallback callback ) {


        AccountManager accountManager = AccountManager.get( context );
        final Account[] accounts = accountManager.getAccounts( );
        final List<Account> cloudIdAccounts = new ArrayList<>( );
        // Set once a feature check fails, so the callback hears only that failure.
        final boolean[] failed = {false};
        // With no accounts on the device, the callback gets an empty list immediately and
        // synchronously.
        if ( accounts.length > 0 ) {
            final List<Account> discardedAccounts = new ArrayList<>( );
            for ( final Account account : accounts ) {
                boolean allowAccount = false;
                // A null or empty filter lets every account through to the feature check.
                if ( allowedAccountTypes == null || allowedAccountTypes.length <= 0 ) {
                    allowAccount = true;
                } else {
                    // Each entry is treated as a regular expression tested against account.type
                    // through RegEx.firstMatch. The first entry that matches allows the account
                    // and stops the scan.
                    for ( int i = 0; i < allowedAccountTypes.length; i++ ) {
                        String regExp = allowedAccountTypes[i];
                        if ( RegEx.firstMatch( regExp, account.type ) != null ) {
                            allowAccount = true;
                        } else {
                            allowAccount = false;
                        }
                        if ( allowAccount ) {

                            break;
                        }
                    }
                }
                if ( allowAccount ) {
                    // hasFeatures answers asynchronously. With a null handler, AccountManager runs
                    // this callback on the main thread, so the shared lists and the failed flag
                    // are touched from one thread.
                    accountManager.hasFeatures( account, new String[]{CloudId.FEATURE_SUPPORTS_CLOUDID}, new AccountManagerCallback<Boolean>( ) {
                        @Override
                        public void run( AccountManagerFuture<Boolean> accountManagerFuture ) {
                            boolean isLegit = false;
                            Exception exceptionCaught = null;
                            try {
                                // getResult throws if the authenticator fails or the request is
                                // cancelled. isLegit then stays false, so the account is still
                                // counted as discarded and the completion count can still reach
                                // the total.
                                isLegit = accountManagerFuture.getResult( ).booleanValue( );
                            } catch ( Exception e ) {
                                exceptionCaught = e;
                            }
                            if ( isLegit ) {
                                cloudIdAccounts.add( account );
                            } else {
                                discardedAccounts.add( account );
                            }
                            // Only the first exception is reported. Setting the flag also blocks
                            // every later onAccounts, so the caller hears either a failure or a
                            // list, never both.
                            if ( exceptionCaught != null && !failed[0] ) {
                                failed[0] = true;
                                callback.onFailed( exceptionCaught );
                            } else if ( cloudIdAccounts.size( ) + discardedAccounts.size( ) == accounts.length && !failed[0] ) {
                                callback.onAccounts( cloudIdAccounts );
                            }
                        }
                    }, null );
                } else {
                    // A filtered-out account can be the last one counted when every earlier
                    // feature check has already answered. In that case the list is delivered from
                    // here.
                    discardedAccounts.add( account );
                    if ( cloudIdAccounts.size( ) + discardedAccounts.size( ) == accounts.length && !failed[0] ) {
                        callback.onAccounts( cloudIdAccounts );
                    }
                }
            }
        } else {
            callback.onAccounts( cloudIdAccounts );
        }
    }

    /**
     * Returns the first account whose type equals the type registered in this app's manifest, or
     * null when the app registers none or no account matches.
     */
    private static Account findAccountOfRegisteredType( Context context, List<Account> accounts ) {
        String registeredAccountType = getAccountTypeRegisteredWithThisApp( context );
        if ( registeredAccountType != null ) {
            for ( Account account : accounts ) {
                if ( account.type.contentEquals( registeredAccountType ) ) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Has three outcomes. With no accounts and no new-account option, onFailed gets
     * NoAccountsAvailableException. With no accounts but the option available, onNewAccount is
     * called at once without a dialog. Otherwise a picker dialog is shown. The callback may be
     * null only in the first two cases, because the dialog listeners call it without a check.
     */
    public static void selectAccount( final Activity activity, List<Account> accounts, boolean showNewAccount, final SelectAccountCallback callback ) {
        final String newAccountName = activity.getString( R.string.select_account_dialog_new_account );
        ArrayList<AccountWithAuthenticator> accountsWithTypes = getAccountsWithAccountTypes( activity, accounts );
        boolean hasExistingAccounts = (accounts.size( ) > 0);
        String registeredAccountType = getAccountTypeRegisteredWithThisApp( activity );
        boolean hasRegisteredAccount = (registeredAccountType != null);
        // The new-account option needs a manifest-registered type, plus either no account of that
        // type in the list or showNewAccount. Example: registered type "t" and the list holds a
        // "t" account. The option is hidden unless showNewAccount is true.
        boolean presentNewAccountOption = hasRegisteredAccount && (findAccountOfRegisteredType( activity, accounts ) == null || showNewAccount);
        String[] accountStrings = new String[accounts.size( ) + (presentNewAccountOption ? 1 : 0)];
        if ( !hasExistingAccounts && !presentNewAccountOption ) {
            if ( callback != null ) {
                callback.onFailed( new NoAccountsAvailableException( ) );
            }
        } else if ( !hasExistingAccounts && presentNewAccountOption ) {
            if ( callback != null ) {
                callback.onNewAccount( registeredAccountType );
            }
        } else {
            // Builds "label:name" strings from each authenticator's own resources. When an
            // authenticator or its label cannot be loaded, the error is only printed and that
            // entry stays null.
            for ( int i = 0; i < accounts.size( ); i++ ) {
                try {
                    Resources r = activity.getPackageManager( ).getResourcesForApplication( accountsWithTypes.get( i ).authenticator.packageName );
                    accountStrings[i] = r.getString( accountsWithTypes.get( i ).authenticator.labelId ) + ":" + accounts.get( i ).name;
                } catch ( Exception e ) {
                    e.printStackTrace( );
                }
            }

            if ( presentNewAccountOption ) {
                accountStrings[accounts.size( )] = newAccountName;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
            builder.setTitle( R.string.select_account_dialog_title );
            View headerView = activity.getLayoutInflater( ).inflate( R.layout.dialog_account_picker_view, null );
            TextView existingAccountsDescription = (TextView) headerView.findViewById( R.id.existing_accounts_description_txt );
            ListView listView = (ListView) headerView.findViewById( R.id.list_view );
            TextView newAccountDescription = (TextView) headerView.findViewById( R.id.new_account_description_txt );
            Button newAccountButton = (Button) headerView.findViewById( R.id.new_account_button );
            if ( !hasExistingAccounts ) {
                existingAccountsDescription.setVisibility( View.GONE );
                listView.setVisibility( View.GONE );
            }
            // Hides the new-account text and button when the option is not offered.
            if ( !presentNewAccountOption ) {
                newAccountDescription.setVisibility( View.GONE );
                newAccountButton.setVisibility( View.GONE );
            }
            // The adapter and the click handler both index accountsWithTypes, so a list position
            // maps straight to the tapped account.
            listView.setAdapter( new AccountAdapter( activity, accountsWithTypes ) );
            builder.setView( headerView );
            final Dialog dialog = builder.create( );

            // The dialog is dismissed before the selection is reported. Because of the dismiss
            // listener below, onDismiss also follows a selection, not only a cancel.
            listView.setOnItemClickListener( ( adapterView, clickedView, position, id ) -> {
                AccountWithAuthenticator type = accountsWithTypes.get( position );
                dialog.dismiss( );
                callback.onSelectAccount( type.account );
            } );

            // Reports the manifest-registered type, so the caller can start account creation for
            // it.
            newAccountButton.setOnClickListener( clickedView -> {
                dialog.dismiss( );
                callback.onNewAccount( registeredAccountType );
            } );

            // Fires for every way the dialog closes: back, outside tap, list selection or the
            // new-account button.
            dialog.setOnDismissListener( dialogInterface -> callback.onDismiss( ) );
            dialog.show( );
        }
    }

    /**
     * Fetches the filtered cloudid accounts first, then shows the picker for them. A failed
     * feature check goes to onFailed instead of the dialog.
     */
    public static void selectAccount( final Activity activity, String[] allowedAccountTypes, final boolean showNewAccount, final SelectAccountCallback callback ) {
        getAccounts( activity, allowedAccountTypes, new GetAccountsCallback( ) {
            @Override
            public void onAccounts( List<Account> accounts ) {
                CloudId.selectAccount( activity, accounts, showNewAccount, callback );
            }

            @Override
            public void onFailed( Exception exception ) {
                callback.onFailed( exception );
            }
        } );
    }

    /**
     * Requires API 22 for removeAccountExplicitly, which only succeeds for accounts whose
     * authenticator belongs to the calling app. A blank accountName removes every account of the
     * type; otherwise only exact name matches are removed. Matches are collected before any
     * removal.
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP_MR1 )
    public static void removeAccounts( Context context, AccountManagerArgs accountManagerArgs ) {
        AccountManager accountManager = AccountManager.get( context );
        List<Account> accountsToRemove = new ArrayList<>( );
        Account[] existingAccounts = accountManager.getAccountsByType( accountManagerArgs.accountType );
        for ( final Account account : existingAccounts ) {
            if ( StringUtils.isBlank( accountManagerArgs.accountName ) || accountManagerArgs.accountName.contentEquals( account.name ) ) {
                accountsToRemove.add( account );
            }
        }
        for ( Account account : accountsToRemove ) {
            accountManager.removeAccountExplicitly( account );
        }
    }


    /**
     * Authenticator settings built with chained setters or from manifest XML. Gson turns the
     * object into JSON so it can ride in intents, option bundles and account user data.
     * Environment defaults to PRODUCTION and browserSSO to false.
     */
    public static final class Config implements Serializable {
        String client;
        Provider provider;
        Environment environment = Environment.PRODUCTION;
        String activationUrl;
        boolean browserSSO = false;
        /**
         * Comma-separated entries, each either "accountType" or "accountType/ownerPackage".
         */
        String allowedAccountTypes;
        String accountName;
        String accountType;

        public Config accountType( String value ) {
            this.accountType = value;
            return this;
        }

        public Config accountName( String value ) {
            this.accountName = value;
            return this;
        }

        /**
         * A configured accountName always wins over the name derived from the user.
         */
        public String getAccountNameConsideringConfigOverride( String defaultAccountName ) {
            return (this.accountName != null) ? this.accountName : defaultAccountName;
        }

        public Config client( String value ) {
            this.client = value;
            return this;
        }

        /**
         * Wraps a bare token in a Provider whose other fields stay unset. The token later serves
         * as the host in the login and authZ URLs.
         */
        public Config provider( String identityProviderToken ) {
            this.provider = new Provider( identityProviderToken );
            return this;
        }

        public Config provider( Provider provider ) {
            this.provider = provider;
            return this;
        }

        public Config environment( Environment value ) {
            this.environment = value;
            return this;
        }

        public Config activationUrl( String url ) {
            this.activationUrl = url;
            return this;
        }

        public Config browserSSO( boolean value ) {
            browserSSO = value;
            return this;
        }

        public Config allowedAccountTypes( String value ) {
            allowedAccountTypes = value;
            return this;
        }

        /**
         * Drops owner packages and keeps only the types. Example: "a.b/pkg.one,c.d" splits into
         * "a.b/pkg.one" and "c.d", giving {"a.b","c.d"}. A null setting gives an empty array.
         */
        String[] getAllowedAccountTypes( ) {
            String[] result;
            if ( allowedAccountTypes != null ) {
                String[] splitAccountTypes = allowedAccountTypes.split( "," );
                List<AllowedAccountType> allowedAccountTypeObjects = new ArrayList<>( );
                String[] accountTypeStringSplit;
                for ( String accountTypeString : splitAccountTypes ) {
                    accountTypeStringSplit = accountTypeString.split( "/" );
                    if ( accountTypeStringSplit.length > 1 ) {
                        allowedAccountTypeObjects.add( new AllowedAccountType( accountTypeStringSplit[0], accountTypeStringSplit[1] ) );
                    } else {
                        allowedAccountTypeObjects.add( new AllowedAccountType( accountTypeStringSplit[0] ) );
                    }
                }
                result = new String[allowedAccountTypeObjects.size( )];
                for ( int i = 0; i < allowedAccountTypeObjects.size( ); i++ ) {
                    result[i] = allowedAccountTypeObjects.get( i ).accountType;
                }
            } else {
                result = new String[]{};
            }
            return result;
        }

        /**
         * The first entry always pairs this config's accountType with this app's
         * AccountInfoService. Each allowed type that names an owner package adds a component with
         * the same class name in that package. Example: "c.d/pkg.two" adds ("c.d",
         * pkg.two/AccountInfoService).
         */
        List<AccountInfoService.Lookup.RegisteredService> getRegisteredServices(Context context) {
            List<AccountInfoService.Lookup.RegisteredService> result = new ArrayList<>();
            result.add(new AccountInfoService.Lookup.RegisteredService(this.accountType, new ComponentName(context.getPackageName(), AccountInfoService.class.getName())));
            if (this.allowedAccountTypes != null) {
                String[] splitAccountTypes = this.allowedAccountTypes.split(",");
                List<AllowedAccountType> allowedAccountTypeObjects = new ArrayList<>();
                for (String accountTypeString : splitAccountTypes) {
                    String[] accountTypeStringSplit = accountTypeString.split("/");
                    if (accountTypeStringSplit.length > 1) {
                        allowedAccountTypeObjects.add(new AllowedAccountType(accountTypeStringSplit[0], accountTypeStringSplit[1]));
                    } else {
                        allowedAccountTypeObjects.add(new AllowedAccountType(accountTypeStringSplit[0]));
                    }
                }
                for (AllowedAccountType accountType : allowedAccountTypeObjects) {
                    // A type given without its owner package names no service to ask.
                    if (accountType.ownerPackageName != null) {
                        result.add(new AccountInfoService.Lookup.RegisteredService(accountType.accountType, new ComponentName(accountType.ownerPackageName, AccountInfoService.class.getName())));
                    }
                }
            }
            return result;
        }

        /**
         * Requires provider to be set, since its token fills the host placeholder.
         */
        String getLoginUrl( ) {
            return this.environment.getLoginUrl( this.client, this.provider.token );
        }

        /**
         * Uses default Gson, so every non-transient field is written, including the nested
         * Provider and the environment constant.
         */
        String toJsonString( ) {
            Gson gson = new Gson( );
            return gson.toJson( this );
        }

        static Config fromJsonString( String jsonString ) {
            Gson gson = new Gson( );
            return gson.fromJson( jsonString, Config.class );
        }

        Bundle toBundle( ) {
            Bundle bundle = new Bundle( );
            bundle.putString( EXTRA_CLOUDID_CONFIG, toJsonString( ) );
            return bundle;
        }

        /**
         * Expects a bundle produced by toBundle. Gson returns null when the key is absent.
         */
        static Config fromBundle( Bundle bundle ) {
            return Config.fromJsonString( bundle.getString( EXTRA_CLOUDID_CONFIG ) );
        }

        /**
         * Each template takes three %s values: the provider host, then the client twice.
         */
        public enum Environment {
            CI( 0, "ci", "https://%s.idp-dev.example/saml/saml2/idp/SSOService.php?spentityid=https://sp-%s.sp-dev.example/saml/module.php/saml/sp/metadata.php/sp-%s_dev" ),
            STAGING( 1, "staging", "https://%s.idp-dev.example/saml/saml2/idp/SSOService.php?spentityid=https://sp-%s.sp-dev.example/saml/module.php/saml/sp/metadata.php/sp-%s" ),
            PRODUCTION( 2, "production", "https://%s/saml/saml2/idp/SSOService.php?spentityid=https://sp-%s.sp.example/saml/module.php/saml/sp/metadata.php/sp-%s" );
            protected final int rawValue;
            protected final String urlTemplate;
            public final String name;

            /**
             * Matching is exact and case-sensitive. Blank, "Staging" or any unknown name falls
             * back to PRODUCTION.
             */
            public static Environment byName( String name ) {
                if ( StringUtils.isBlank( name ) )
                    return PRODUCTION;
                else {
                    switch ( name ) {
                        case "production":
                            return PRODUCTION;
                        case "staging":
                            return STAGING;
                        case "ci":
                            return CI;
                        default:
                            return PRODUCTION;

                    }
                }
            }

            Environment( int rawValue, String name, String urlTemplate ) {
                this.rawValue = rawValue;
                this.name = name;
                this.urlTemplate = urlTemplate;
            }

            /**
             * Argument order matters. Example: getLoginUrl("c1","p1") on PRODUCTION gives host p1
             * and puts c1 into both service-provider slots.
             */
            String getLoginUrl( String client, String provider ) {
                return String.format( urlTemplate, provider, client, client );
            }
        }

        /**
         * One parsed entry of allowedAccountTypes. ownerPackageName is null when the entry had no
         * "/".
         */
        static class AllowedAccountType {
            public final String accountType;
            public final String ownerPackageName;

            public AllowedAccountType( String accountType, String ownerPackageName ) {
                this.accountType = accountType;
                this.ownerPackageName = ownerPackageName;
            }

            public AllowedAccountType( String accountType ) {
                this( accountType, null );
            }
        }

    }

    /**
     * Identity data decoded from a login response. allData keeps every raw name/value pair, and
     * the typed fields are filled only through Mapping rules. Serializable, so it can travel as an
     * intent extra.
     */
    public static final class User implements java.io.Serializable {
        /**
         * Maps response keys to handlers that fill User fields. A caller can pass several
         * Mappings; for each key only the first Mapping that knows it runs. getUser appends
         * MAPPING_DEFAULT last, so caller rules override the defaults key by key.
         */
        public static final class Mapping {
            /**
             * "uid" fills authZToken with the full value and userId with the text before the first
             * underscore. Example: "123_abc" gives userId "123"; a value with no underscore is
             * used whole.
             */
            public static final Mapping MAPPING_DEFAULT = new Mapping( )
                    .map( "uid", new FieldMap( ) {
                        @Override
                        public void onField( String key, String value, User user ) {
                            user.authZToken = value;
                            user.userId = value.split( "_" )[0];
                        }
                    } )
                    .map( "email_address", "email" )
                    .map( "remember_me", "rememberMe" )
                    .map( "zipcode", "postalCode" )
                    .map( "household_id", "householdId" )
                    .map( "is_hoh", "isHeadOfHousehold" )
                    .map( "errorMessage", "errorMessage" )
                    .map( "channel_lineup", new FieldMap( ) {
                        @Override
                        public void onField( String key, String value, User user ) {
                            if ( StringUtils.isNotBlank( value ) ) {
                                try {
                                    user.channelLineup = new Gson( ).fromJson( value, String[].class );
                                } catch ( Exception e ) {
                                    user.channelLineup = value.split( "," );
                                }
                            }
                        }
                    } );
            /**
             * Keyed by exact response key. Mapping the same key again replaces the earlier
             * handler.
             */
            private final Map<String, FieldMap> mMap;

            public Mapping( ) {
                mMap = new HashMap<>( );
            }

            public Mapping map( String key, FieldMap fieldMap ) {
                mMap.put( key, fieldMap );
                return this;
            }

            public Mapping map( String key, String userField ) {
                mMap.put( key, new SimpleMap( userField ) );
                return this;
            }


            /**
             * Callers check hasKey first; this looks the handler up without checking.
             */
            private void doMapping( String key, String value, User user ) {
                mMap.get( key ).onField( key, value, user );
            }

            public boolean hasKey( String key ) {
                return mMap.containsKey( key );
            }

            public interface FieldMap {
                void onField( String key, String value, User user );
            }

            /**
             * Sets the User field named mapTo by reflection. Only String, boolean and int fields
             * are handled, and every failure is swallowed, so a misspelled field name silently
             * maps nothing.
             */
            public static final class SimpleMap implements FieldMap {
                private final String mapTo;

                public SimpleMap( String mapTo ) {
                    this.mapTo = mapTo;
                }

                @Override
                public void onField( String key, String value, User user ) {
                    try {
                        Type type = user.getClass( ).getDeclaredField( mapTo ).getGenericType( );
                        if ( type == String.class ) {
                            user.getClass( ).getDeclaredField( mapTo ).set( user, value );
                        } else if ( type == boolean.class ) {
                            try {
                                int valueAsInt = Integer.valueOf( value );
                                user.getClass( ).getDeclaredField( mapTo ).set( user, (valueAsInt > 0) );
                            } catch ( Exception e ) {
                                user.getClass( ).getDeclaredField( mapTo ).set( user, Boolean.valueOf( value ) );
                            }
                        } else if ( type == int.class ) {
                            // Text that is not an integer leaves the int field unchanged.
                            try {
                                int valueAsInt = Integer.valueOf( value );
                                user.getClass( ).getDeclaredField( mapTo ).set( user, valueAsInt );
                            } catch ( Exception e ) {
                            }
                        }
                    } catch ( Exception e ) {
                    }
                }
            }
        }

        @Expose
        @SerializedName( "errorMessage" )
        public String errorMessage;

        /**
         * Sets errorMessage and also appends an "errorMessage" pair to allData, so getProperty
         * sees it. A blank message becomes "Unknown Error.", and calling twice appends two pairs.
         */
        public User error( Throwable throwable ) {
            String message = throwable.getMessage( );
            if ( StringUtils.isBlank( message ) ) {
                message = "Unknown Error.";
            }
            allData.add( new NameValuePair( "errorMessage", message ) );
            errorMessage = message;
            return this;
        }

        public static User forError( Throwable throwable ) {
            return (new User( )).error( throwable );
        }

        @Expose
        @SerializedName( "authZToken" )
        public String authZToken;

        @Expose
        @SerializedName( "userId" )
        public String userId;

        @Expose
        @SerializedName( "householdId" )
        public String householdId;

        @Expose
        @SerializedName( "isHeadOfHousehold" )
        public boolean isHeadOfHousehold = false;

        @Expose
        @SerializedName( "email" )
        public String email;

        @Expose
        @SerializedName( "rememberMe" )
        public boolean rememberMe = false;

        @Expose
        @SerializedName( "postalCode" )
        public String postalCode;

        @Expose
        @SerializedName( "channelLineup" )
        public String[] channelLineup = new String[]{};

        @Expose
        @SerializedName( "allData" )
        public List<NameValuePair> allData;

        /**
         * Gson uses this no-argument constructor, so fields missing from the JSON keep these
         * defaults.
         */
        public User( ) {
            this.channelLineup = new String[]{};
            this.allData = new ArrayList<>( );
        }

        /**
         * Serves authenticators that return a token but no cloudid user string. Returns null
         * unless the token, account name and account type are all present.
         */
        static User createNonCloudIdUser( Bundle bundle ) {
            String authToken = bundle.getString( AccountManager.KEY_AUTHTOKEN );
            String accountName = bundle.getString( AccountManager.KEY_ACCOUNT_NAME );
            String accountType = bundle.getString( AccountManager.KEY_ACCOUNT_TYPE );
            return (authToken == null || accountName == null || accountType == null) ? null : createNonCloudIdUser( accountName, accountType, authToken );
        }

        /**
         * The account name doubles as the email, and the account is attached so login callbacks
         * can report it when no stored account is found.
         */
        static User createNonCloudIdUser( String accountName, String accountType, String authToken ) {
            User user = new User( );
            user.authZToken = authToken;
            user.email = accountName;
            user.account( new Account( accountName, accountType ) );
            return user;
        }

        /**
         * Treats the input as a response URL only when RegEx finds "attributes" with an optional
         * slash. All query pairs go into allData, and each pair runs the first mapping that knows
         * its key. Any other input returns null, which tells getUser to try JSON instead.
         */
        static User fromUserUrl( String userResponseUrl, Mapping... mappings ) {
            if ( RegEx.firstMatch( "attributes/?", userResponseUrl ) != null ) {
                User user = new User( );

                user.allData = NameValuePair.getPairs( userResponseUrl );

                for ( NameValuePair pair : user.allData ) {
                    for ( Mapping mapping : mappings ) {
                        if ( mapping.hasKey( pair.name ) ) {
                            mapping.doMapping( pair.name, pair.value, user );
                            break;
                        }
                    }
                }
                return user;
            } else {
                return null;
            }
        }

        public String toJsonString( ) {
            Gson gson = new Gson( );
            return gson.toJson( this );
        }

        /**
         * Unlike getUser(String), this adds no default mapping, so only the given mappings fill
         * fields on the custom-deserializer path.
         */
        public static User fromJsonString( String jsonString, Mapping... mappings ) {
            return UserDeserializer.getUser( jsonString, mappings );
        }

        private Account mAccount;

        User account( Account account ) {
            mAccount = account;
            return this;
        }

        public Account getAccount( ) {
            return mAccount;
        }

        /**
         * Reads from allData rather than the typed fields. Any lookup error is swallowed and gives
         * null.
         */
        public String getProperty( String key ) {
            String value = null;
            try {
                value = NameValuePair.getValue( allData, key );
            } catch ( Exception e ) {
            }
            return value;
        }
    }


    /**
     * Names the account and token type for AccountManager calls. authType defaults to "".
     * getAccount needs both name and type non-blank, and that choice switches login between
     * getAuthToken and getAuthTokenByFeatures.
     */
    public static final class AccountManagerArgs implements java.io.Serializable {
        String accountType;
        String authType = "";
        String accountName;

        public AccountManagerArgs accountName( String value ) {
            accountName = value;
            return this;
        }

        public AccountManagerArgs accountType( String value ) {
            accountType = value;
            return this;
        }

        public AccountManagerArgs authType( String value ) {
            authType = value;
            return this;
        }

        /**
         * Copies both type and name, so getAccount afterwards yields an account equal to the given
         * one when both are non-blank.
         */
        public AccountManagerArgs account( Account account ) {
            this.accountType( account.type );
            this.accountName( account.name );
            return this;
        }

        Account getAccount( ) {
            return (!StringUtils.isBlank( accountName ) && !StringUtils.isBlank( accountType )) ? new Account( accountName, accountType ) : null;
        }
    }


    /**
     * In the AccountManager login paths, failures usually arrive through onLogin with an error
     * user or null values. onFailed is used only when resolving manifest arguments or starting the
     * request throws.
     */
    public interface LoginCallback {
        void onLogin( User user, Account account );

        void onFailed( Exception e );
    }

    /**
     * onNewAccount receives the manifest-registered account type. onDismiss follows every close of
     * the picker dialog.
     */
    public interface SelectAccountCallback {
        void onSelectAccount( Account account );

        void onNewAccount( String accountType );

        void onDismiss( );

        void onFailed( Exception e );
    }

    public interface GetAccountsCallback {
        void onAccounts( List<Account> accounts );

        void onFailed( Exception e );
    }

    public interface RequestPermissionCallback {
        void onShowRationale();
    }


    /**
     * On error, authenticated is false and the throwable is set; on success the throwable is null.
     */
    public interface AuthenticatedCallback {
        void onResponse( boolean authenticated, Throwable throwable );
    }


    /**
     * Unchecked, and handed to SelectAccountCallback.onFailed rather than thrown.
     */
    public static final class NoAccountsAvailableException extends RuntimeException {
        public NoAccountsAvailableException( ) {
            super( "There are no available accounts to select or create. If you require an account, make sure you have registered an Authenticator with your application." );
        }
    }

    /**
     * Pairs an account with its authenticator description, which is null when no registered
     * authenticator type matched.
     */
    static final class AccountWithAuthenticator {
        public Account account;
        public AuthenticatorDescription authenticator;

        public AccountWithAuthenticator( Account account, AuthenticatorDescription authenticator ) {
            this.account = account;
            this.authenticator = authenticator;
        }
    }

    /**
     * Renders each row from the authenticator app's own resources: label, icon and account name. A
     * recycled row view is reused. Any failure, such as a null authenticator or a missing
     * resource, is swallowed and leaves the row as inflated or recycled.
     */
    private static final class AccountAdapter extends ArrayAdapter<AccountWithAuthenticator> {
        public AccountAdapter( Context context, ArrayList<AccountWithAuthenticator> objects ) {
            super( context, 0, objects );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            AccountWithAuthenticator account = getItem( position );
            if ( convertView == null ) {
                convertView = LayoutInflater.from( getContext( ) ).inflate( R.layout.dialog_account_picker_listitem, parent, false );
            }
            try {
                Resources authenticatorResources = getContext( ).getPackageManager( ).getResourcesForApplication( account.authenticator.packageName );
                TextView typeTxt = (TextView) convertView.findViewById( R.id.type_txt );
                TextView nameTxt = (TextView) convertView.findViewById( R.id.name_txt );
                ImageView iconView = (ImageView) convertView.findViewById( R.id.icon_view );
                typeTxt.setText( authenticatorResources.getString( account.authenticator.labelId ) );
                nameTxt.setText( account.account.name );
                iconView.setImageDrawable( authenticatorResources.getDrawable( account.authenticator.iconId ) );
            } catch ( Exception e ) {
            }
            return convertView;
        }
    }


    /**
     * Builds and parses the provider's authorization query. Args becomes query parameters, and the
     * JSON answer is read through ResponseWrapper.
     */
    public static class AuthZ {

        public static final class Action {
            public static final String VIEW = "view";
        }

        /**
         * action defaults to VIEW. user must be non-null, because authZ reads its authZToken.
         */
        public static final class Args {
            public final User user;
            public String ipAddress;
            public String action;
            public String stations;

            public Args( User value ) {
                action = Action.VIEW;
                user = value;
            }

            /**
             * Sets the fixed station value that checkAuthenticated's probe sends.
             */
            public Args authenticationTest( ) {
                stations( "AAA" );
                return this;
            }

            public Args stations( String value ) {
                stations = value;
                return this;
            }

            public Args ipAddress( String value ) {
                this.ipAddress = value;
                return this;
            }

            /**
             * Fills the address from NetworkUtils.getIPAddress; a blank result is left out of the
             * query.
             */
            public Args ipAddress( Context context ) {
                return ipAddress( NetworkUtils.getIPAddress( context, false ) );
            }

            public Args action( String value ) {
                action = value;
                return this;
            }
        }

        public static final class Response implements Serializable {
            @SerializedName( "uuID" )
            public String[] uuid;
            public Authorization authorization;
            @SerializedName( "parental_controls" )
            public ParentalControls[] parentalControls;

            public static final class Authorization {
                /**
                 * checkAuthenticated looks only at NEEDS_REAUTHENTICATE; the other codes are for
                 * callers.
                 */
                public static final class Status {
                    public static final String OK = "OK";
                    public static final String INDETERMINATE = "EI201";
                    public static final String NOT_AUTHORIZED = "EI101";
                    public static final String NEEDS_REAUTHENTICATE = "EI501";
                }

                public String[] reason;
                public String[] status;
                public String[] stations;

                // True only if every given status is present.
                public boolean hasStatus( String... testStatuses ) {
                    // Comparisons are exact. Example: status {OK} with hasStatus(OK,
                    // INDETERMINATE) returns false. No arguments at all returns true.
                    for ( String checkStatus : testStatuses ) {
                        boolean found = false;
                        for ( String astatus : status ) {
                            if ( checkStatus.contentEquals( astatus ) ) {
                                found = true;
                                break;
                            }
                        }
                        if ( !found ) {
                            return false;
                        }
                    }
                    return true;
                }
            }


            public static final class ParentalControls {
                public String unrated;
                public String trailer;
                public String movie;
                public String tv;
                public String nsfw;
                public String game;
            }
        }


        public interface Callback {
            void onResponse( Response response, Throwable throwable );
        }

        /**
         * The JSON body wraps the answer in a top-level "response" object.
         */
        private static final class ResponseWrapper implements Serializable {
            public Response response;
        }
    }


    /**
     * Runs the blocking check on the io scheduler and reports on the main thread. Any exception,
     * whether from config lookup, the network or parsing, becomes onResponse(false, throwable).
     */
    public static void checkAuthenticated( Context context, User user, AuthenticatedCallback callback ) {
        Single.create( ( SingleEmitter<Boolean> e ) -> {
            e.onSuccess( checkAuthenticated( context, user ) );
        } )
                .subscribeOn( Schedulers.io( ) )
                .observeOn( AndroidSchedulers.mainThread( ) )
                .subscribe( ( response ) -> callback.onResponse( response, null ),
                        ( throwable ) -> callback.onResponse( false, throwable ) );
    }

    /**
     * Counts as authenticated unless the status list contains NEEDS_REAUTHENTICATE. NOT_AUTHORIZED
     * or INDETERMINATE therefore still returns true. Blocks on the network.
     */
    public static boolean checkAuthenticated( Context context, User user ) throws Exception {
        AuthZ.Response response = authZ( context, new AuthZ.Args( user ).authenticationTest( ) );
        return !(response.authorization.hasStatus( AuthZ.Response.Authorization.Status.NEEDS_REAUTHENTICATE ));
    }


    /**
     * Same threading as checkAuthenticated. On failure the callback gets a null response with the
     * throwable.
     */
    public static void authZ( Context context, AuthZ.Args args, AuthZ.Callback callback ) {

        Single.create( ( SingleEmitter<AuthZ.Response> e ) -> {
            AuthZ.Response response = authZ( context, args );
            e.onSuccess( response );
        } )
                .subscribeOn( Schedulers.io( ) )
                .observeOn( AndroidSchedulers.mainThread( ) )
                .subscribe( response -> callback.onResponse( response, null ),
                        throwable -> callback.onResponse( null, throwable ) );
    }

    /**
     * Uses the first account-authenticator config in the manifest.
     */
    public static AuthZ.Response authZ( Context context, AuthZ.Args args ) throws Exception {
        Config config = getConfig( context );
        return authZ( config, args );
    }

    public static AuthZ.Response authZ( Config config, AuthZ.Args args ) throws Exception {
        List<NameValuePair> urlArgs = new ArrayList<>( );
        if ( StringUtils.isNotBlank( args.user.authZToken ) ) {
            urlArgs.add( new NameValuePair( "uuID", args.user.authZToken ) );
        }
        if ( StringUtils.isNotBlank( args.stations ) ) {
            urlArgs.add( new NameValuePair( "station", args.stations ) );
        }
        if ( StringUtils.isNotBlank( args.ipAddress ) ) {
            urlArgs.add( new NameValuePair( "IPAddress", args.ipAddress ) );
        }
        if ( StringUtils.isNotBlank( args.action ) ) {
            urlArgs.add( new NameValuePair( "action", args.action ) );
        }
        String url = String.format( "https://%s/mediation/1/rest/client/authz?", config.provider.token, config.client ) + NameValuePair.toQueryString( urlArgs );
        HttpTask.HttpResponse response = HttpTask.executeSync( HttpTask.createGet( url ) );
        AuthZ.ResponseWrapper authZResponse = HttpTask.getContentsAsJson( response, AuthZ.ResponseWrapper.class );
        return authZResponse.response;
    }


    /**
     * Shows no UI and makes no network call. It returns null unless the args name a full account,
     * AccountManager holds a cached token for authType, and the account stores user JSON. The
     * cached token is only tested for presence.
     */
    public static User peek( Context context, AccountManagerArgs accountManagerArgs ) {
        User user = null;
        AccountManager accountManager = AccountManager.get( context );
        Account forAccount = accountManagerArgs.getAccount( );
        if ( forAccount != null ) {
            String authToken = accountManager.peekAuthToken( forAccount, accountManagerArgs.authType );
            if ( authToken != null ) {
                String userString = accountManager.getUserData( forAccount, EXTRA_CLOUDID_USER_STRING );
                if ( userString != null ) {
                    user = getUser( userString );
                    user.account( forAccount );
                }
            }
        }
        return user;
    }

    /**
     * Removes the user's token from AccountManager's cache for the account type. It does nothing
     * when the user has no attached account.
     */
    public static void invalidate( Context context, User user ) {
        AccountManager accountManager = AccountManager.get( context );
        Account account = user.getAccount( );
        if ( account != null ) {
            accountManager.invalidateAuthToken( account.type, user.authZToken );
        }
    }

    /**
     * Reads the account type from the manifest. authType stays "" and there is no account name, so
     * this always goes through getAuthTokenByFeatures. Any exception while resolving or starting,
     * including no registered authenticator, goes to onFailed.
     */
    public static void login( Activity activity, final LoginCallback callback ) {
        try {
            AccountManagerArgs accountManagerArgs = getAccountManagerArgs( activity, null );
            login( activity, callback, accountManagerArgs, null );
        } catch ( Exception e ) {
            callback.onFailed( e );
        }
    }

    public static void login( final Activity activity, final LoginCallback callback, final AccountManagerArgs accountManagerArgs ) {
        login( activity, callback, accountManagerArgs, null );
    }

    /**
     * With a full account in the args, it asks that account's authenticator for a token. Otherwise
     * getAuthTokenByFeatures lets the system choose or add an account of the type that reports the
     * feature. The Config, when given, goes to the authenticator as the options bundle, and the
     * activity lets any authenticator UI start. With a null handler the callback runs on the main
     * thread.
     */
    public static void login( final Activity activity, final LoginCallback callback, final AccountManagerArgs accountManagerArgs, final Config config ) {
        final AccountManager accountManager = AccountManager.get( activity );
        // First the user is decoded from the result bundle. Then the returned account is located
        // by name among accounts of the returned type. If that account stores user JSON, the
        // stored user replaces the decoded one, and the account is attached.
        AccountManagerCallback<Bundle> amCallback = accountManagerFuture -> {
            try {
                Bundle bnd = accountManagerFuture.getResult( );
                String errorCode = bnd.getString( "errorCode" );
                String authFailedMessage = bnd.getString( "authFailedMessage" );
                String accountName = bnd.getString( AccountManager.KEY_ACCOUNT_NAME );
                String accountType = bnd.getString( AccountManager.KEY_ACCOUNT_TYPE );
                User user = getUser( bnd );
                Account newAccount = null;
                Account[] accounts = accountManager.getAccountsByType( accountType );
                for ( final Account account : accounts ) {
                    if ( accountName != null && accountName.contentEquals( account.name ) ) {
                        newAccount = account;
                        break;
                    }
                }
                try {
                    String userString = newAccount != null ? accountManager.getUserData( newAccount, EXTRA_CLOUDID_USER_STRING ) : null;
                    if ( userString != null ) {
                        // Stored JSON wins because setAccountAuthenticatorResult writes the latest
                        // user there. If it cannot be parsed, the result is an error user rather
                        // than a thrown exception.
                        user = User.fromJsonString( userString );
                    }
                } catch ( Exception e ) {
                    user = User.forError( e );
                }

                if ( (user != null) && (newAccount != null) ) {
                    user.account( newAccount );
                }
                // Without a stored account, the account comes from the decoded user, such as a
                // token-only user. If the user is null here, the exception lands in the outer
                // catch and an error user is reported instead.
                callback.onLogin( user, (newAccount == null) ? user.getAccount( ) : newAccount );
            } catch ( Exception e ) {
                // Cancellation, authenticator errors and everything above reach the caller as
                // onLogin with an error user and a null account, never onFailed.
                callback.onLogin( User.forError( e ), null );
            }
        };
        if ( accountManagerArgs.getAccount( ) != null ) {
            accountManager.getAuthToken( accountManagerArgs.getAccount( ), accountManagerArgs.authType, (config != null) ? config.toBundle( ) : null, activity, amCallback, null );
        } else {
            accountManager.getAuthTokenByFeatures( accountManagerArgs.accountType, accountManagerArgs.authType, new String[]{CloudId.FEATURE_SUPPORTS_CLOUDID}, activity, (config != null) ? config.toBundle( ) : null, null, amCallback, null );
        }
    }

    /**
     * Like login(activity, callback), but always starts the add-account flow for the manifest
     * type.
     */
    public static void newAccount( final Activity activity, final LoginCallback callback ) {
        try {
            AccountManagerArgs accountManagerArgs = getAccountManagerArgs( activity, null );
            newAccount( activity, callback, accountManagerArgs, null );
        } catch ( Exception e ) {
            callback.onFailed( e );
        }
    }

    /**
     * addAccount always runs the authenticator's add flow, with the feature listed as required.
     * Post-processing matches login, with two differences. Unparseable stored JSON is ignored and
     * the decoded user kept. Any outer failure is only printed and reported as onLogin(null,
     * null).
     */
    public static void newAccount( final Activity activity, final LoginCallback callback, AccountManagerArgs accountManagerArgs, final Config config ) {
        final AccountManager accountManager = AccountManager.get( activity );
        accountManager.addAccount( accountManagerArgs.accountType, accountManagerArgs.authType, new String[]{CloudId.FEATURE_SUPPORTS_CLOUDID}, (config != null) ? config.toBundle( ) : null, activity, new AccountManagerCallback<Bundle>( ) {
            @Override
            public void run( AccountManagerFuture<Bundle> accountManagerFuture ) {
                try {
                    Bundle bnd = accountManagerFuture.getResult( );
                    String accountName = bnd.getString( AccountManager.KEY_ACCOUNT_NAME );
                    String accountType = bnd.getString( AccountManager.KEY_ACCOUNT_TYPE );
                    User user = getUser( bnd );
                    Account newAccount = null;
                    Account[] accounts = accountManager.getAccountsByType( accountType );
                    for ( final Account account : accounts ) {
                        if ( accountName != null && accountName.contentEquals( account.name ) ) {
                            newAccount = account;
                            break;
                        }
                    }
                    try {
                        String userString = newAccount != null ? accountManager.getUserData( newAccount, EXTRA_CLOUDID_USER_STRING ) : null;
                        if ( userString != null ) {
                            user = User.fromJsonString( userString );
                        }
                    } catch ( Exception e ) {
                    }

                    if ( (user != null) && (newAccount != null) ) {
                        user.account( newAccount );
                    }
                    callback.onLogin( user, (newAccount == null) ? user.getAccount( ) : newAccount );
                } catch ( Exception e ) {
                    e.printStackTrace( );
                    callback.onLogin( null, null );
                }
            }
        }, null );
    }


    /**
     * Skips AccountManager and starts the authenticator activity directly. The result comes back
     * in onActivityResult with requestCode. A null config means the first config in the manifest.
     */
    public static void login( Activity activity, int requestCode, Config config ) throws Exception {
        Config resolvedConfig = (config != null) ? config : getConfig( activity, (String) null );
        login( activity, requestCode, resolvedConfig, getAuthenticatorActivityForConfig( resolvedConfig ) );
    }

    /**
     * The config rides in the intent as JSON under EXTRA_CLOUDID_CONFIG. A null config is resolved
     * from the manifest here as well.
     */
    public static void login( Activity activity, int requestCode, Config config, Class<? extends AccountAuthenticatorActivity> activityClass ) throws Exception {
        activity.startActivityForResult( addConfigToIntent( new Intent( activity, activityClass ), (config == null) ? getConfig( activity, (String) null ) : config ), requestCode );
    }


    static Intent addConfigToIntent( Intent intent, Config config ) {
        intent.putExtra( EXTRA_CLOUDID_CONFIG, config.toJsonString( ) );
        return intent;
    }

    /**
     * Reverses addConfigToIntent. The result is null when the extra is missing.
     */
    static Config getConfig( Intent intent ) {
        return Config.fromJsonString( intent.getStringExtra( EXTRA_CLOUDID_CONFIG ) );
    }

    /**
     * A config stored on the account wins. Otherwise the manifest config whose accountType matches
     * the account's type is used.
     */
    static Config getConfig( Context context, Account account ) throws Exception {
        String configJsonString = AccountManager.get( context ).getUserData( account, EXTRA_CLOUDID_CONFIG );
        return configJsonString != null ? Config.fromJsonString( configJsonString ) : getConfig( context, account.type );
    }


    static Config getConfig( AccountAuthenticatorActivity activity ) {
        return getConfig( activity.getIntent( ) );
    }


    /**
     * Exact name match within the type. accountName must be non-null.
     */
    private static Account getExistingAccount( AccountManager accountManager, String accountType, String accountName ) {
        for ( Account account : accountManager.getAccountsByType( accountType ) ) {
            if ( accountName.contentEquals( account.name ) ) {
                return account;
            }
        }
        return null;
    }

    /**
     * Finishes an authenticator activity in one of two ways. When started by AccountManager
     * (authenticator args in the intent), it creates or updates the account, stores the user JSON
     * and token, and hands name, type, token and user JSON back through
     * AccountAuthenticatorActivity. When started directly, it returns the User as a serializable
     * extra that getUser(Intent) reads. Either way the result is RESULT_OK, delivered when the
     * caller finishes the activity.
     */
    static void setAccountAuthenticatorResult( AccountAuthenticatorActivity authActivity, User user ) {
        Intent resultIntent = new Intent( );
        if ( Authenticator.AuthenticatorArgs.exists( authActivity.getIntent( ) ) ) {
            Authenticator.AuthenticatorArgs authArgs = Authenticator.AuthenticatorArgs.fromIntent( authActivity.getIntent( ) );
            String userJsonString = user.toJsonString( );
            Config config = getConfig( authActivity.getIntent( ) );
            // The name comes from the config override, else the email, else userId. Example: no
            // override, blank email and userId "123" give an account named "123".
            String accountName = config.getAccountNameConsideringConfigOverride( StringUtils.isNotBlank( user.email ) ? user.email : user.userId );
            resultIntent.putExtra( AccountManager.KEY_ACCOUNT_NAME, accountName );
            resultIntent.putExtra( AccountManager.KEY_ACCOUNT_TYPE, authArgs.accountType );
            resultIntent.putExtra( AccountManager.KEY_AUTHTOKEN, user.authZToken );
            resultIntent.putExtra( EXTRA_CLOUDID_USER_STRING, userJsonString );
            final AccountManager accountManager = AccountManager.get( authActivity );
            Account existingAccount = getExistingAccount( accountManager, authArgs.accountType, accountName );
            Account account;
            // A new account gets the user JSON and, when present, the config as user data. An
            // existing account has its user JSON and token updated, but its stored config is left
            // as is.
            if ( existingAccount == null ) {
                account = new Account( accountName, authArgs.accountType );
                Bundle userDataBundle = new Bundle( );
                userDataBundle.putString( EXTRA_CLOUDID_USER_STRING, userJsonString );
                if ( config != null ) {
                    userDataBundle.putString( EXTRA_CLOUDID_CONFIG, config.toJsonString( ) );
                }
                accountManager.addAccountExplicitly( account, null, userDataBundle );
                // The token is set after the account exists, so peek and later getAuthToken calls
                // can find it in the cache.
                accountManager.setAuthToken( account, authArgs.authTokenType, user.authZToken );
            } else {
                account = existingAccount;
                accountManager.setUserData( account, EXTRA_CLOUDID_USER_STRING, userJsonString );
                accountManager.setAuthToken( account, authArgs.authTokenType, user.authZToken );
            }

            // AccountAuthenticatorActivity passes this bundle to the waiting AccountManager
            // request when the activity finishes.
            authActivity.setAccountAuthenticatorResult( resultIntent.getExtras( ) );
        } else {
            resultIntent.putExtra( EXTRA_CLOUDID_USER, user );
        }


        authActivity.setResult( Activity.RESULT_OK, resultIntent );
    }


    /**
     * Tries the intent's data URI first; getData() being null throws and falls back to the
     * EXTRA_CLOUDID_USER extra. getUser(String) catches its own parse errors, so when a data URI
     * is present, its user (possibly an error user) is returned and the extra is not read.
     */
    public static User getUser( Intent intent, User.Mapping... mappings ) {
        User user;
        try {
            user = getUser( intent.getData( ).toString( ), mappings );
        } catch ( Exception e ) {
            try {
                user = (User) intent.getSerializableExtra( EXTRA_CLOUDID_USER );
            } catch ( Exception ee ) {
                user = null;
            }
        }
        return user;
    }

    /**
     * A result with a cloudid user string is decoded. Otherwise a token-only user is built from
     * the standard AccountManager keys, or null if any of them is missing.
     */
    static User getUser( Bundle bundle, User.Mapping... mappings ) {
        String cloudIdUserString = bundle.getString( EXTRA_CLOUDID_USER_STRING );
        return (cloudIdUserString != null) ? getUser( cloudIdUserString, mappings ) : User.createNonCloudIdUser( bundle );
    }

    public static User getUser( String encodedUser, User.Mapping... mappings ) {
        // ArrayUtils.addAll puts MAPPING_DEFAULT after the caller's mappings, so caller rules win
        // for any key both define.
        mappings = ArrayUtils.addAll( mappings, User.Mapping.MAPPING_DEFAULT );
        // It (encodedUser) either looks like a cloudid Uri or it is a gson/json string of a User object.
        // There is no reliable way to absolutely determine which type of user it is, but a crude estimation can be made.
        User user = User.fromUserUrl( encodedUser, mappings );
        // Anything that is not an "attributes" URL is tried as JSON. A parse failure yields an
        // error user instead of an exception.
        if ( user == null ) {
            try {
                user = UserDeserializer.getUser( encodedUser, mappings );
            } catch ( Exception e ) {
                user = new User( ).error( e );
            }
        }
        return user;
    }


    /**
     * Decodes response JSON into a User: every root attribute goes into allData, and the first
     * mapping that knows the key fills typed fields. The mapping list is owned per instance and
     * filled through addMapping.
     */
    private static final class UserDeserializer implements JsonDeserializer<User> {
        private final List<User.Mapping> mMappings;

        public UserDeserializer( ) {
            mMappings = new ArrayList<>( );
        }

        /**
         * Looks for both keys written by User.toJsonString. Such JSON is read with plain Gson
         * straight into the fields; anything else is treated as a raw response for the mapping
         * path.
         */
        private static boolean isSerializedUser( String json ) {
            boolean containsAuthZToken = json.contains( "\"authZToken\":" );
            boolean containsAllData = json.contains( "\"allData\":" );
            return containsAuthZToken && containsAllData;
        }

        public static User getUser( String json, User.Mapping... mappings ) {
            User user;
            if ( isSerializedUser( json ) ) {
                user = new Gson( ).fromJson( json, User.class );
            } else {
                GsonBuilder gsonBuilder = new GsonBuilder( );
                gsonBuilder.registerTypeAdapter( User.class, new UserDeserializer( ).addMapping( mappings ) );
                gsonBuilder.excludeFieldsWithoutExposeAnnotation( );
                user = gsonBuilder.create( ).fromJson( json, User.class );
            }
            return user;
        }

        /**
         * A null varargs array is accepted and adds nothing. Order is kept, which sets mapping
         * precedence.
         */
        public UserDeserializer addMapping( User.Mapping... mappings ) {
            if ( mappings != null ) {
                for ( User.Mapping mapping : mappings ) {
                    mMappings.add( mapping );
                }
            }
            return this;
        }

        /**
         * Handles each root attribute separately. "allData" arrays are copied pair by pair. Other
         * arrays are joined with commas: ["5","7"] becomes "5,7". Scalars go through getAsString.
         * A key already in allData is not added again, but it is still mapped. Key order matters:
         * if a root key comes before "allData", the copied pairs can repeat it.
         */
        @Override
        public User deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException {
            User user = new User( );
            user.allData = new ArrayList<>( );

            // The mapping still happens even if the key is contained in the allData.

            JsonObject jsonObject = json.getAsJsonObject( );
            Set<Map.Entry<String, JsonElement>> attributes = jsonObject.entrySet( );
            String value;
            for ( Map.Entry<String, JsonElement> attribute : attributes ) {
                try {
                    String key = attribute.getKey( );
                    // Reset for each attribute, so the "allData" branch leaves value null and that
                    // key is never mapped or added as a pair.
                    value = null;
                    if ( attribute.getValue( ).isJsonArray( ) ) {
                        if ( key.contentEquals( "allData" ) ) {
                            JsonArray array = attribute.getValue( ).getAsJsonArray( );
                            int length = array.size( );
                            for ( int i = 0; i < length; i++ ) {
                                JsonElement element = array.get( i );
                                JsonObject pair = element.getAsJsonObject( );
                                String pairName = pair.get( "name" ).getAsString( );
                                String pairValue = pair.get( "value" ).getAsString( );
                                user.allData.add( new NameValuePair( pairName, pairValue ) );
                            }
                        } else {
                            JsonArray array = attribute.getValue( ).getAsJsonArray( );
                            int length = array.size( );
                            value = "";
                            for ( int i = 0; i < length; i++ ) {
                                value += array.get( i ).getAsString( );
                                if ( i < length - 1 ) {
                                    value += ",";
                                }
                            }
                        }
                    } else {
                        // Nested objects and JSON null make getAsString throw. The catch below
                        // skips only that attribute.
                        value = attribute.getValue( ).getAsString( );
                    }
                    if ( value != null ) {
                        if ( !NameValuePair.hasValue( user.allData, key ) ) {
                            // Root attributes not already present in allData are added to it as well.
                            user.allData.add( new NameValuePair( key, value ) );
                        }

                        for ( User.Mapping mapping : mMappings ) {
                            if ( mapping.hasKey( key ) ) {
                                mapping.doMapping( key, value, user );
                                break;
                            }
                        }
                    }
                } catch ( Exception e ) {
                }
            }
            return user;
        }
    }

    public static Provider[] loadProviders( ) throws Exception {
        return loadProviders( DEFAULT_PROVIDERS_URL );
    }

    /**
     * Blocks on the network. Any failure is rethrown as a plain Exception whose message names the
     * URL; the original exception is not attached.
     */
    public static Provider[] loadProviders( String providersUrl ) throws Exception {
        try {
            HttpTask.HttpResponse response = HttpTask.executeSync( HttpTask.createGet( providersUrl ) );
            return HttpTask.getContentsAsJson( response, Provider[].class );
        } catch ( Exception e ) {
            throw new Exception( "Failed to load identity providers from " + providersUrl );
        }
    }

    /**
     * With a null type, the first account-authenticator element that has an accountType attribute
     * is chosen.
     */
    static Config getConfig( Context context ) throws Exception {
        // Takes the first config found.
        return getConfig( context, (String) null );
    }

    /**
     * Scans the app's services, treating every meta-data value as an XML resource id; a value that
     * does not name an XML resource makes getXml throw, and that reaches the caller. Each
     * account-authenticator element builds a fresh Config. It is returned when its accountType
     * equals the requested type, or when the requested type is null. An element with no
     * accountType attribute is never returned.
     */
    static Config getConfig( Context context, String accountType ) throws Exception {
        // parse it from the manifest.
        PackageInfo packageInfo = context.getPackageManager( ).getPackageInfo( context.getPackageName( ), (PackageManager.GET_META_DATA | PackageManager.GET_SERVICES) );
        // An app with no services has no config.
        if ( packageInfo.services == null ) return null;
        for ( ServiceInfo serviceInfo : packageInfo.services ) {
            ComponentName componentName = new ComponentName( serviceInfo.packageName, serviceInfo.name );
            ServiceInfo fullServiceInfo = context.getPackageManager( ).getServiceInfo( componentName, PackageManager.GET_META_DATA );
            if ( fullServiceInfo.metaData == null ) continue;
            for ( String key : fullServiceInfo.metaData.keySet( ) ) {
                XmlResourceParser xrp = context.getResources( ).getXml( fullServiceInfo.metaData.getInt( key ) );
                int eventType = xrp.getEventType( );
                Config config;
                while ( eventType != XmlPullParser.END_DOCUMENT ) {
                    if ( eventType == XmlPullParser.START_TAG ) {
                        String nodeName = xrp.getName( );
                        if ( nodeName != null && nodeName.contentEquals( XML_ACCOUNT_AUTHENTICATOR_NODE_NAME ) ) {
                            int attributes = xrp.getAttributeCount( );
                            config = new Config( );
                            boolean isTargetConfig = false;
                            for ( int i = 0; i < attributes; i++ ) {
                                String attributeName = xrp.getAttributeName( i );
                                // Only attributes in the config namespace set Config fields;
                                // accountType below is matched by name in any namespace. Each
                                // value first passes through
                                // ResourcesUtil.checkStringForResourceReference.
                                if ( CLOUDID_CONFIG_XML_NAMESPACE.contentEquals( xrp.getAttributeNamespace( i ) ) ) {
                                    if ( "client".contentEquals( attributeName ) ) {
                                        config.client( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) );
                                    } else if ( "provider".contentEquals( attributeName ) ) {
                                        config.provider( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) );
                                    } else if ( "environment".contentEquals( attributeName ) ) {
                                        config.environment( Config.Environment.byName( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) ) );
                                    } else if ( "activationurl".contentEquals( attributeName ) ) {
                                        config.activationUrl( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) );
                                    } else if ( "browserSSO".contentEquals( attributeName ) ) {
                                        // Boolean.valueOf: only "true", in any case, turns SSO on.
                                        config.browserSSO( Boolean.valueOf( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) ) );
                                    } else if ( "allowedAccountTypes".contentEquals( attributeName ) ) {
                                        config.allowedAccountTypes( ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) ) );
                                    } else if ( "accountName".contentEquals( attributeName ) ) {
                                        String accountNameValue = ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) );
                                        config.accountName( accountNameValue );
                                    }
                                } else if ( "accountType".contentEquals( attributeName ) ) {
                                    String accountTypeValue = ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) );
                                    config.accountType( accountTypeValue );
                                    if ( accountType == null || accountType.contentEquals( accountTypeValue ) ) {
                                        isTargetConfig = true;
                                    }
                                }
                            }
                            // A matching element ends the search at once and closes the parser. A
                            // non-matching config is dropped and scanning continues.
                            if ( isTargetConfig ) {
                                xrp.close( );
                                return config;
                            }
                        }
                    }
                    eventType = xrp.next( );
                }
                // Each meta-data parser is closed before the next key or service is read.
                xrp.close( );
            }
        }
        return null;
    }

    /**
     * Shape of one entry from the providers endpoint, and the identity provider inside Config. The
     * token is used as the host in login and authZ URLs. enabled defaults to true and featured to
     * false when the JSON omits them.
     */
    public static class Provider implements Serializable {
        public String token;
        public Programmer programmer;
        public Mvpd mvpd;

        @SerializedName( "logo" )
        public String logoUrl;

        @SerializedName( "enabled" )
        public boolean isEnabled = true;

        @SerializedName( "featured" )
        public boolean isFeatured = false;

        @SuppressWarnings( "unused" )
        public Provider( ) {
        }

        public Provider( String token ) {
            this.token = token;
        }

        public static final class Programmer implements Serializable {
            public String href;
            public int id;
            public String name;
        }

        public static final class Mvpd implements Serializable {
            public String name;
            public String href;
            public int id;
            public String msoId;
        }

        /**
         * Taken from mvpd, and null when the entry has none.
         */
        public String name( ) {
            return (mvpd != null) ? mvpd.name : null;
        }
    }

    /**
     * Any failure, including a manifest with no authenticator element, gives null instead of an
     * exception.
     */
    static String getAccountTypeRegisteredWithThisApp( Context context ) {
        String accountType = null;
        try {
            accountType = getAccountManagerArgs( context, null ).accountType;
        } catch ( Exception e ) {
        }
        return accountType;
    }

    /**
     * Does the same manifest scan as getConfig but reads only accountType, in any namespace. The
     * returned args keep authType "" and a null accountName, so login with them goes through
     * getAuthTokenByFeatures.
     */
    static AccountManagerArgs getAccountManagerArgs( Context context, String accountType ) throws Exception {
        PackageInfo packageInfo = context.getPackageManager( ).getPackageInfo( context.getPackageName( ), (PackageManager.GET_META_DATA | PackageManager.GET_SERVICES) );
        if ( packageInfo.services == null ) return null;
        for ( ServiceInfo serviceInfo : packageInfo.services ) {
            ComponentName componentName = new ComponentName( serviceInfo.packageName, serviceInfo.name );
            ServiceInfo fullServiceInfo = context.getPackageManager( ).getServiceInfo( componentName, PackageManager.GET_META_DATA );
            if ( fullServiceInfo.metaData == null ) continue;
            for ( String key : fullServiceInfo.metaData.keySet( ) ) {
                XmlResourceParser xrp = context.getResources( ).getXml( fullServiceInfo.metaData.getInt( key ) );
                int eventType = xrp.getEventType( );
                AccountManagerArgs args;
                while ( eventType != XmlPullParser.END_DOCUMENT ) {
                    if ( eventType == XmlPullParser.START_TAG ) {
                        String nodeName = xrp.getName( );
                        if ( nodeName != null && nodeName.contentEquals( XML_ACCOUNT_AUTHENTICATOR_NODE_NAME ) ) {
                            int attributes = xrp.getAttributeCount( );
                            args = new AccountManagerArgs( );
                            boolean isTarget = false;
                            for ( int i = 0; i < attributes; i++ ) {
                                String attributeName = xrp.getAttributeName( i );
                                if ( "accountType".contentEquals( attributeName ) ) {
                                    String accountTypeValue = ResourcesUtil.checkStringForResourceReference( context, xrp.getAttributeValue( i ) );
                                    args.accountType( accountTypeValue );
                                    if ( accountType == null || accountType.contentEquals( accountTypeValue ) ) {
                                        isTarget = true;
                                    }
                                }
                            }
                            // The first matching element wins; its parser is closed before
                            // returning.
                            if ( isTarget ) {
                                xrp.close( );
                                return args;
                            }
                        }
                    }
                    eventType = xrp.next( );
                }
                xrp.close( );
            }
        }
        return null;
    }

}
