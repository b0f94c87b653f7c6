package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for Google Play services' sign-in service, which is not rebuilt here. It signs no one
 * in with Google: its answers are derived from the account name (and scope) it is given, the same
 * each time for the same account.
 */
public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account");
        }
        return "token-" + UUID.nameUUIDFromBytes((accountName + "|" + scope).getBytes("UTF-8"));
    }

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account");
        }
        return Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes("UTF-8")).getMostSignificantBits() >>> 1);
    }
}
