/*
 * Carries the fields of a digest-based service authentication (service name, random bytes,
 * timestamp, digest) and serializes them as a Writable. Senders build one through
 * createServiceAuthWithDigestRequest, which fixes the auth type to SERVICE_KEY_DIGEST. Receivers
 * start from an empty instance and fill it with readFields.
 */
package com.zoho.zdfs.commons.security.auth;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ServiceAuthWithDigestRequest extends AuthRequest implements Writable {
	private String serviceName;
	private String randBytes;
	private long timeStamp;
	private String digest;

	static { // register a ctor
		// Runs when the class loads, so code that resolves this class through WritableFactories
		// can get a blank instance to pass to readFields.
		WritableFactories.setFactory(ServiceAuthWithDigestRequest.class,
				new WritableFactory() {
					public Writable newInstance() {
						return new ServiceAuthWithDigestRequest();
					}
				});
	}

	public ServiceAuthWithDigestRequest() {
	}

	private ServiceAuthWithDigestRequest(String authRequest) {
		super(authRequest);
	}
	public static ServiceAuthWithDigestRequest createServiceAuthWithDigestRequest(String serviceName, String randBytes,
                                                               long timeStamp, String digest) {
		// The private constructor fixes the auth type, and the factory then sets the fields
		// directly because the class has no setters for them.
		ServiceAuthWithDigestRequest request = new ServiceAuthWithDigestRequest(
				ServiceAuthWithDigestRequest.SERVICE_KEY_DIGEST);
		request.serviceName = serviceName;
		request.randBytes = randBytes;
		request.timeStamp = timeStamp;
		request.digest = digest;

		return request;
	}
	
	

	public String getServiceName() {
		return serviceName;
	}

	public String getRandBytes() {
		return randBytes;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getDigest() {
		return digest;
	}

	/**
	 * The field order here is the wire format: auth type, name, random bytes, timestamp, digest.
	 * readFields must read them back in exactly this order.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(getAuthType());
		out.writeUTF(serviceName);
		out.writeUTF(randBytes);
		out.writeLong(timeStamp);
		out.writeUTF(digest);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		String authType = in.readUTF();
		setAuthType(authType);
		this.serviceName = in.readUTF();
		this.randBytes = in.readUTF();
		this.timeStamp = in.readLong();
		this.digest = in.readUTF();
	}

}
