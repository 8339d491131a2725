/*
 * Checks service credentials against a JSON map of service name to key and hands out one reusable
 * token per service. authenticate branches on the request's auth type. "servicekey" decrypts the
 * presented key and compares it with the stored one. "servicekeydigest" checks for a recent
 * timestamp and an HMAC-SHA256 digest made with the stored key. Every success goes through
 * respondWithSuccess, and a global flag and a per-service list let key checks be skipped on the
 * "servicekey" path.
 */
package com.zoho.zdfs.security.authentication.server;

import com.google.common.base.Strings;
import com.zoho.zdfs.commons.security.auth.AuthRequest;
import com.zoho.zdfs.commons.security.auth.ServiceAuthWithDigestRequest;
import com.zoho.zdfs.security.encryption.EncryptionUtil;
import com.zoho.zdfs.util.HMACUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceAuthenticationHandler implements AuthenticationHandler {

    private final static Logger LOG = Logger.getLogger(ServiceAuthenticationHandler.class.getName());

    /**
     * 1000 * 60 * 2 = 120000 ms, the width of the window that validateTimeStamp accepts.
     */
    private static final long ALLOWED_TIME_LIMIT = 1000 * 60 * 2;
    //ServiceName VS AuthToken
    HashMap<String, String> serviceVsAuthToken = new HashMap<>();
    /**
     * Maps service name to expected key; init replaces it as a whole and addServiceKey adds to it.
     */
    JSONObject serviceVsServiceKey = new JSONObject();
    /**
     * Services whose key is never checked on the "servicekey" path; being a List, it can hold the
     * same name more than once.
     */
    List<String> authDisabledServices = new ArrayList<>();
    private static final long MAX_ENCRYPT_SIZE = 52428800L;

    
    /**
     * Null or empty names are ignored, and repeated adds store duplicates.
     */
    public void addServiceToAuthDisabledList(String service) {
        if(service != null && !service.equals("")) {
            authDisabledServices.add(service);
        }
    }

    /**
     * List.remove drops only the first occurrence, so a service added twice stays exempt after one
     * removal.
     */
    public void removeServiceFromAuthDisabledList(String service) {
        authDisabledServices.remove(service);
    }
    /**
     * Defaults to false, which makes doNotVerifyServiceKey true for every service until
     * setServiceAuthEnabled(true) is called.
     */
    boolean isServiceAuthEnabled = false;
    
    public boolean isServiceAuthDisabled() {
        return !isServiceAuthEnabled;
    }

    public boolean isServiceAuthEnabled() {
        return isServiceAuthEnabled;
    }

    public void setServiceAuthEnabled(boolean serviceAuthEnabled) {
        this.isServiceAuthEnabled = serviceAuthEnabled;
    }

    
    public ServiceAuthenticationHandler(Path authCredPath) throws IOException {
        init(authCredPath);
    }

    /**
     * Any failure to read or parse the file is rethrown wrapped in an IOException.
     */
    public void init(Path authCredPath) throws IOException {
        LOG.info("Init called for path:"+authCredPath.toString());
        try {
            byte[] bytes = Files.readAllBytes(authCredPath);
            JSONObject jsonObject = new JSONObject(new String(bytes));        
            init(jsonObject);            
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Replaces the whole map with the given object instead of merging it, so keys added earlier
     * through addServiceKey are dropped; the object itself is kept, not copied.
     */
    public void init( JSONObject jsonObject ) {
        try {
            this.serviceVsServiceKey = jsonObject;
      } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Exception while loading service auth properties", t);
        }
    }
    
    public void addServiceKey(String serviceName, String serviceKey, boolean updateExisting) {
        if (Strings.isNullOrEmpty(serviceName) || Strings.isNullOrEmpty(serviceKey)) {   // No I18N
            LOG.log(Level.INFO, "ServiceName:{0} or ServiceKey: {0} is Null or Empty", new Object[]{serviceName, serviceKey}); // No I18N
        }
        // With updateExisting false, an existing entry keeps its old key; otherwise put overwrites
        // it.
        if (!updateExisting && serviceVsServiceKey.has(serviceName)) {
            LOG.log(Level.INFO, "Service {0} is already available in ServiceNameVsServiceKey", serviceName); // No I18N
            return; // No I18N
        }
        
        serviceVsServiceKey.put(serviceName, serviceKey);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void authenticate(AuthRequest request, AuthResponse response){
        
        LOG.info("Authenticate request:"+ request.toString() );
        String authType = request.getAuthType();
        // Requests of this type must be ServiceAuthRequest instances, or the cast below throws
        // ClassCastException.
        if( authType.equals( "servicekey" ) ) {
            ServiceAuthRequest authRequest = (ServiceAuthRequest) request;
            String principal = authRequest.getServiceName();
            if (checkSkipAuthForService(principal, response)) {
                return;
            }
            String authKey = null;
            try {
                // The presented key is decrypted with the SHA-256 hash of the service name as the
                // key, and the result must equal the stored key exactly.
                authKey = EncryptionUtil.decrypt(EncryptionUtil.generateSHA256Hash(principal),  authRequest.getServiceKey());;                
                if (Strings.isNullOrEmpty(principal) || Strings.isNullOrEmpty(authKey)) {
                    LOG.info("BAD Request:: principal " + principal + " authKey empty:" + Strings.isNullOrEmpty(authKey));
                    response.setResponseCode(AuthRequest.BAD_REQUEST);
                } else if (serviceVsServiceKey.has(principal) && serviceVsServiceKey.getString(principal).equals(authKey)) {
                    respondWithSuccess(principal,response);
                } else {
                    LOG.info("Unauthorized req for: " + principal);
                    response.setResponseCode(AuthRequest.UNAUTHORIZED);
                }
            } catch (Exception e) {
                LOG.log(Level.INFO, "Exception while authenticating for service:{0}  exception:{1}", new Object[]{authRequest.getServiceName(), e});
            }
        } else if (authType.equals("servicekeydigest")) {
            // This path does not check the global flag or the exempt list, so even exempt services
            // must present a valid digest.
            ServiceAuthWithDigestRequest authRequest = (ServiceAuthWithDigestRequest) request;
            String principal = authRequest.getServiceName();
            String serviceKey = null;
            if (Strings.isNullOrEmpty(principal)) {
                LOG.info("BAD Request:: principal " + principal);
                response.setResponseCode(AuthRequest.BAD_REQUEST);
                return;
            }else {
                // For a service not in the map, serviceKey stays null and is passed on to the
                // digest check as is.
                if( serviceVsServiceKey.has(principal) ) {
                    serviceKey = serviceVsServiceKey.getString(principal);
                }
            }
            String randBytes = authRequest.getRandBytes();
            long timeStamp = authRequest.getTimeStamp();
            String digest = authRequest.getDigest();
            // The timestamp is checked first; a stale or future one gives BAD_REQUEST without the
            // digest being looked at.
            boolean isValidTimeStamp = validateTimeStamp(timeStamp);
            if (isValidTimeStamp) {
                boolean isValidDigest = verifyServiceDigest(principal, randBytes, timeStamp, digest, serviceKey);
                if (isValidDigest) {
                    respondWithSuccess(principal, response);
                } else {
                    LOG.info("Unauthorized req for: " + principal);
                    response.setResponseCode(AuthRequest.UNAUTHORIZED);
                }

            } else {
                LOG.info("Unauthorized req for: " + principal + " request time beyond allowed range");
                response.setResponseCode(AuthRequest.BAD_REQUEST);
            }

        } else {
            LOG.info("Unexpected AUTHTYPE:"+request.getAuthType());
            response.setResponseCode(AuthRequest.BAD_REQUEST);
        }
    }
    
    // returns true when the service key need not be verified and success has already been sent
    private boolean checkSkipAuthForService(String principal, AuthResponse response) {
        boolean skipAuthForService = doNotVerifyServiceKey(principal);
        LOG.info("skipAuthForService?"+principal+" ::"+skipAuthForService);
        if (skipAuthForService) {
            respondWithSuccess(principal, response);            
            return true;
        }            
        return false;
    }

    private boolean verifyServiceDigest(String principal, String randBytes, long timeStamp, String digest, String serviceKey) {
        byte[] expectedBytes = digest.getBytes(StandardCharsets.UTF_8);
        // The signed text is the name, the random string and the timestamp joined together, e.g.
        // "svc" + "ab12" + 5000 gives "svcab125000"; the digest must be computed over that same
        // text.
        String data = principal + randBytes + timeStamp;

        return HMACUtil.verifyHmac(data, serviceKey, expectedBytes, "HmacSHA256", true);
    }

    private boolean validateTimeStamp(long timeStamp) {
        // Accepts timestamps from 0 to 119999 ms in the past. With now at 1,000,000, a stamp of
        // 900,000 gives 100,000 and passes, while 880,000 gives 120,000 and fails. Any future
        // stamp gives a negative difference and fails.
        long timeDiff = System.currentTimeMillis() - timeStamp;
        if (timeDiff >= 0 && timeDiff < ALLOWED_TIME_LIMIT) {
            return true;
        }
        return false;
    }

    /**
     * Reuses the token cached for the principal and generates and caches one only on its first
     * success, so every later success for that service returns the same token string; expiry is
     * passed as -1.
     */
    void respondWithSuccess(String principal, AuthResponse response) {
        String token = null;
        if (serviceVsAuthToken.containsKey(principal)) {
            token = serviceVsAuthToken.get(principal);
        } else {
            token = AuthenticationUtil.generateAuthToken(principal, "DFS.ALL"); //No i18N
        }
        AuthenticationToken authToken = new AuthenticationToken(principal, token, -1, AuthenticationToken.SERVICE_ACCESS_TOKEN); //No i18N
        serviceVsAuthToken.put(principal, token);
        response.setToken(authToken);
        response.setResponseCode(AuthRequest.SUCCESS);
    }

    private boolean doNotVerifyServiceKey(String principal) {
        // The global switch comes first; the exempt list matters only once service auth is
        // enabled.
        if( isServiceAuthDisabled() ) {
            //when authentication is disabled for all services
            return true;
        }else if (isAuthDisabledForService(principal)) {
            return true;
        }
        return false;     
    }
    
    private boolean isAuthDisabledForService(String principal) {
        return authDisabledServices.contains(principal);
    }

    /**
     * Public view of the same skip decision that authenticate uses on the "servicekey" path.
     */
    public boolean isServiceAuthDisabledForService(String service) {
        return doNotVerifyServiceKey(service);
    }
}
