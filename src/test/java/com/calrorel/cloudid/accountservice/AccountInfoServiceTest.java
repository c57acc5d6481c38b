/*
 * Drives AccountInfoService through a real sign-in and a Messenger bind, all under
 * AccountManagerHost. getAuthTokenByFeatures on a type that has no account yet makes the
 * authenticator add one first, so the test ends up with both an account and a token. A Lookup
 * built for the service then lists the existing accounts and fetches the user once by account and
 * once by that token. Every Rx result is awaited through host.runUntil, since the answers arrive
 * on other threads.
 */
package com.calrorel.cloudid.accountservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.calrorel.cloudid.AccountInfoService;
import com.calrorel.cloudid.CloudId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Another part of the app asks the account info broker about the signed-in TV account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public class AccountInfoServiceTest {

    /**
     * The same type serves as both the account type and the auth token type.
     */
    private static final String TYPE = "com.calrorel.cloudid.itv";

    @Test
    public void brokerListsTheAccountAndAnswersItsUserByNameOrToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        AccountManagerFuture<Bundle> signIn = AccountManager.get(context).getAuthTokenByFeatures(TYPE, TYPE,
                new String[]{"FEATURE_SUPPORTS_CLOUDID"}, null, null, null, null, null);
        assertTrue(host.runUntil(signIn::isDone, 30000));
        // getResult waits up to 30 seconds and wraps any failure in AuthenticatorException.
        String token = signIn.getResult().getString(AccountManager.KEY_AUTHTOKEN);

        // A request without a reply target is dropped and the broker keeps answering.
        new Messenger(host.bind(new ComponentName(context, AccountInfoService.class))).send(Message.obtain(null, 2));
        AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(
                new AccountInfoService.Lookup.RegisteredService(TYPE, new ComponentName(context, AccountInfoService.class)));
        TestObserver<List<Account>> accounts = lookup.getExistingAccounts(context).test();
        assertTrue(host.runUntil(() -> accounts.valueCount() > 0, 10000));
        // The first emitted list's first account is named by the user id rather than by the email.
        Account account = accounts.values().get(0).get(0);
        assertEquals(new Account("100234", TYPE), account);

        TestObserver<CloudId.User> byName = lookup.getUser(context, account).test();
        TestObserver<CloudId.User> byToken = lookup.getUser(context, token).test();
        // Both lookups run at the same time and the wait ends only when each has emitted.
        assertTrue(host.runUntil(() -> byName.valueCount() > 0 && byToken.valueCount() > 0, 10000));
        assertEquals("viewer@home.example", byName.values().get(0).email);
        assertEquals("100234", byToken.values().get(0).userId);
    }
}
