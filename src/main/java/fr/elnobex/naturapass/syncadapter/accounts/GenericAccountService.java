package fr.elnobex.naturapass.syncadapter.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator service of the sync account. The sync framework only runs a sync adapter for an
 * account, so the app registers one per signed-in user (named after the email, see SyncUtils),
 * with no password and no token: the uploads use the app's own session. The authenticator itself
 * therefore supports nothing.
 */
public class GenericAccountService extends Service {

    /**
     * Must match android:accountType in res/xml/authenticator.xml and res/xml/syncadapter.xml.
     */
    public static final String ACCOUNT_TYPE = "fr.jaldalia.semprita";

    /**
     * Set in onCreate, which the system runs before onBind.
     */
    private Authenticator mAuthenticator;

    /**
     * The sync account of the given user.
     */
    public static Account GetAccount(String accountName) {
        // Accounts with the same name and type are equal, so this matches the account added after
        // log-in.
        return new Account(accountName, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        // Each service instance has one authenticator, and onBind hands out its binder.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The account manager reaches the authenticator through this binder.
        return mAuthenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {

        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // The account has no properties that can be edited.
            throw new UnsupportedOperationException();
        }

        /**
         * The account is added by the app after log-in, never from the system settings.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // The account has no password, so there are no credentials to confirm.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            // The account holds no token, because the uploads use the app's own session.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // No token type exists, so there is no label to give.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            // The account has no credentials to update.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            // The account declares no features to check.
            throw new UnsupportedOperationException();
        }
    }
}
