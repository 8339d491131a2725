package com.zoho.zdfs.commons.security.auth;

/**
 * Base for authentication requests. authType selects the scheme and is expected to hold one of the
 * string constants below, such as SERVICE_KEY_DIGEST for ServiceAuthWithDigestRequest. The
 * response codes equal the matching HTTP status values.
 */
public class AuthRequest {

	/**
	 * Service Key for service authentication
	 */
	public static final String SERVICE_KEY_AUTH = "servicekey";
	
	/**
	 * Authentication of service if key matches using digest functionality
	 */
	public static final String SERVICE_KEY_DIGEST = "servicekeydigest";

	/**
	 * Service authentication using keychallenge + servicename + servicekey
	 */
	public static final String SERVICE_KEY_AUTH_WITH_CHALLENGE = "servicechallenge";
	
	/**
	* Service Key for stratus client authentication
	*/
	public static final String STRATUS_CLIENT_KEY_AUTH = "stratusclientkey";

	/**
	*  Response code for success
	*/
	public static final int SUCCESS = 200;

	/**
	 *  Response code for unauthorized
	 */
	public static final int UNAUTHORIZED = 401;

	/**
	 *  Response code for bad request
	 */
	public static final int BAD_REQUEST = 400;

	/**
	 * authType
	 */
	public String authType;

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	/**
	 * No Argument Constructor
	 */
	AuthRequest() {
	}

	/**
	 * Constructor with authType as parameter
	 * @param authType
	 */
	public AuthRequest(String authType) {
		this.authType = authType;
	}

}
