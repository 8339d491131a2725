/*
 * Holds the credential issued after a successful authentication: the principal, an opaque token
 * string, its type and an expiry value. Handlers in this package build it through the
 * package-private constructor. The protected no-argument constructor lets readFields fill in an
 * empty instance.
 */
package com.zoho.zdfs.security.authentication.server;

import com.zoho.zdfs.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AuthenticationToken implements Writable {

    /**
     * Token type that the service-key handler sets on every token it issues.
     */
    public static final String SERVICE_ACCESS_TOKEN = "service-access-token";
    String principal;
    String token;
    String tokenType;
    private long expiry;

    public String getPrincipal() {
        return this.principal;
    }

    public String getToken() {
        return this.token;
    }

    public long getExpiry() {
        return this.expiry;
    }

    AuthenticationToken(String principal, String accessToken, long expiry, String tokenType) {
        this.principal = principal;
        this.token = accessToken;
        this.expiry = expiry;
        this.tokenType = tokenType;
    }

    protected AuthenticationToken() {
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("type=").append(tokenType);
        if (principal != null) {
            stringBuilder.append("&").append("principal=").append(principal);
        }
        if (token != null) {
            stringBuilder.append("&").append("token=").append(token);
        }
        stringBuilder.append("&").append("expiry=").append(expiry);
        return stringBuilder.toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Fields go out as tokenType, principal, token, expiry, and readFields reads them in that
        // same order, so any change must be made on both sides.
        out.writeUTF(this.tokenType);
        out.writeUTF(this.principal);
        out.writeUTF(this.token);
        out.writeLong(this.expiry);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.tokenType = in.readUTF();
        this.principal = in.readUTF();
        this.token = in.readUTF();
        this.expiry = in.readLong();
    }

}
