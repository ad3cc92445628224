/*
 * Service that hands the system the account authenticator for this app's account type. Its only
 * working operation, addAccount, returns an intent for the Authenticator login activity together
 * with the caller's response. The login activity then completes the request through that response,
 * while confirmCredentials gives no bundle and every other operation throws
 * UnsupportedOperationException.
 */
package com.garrilia.boxen.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Binds the account authenticator whose addAccount opens the login screen (Authenticator). */
public class AuthenticatorService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new authenticator; it keeps no state apart from the context.
        return new AccountAuthenticator(this).getIBinder();
    }

    static class AccountAuthenticator extends AbstractAccountAuthenticator
    {
        private final Context context;

        AccountAuthenticator(Context context)
        {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
        {
            // The system starts this intent itself, so the account is only added later, by the
            // login activity.
            Intent intent = new Intent(context, Authenticator.class);
            // Passing the response lets AccountAuthenticatorActivity report the result, or a
            // cancellation, back to the caller.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
            // Gives no result bundle, so nothing is confirmed here.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
        {
            throw new UnsupportedOperationException();
        }
    }
}
