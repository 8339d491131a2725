/*
 * Carries the result of an authentication attempt: the auth type, a numeric response code and,
 * only for a code of 200, the issued token. A handler fills it through setResponseCode and
 * setToken. write and readFields move it over the wire as type, code, then token, so both sides
 * must keep that order.
 */
package com.zoho.zdfs.security.authentication.server;

import com.zoho.zdfs.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AuthResponse implements Writable {

    public String authType;
    public AuthenticationToken token;

    public int responseCode;

    public String getAuthType() {
        return authType;
    }

    public AuthenticationToken getToken() {
        return token;
    }

    public void setToken(AuthenticationToken token) {
        this.token = token;
    }

    
    public int getResponseCode() {
        return responseCode;
    }

    
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public AuthResponse() {
    }

    public AuthResponse(String authType) {
        this.authType = authType;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(authType);
        out.writeInt(responseCode);
        // Only a code of 200 puts the token on the wire, so token must be set before such a
        // response is written; any other code sends just the type and the code.
        if (responseCode == 200) {
            this.token.write(out);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        authType = in.readUTF();
        responseCode = in.readInt();
        // Mirrors write: a token is read only when the code read just before is 200.
        if (responseCode == 200) {
            this.token = new AuthenticationToken();
            this.token.readFields(in);
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("type=").append(getAuthType());
        if (token != null) {
            stringBuilder.append("&").append("token=").append(token);
        }

        return stringBuilder.toString();
    }

}
