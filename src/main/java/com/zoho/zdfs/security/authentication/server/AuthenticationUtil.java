package com.zoho.zdfs.security.authentication.server;

import com.adventnet.dfs.util.ulid.Ulid;
import com.adventnet.dfs.util.ulid.UlidFactory;

public class AuthenticationUtil {

    public static String generateAuthToken(String principal, String scope) {
        Ulid ulid = UlidFactory.randomULID();
        return ulid.toString();
    }

}
