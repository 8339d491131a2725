/*
 * Produces a new token string from a randomly generated ULID.
 */
package com.zoho.zdfs.security.authentication.server;

import com.adventnet.dfs.util.ulid.UlidFactory;
import com.github.f4b6a3.ulid.Ulid;

public class AuthenticationUtil {

    public static String generateAuthToken(String principal, String scope) {
        Ulid ulid = UlidFactory.randomULID();
        return ulid.toString();
    }

}
