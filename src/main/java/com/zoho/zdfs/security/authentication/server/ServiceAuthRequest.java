/*
 * Service-key login request that carries a service name and its key, written and read in the order
 * auth type, name, key. Both constructors that take no explicit type use "servicekey".
 * ServiceAuthenticationHandler treats that type as a key check and casts the request to this
 * class.
 */
package com.zoho.zdfs.security.authentication.server;

import com.zoho.zdfs.commons.security.auth.AuthRequest;
import com.zoho.zdfs.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ServiceAuthRequest extends AuthRequest implements Writable {

    private String serviceName;
    private String serviceKey;

    public ServiceAuthRequest() {
        super("servicekey");
    }

    /**
     * Lets a caller choose another auth type, which decides the handler that
     * DFSAuthenticationHandler routes the request to.
     */
    public ServiceAuthRequest(String authType, String serviceName, String serviceKey) {
        super(authType);
        this.serviceName = serviceName;
        this.serviceKey = serviceKey;
    }

    public ServiceAuthRequest(String serviceName, String serviceKey) {
        super("servicekey");
        this.serviceName = serviceName;
        this.serviceKey = serviceKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceKey() {
        return this.serviceKey;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("type=").append(getAuthType());
        if (serviceName != null) {
            stringBuilder.append("&").append("serviceName=").append(serviceName);
        }
        if (serviceKey != null) {
            // the key itself is never printed, this text ends up in logs
            stringBuilder.append("&").append("serviceKey=").append("****");
        }

        return stringBuilder.toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(getAuthType());
        out.writeUTF(serviceName);
        out.writeUTF(serviceKey);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        String authType = in.readUTF();
        // The auth type comes first on the wire, so it is restored before the name and the key.
        setAuthType(authType);
        serviceName = in.readUTF();
        serviceKey = in.readUTF();
    }
}
