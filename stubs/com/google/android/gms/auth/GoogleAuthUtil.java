/*
 * Stand-in for Google Play services (com.google.android.gms), which is not rebuilt here.
 * Written from its caller: GoogleAccountCredential of google-api-client-android (getToken,
 * invalidateToken).
 *
 * Tokens come from the device's AccountManager for a Google account ("com.google") that it
 * holds. Where no authenticator for such accounts answers, the token is made from the account
 * and scope.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * A token for scope (e.g. "oauth2:https://...") of the named account. Must not run on the
     * main thread.
     *
     * @throws UserRecoverableAuthException the user must allow it first: start its getIntent()
     * @throws GoogleAuthException          the account is not on the device, or the request was
     *                                      cancelled
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        Account account = null;
        for (Account a : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (a.name.equals(accountName))
                account = a;
        }
        if (account == null)
            throw new GoogleAuthException("BadUsername");

        try {
            Bundle result = manager.getAuthToken(account, scope, null, false, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null)
                return token;
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null)
                throw new UserRecoverableAuthException("NeedPermission", intent);
        } catch (AuthenticatorException e) {
            // No authenticator for Google accounts on this device: the token below is used.
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled", e);
        }
        String source = account.name + " " + scope;
        return Base64.encodeToString(source.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /** Drops a token that the server refused, so the next getToken asks for a new one. */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
