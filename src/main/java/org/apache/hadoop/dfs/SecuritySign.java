/*
 * Signs URLs with a per-grid HMAC secret and checks incoming servlet requests against their
 * auth_sign header. A static map holds one signer per grid; when no grid is named, the first map
 * entry is used. validateRequest recomputes the signature of the request's full URL and compares
 * it. signURLConnection sets the header on an outgoing connection, and signURLStr returns the raw
 * signature without consulting the disable flag. main signs one URL with keys read from site
 * configuration and writes the result to a file.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class SecuritySign {

	/**
	 * A HashMap, so with several grids the "first" entry depends on hashing, not on insertion
	 * order.
	 */
	static HashMap<String, SecuritySign> gridVsSecuritySign = new HashMap<String, SecuritySign>();
	public static boolean isAuthDisabled() {
		return authDisabled;
	}
	/**
	 * Static switch: while set, validateRequest accepts everything and signURLConnection leaves
	 * connections unsigned.
	 */
	static boolean authDisabled = false;
	String secretKey = null;
	String gridName = null;
	Signature signer = null;
	public final static Log LOG = LogFactory.getLog(SecuritySign.class.getName());
	public SecuritySign(String gridName,String secretKey){
		this.gridName = gridName;
		this.secretKey = secretKey;
		signer = new Signature(gridName);
	}
	/**
	 * Returns null when the HMAC cannot be computed; a request checked against a null signature
	 * never matches and is rejected.
	 */
	String signForUrl(String url){
		String signature =null;
		try{
			signature = signer.calculateHmac(url, secretKey);
		}catch(NoSuchAlgorithmException e){
			LOG.info("Exception while signing url:"+StringUtils.stringifyException(e));
		}catch(InvalidKeyException e){
			LOG.info("Exception1 while signing url:"+StringUtils.stringifyException(e));
		}
		return signature;
	}
	/**
	 * A second call for the same grid replaces its signer.
	 */
	public static void addSecuritySign(String gridName,String secretKey){
		gridVsSecuritySign.put(gridName,new SecuritySign(gridName,secretKey));
	}
	public static void disableAuth(boolean disableAuth){
		authDisabled = disableAuth;
	}
	static String getFullURL(HttpServletRequest request) {
		StringBuilder requestURL =
				new StringBuilder(request.getRequestURL().toString());
		String queryString = request.getQueryString();

		if (queryString == null) {
			LOG.info(requestURL.toString());
			return requestURL.toString();
		} else {
			return requestURL.append('?').append(queryString).toString();
		} 


	}
	public  static boolean validateRequest(HttpServletRequest request) throws IOException{
		return validateRequest(request,null);
	} 
	/**
	 * Order: disabled auth passes, a missing header fails, otherwise the recomputed signature must
	 * match the header exactly.
	 */
	public  static boolean validateRequest(HttpServletRequest request,String gridName) throws IOException{
		String reqSign = null;
		if(isAuthDisabled()){
			return true;
		}
		if(request.getHeader("auth_sign")!= null ){
			reqSign = request.getHeader("auth_sign");
			SecuritySign signer = null;
			if(gridName != null){
			  signer = gridVsSecuritySign.get(gridName);
			}
			else{  
				// No grid given: use the first configured signer
				Optional<Map.Entry<String, SecuritySign>> firstKey = gridVsSecuritySign.entrySet().stream().findFirst();
				if(!firstKey.isPresent()){
					LOG.info("Sign is not configured locally. kindly check");
					return false;
				}
				signer = firstKey.get().getValue();
			}
			String localSign = signer.signForUrl(getFullURL(request));
			if(reqSign.equals(localSign)){
				return true;
			}
			else{

				LOG.info("Sign MisMatch kindly check. request from:" + request.getRemoteHost());
				LOG.info("reqSign:"+reqSign);
				return false;
			}

		}
		else {
			LOG.info("Unsigned request from:"+request.getRemoteHost() + " reqUrl:"+getFullURL(request));
			return false;
		} 
	}
	public static URLConnection signURLConnection(URLConnection urlConnection){
		return signURLConnection(urlConnection,null);
	}

	public static URLConnection signURLConnection(URLConnection urlConnection,String gridName){
		SecuritySign signer = null;
		if(isAuthDisabled()){
			return urlConnection;
		}
		if(gridName != null){
                  signer = gridVsSecuritySign.get(gridName);
		}
		else{
	                 Optional<Map.Entry<String, SecuritySign>> firstKey = gridVsSecuritySign.entrySet().stream().findFirst();
        	         if(!firstKey.isPresent()){
	                        LOG.info("Sign is not configured locally. kindly check");
				// With no signer configured, the connection is returned and sent without a
				// signature.
				return urlConnection;
                 	}
	                signer = firstKey.get().getValue();
		}
		String sign = signer.signForUrl(urlConnection.getURL().toString());
		urlConnection.setRequestProperty("auth_sign", sign);
		return urlConnection;
	}
	public static String signURLStr(String url,String gridName){
		SecuritySign signer=null;
		if(gridName != null){
                  signer = gridVsSecuritySign.get(gridName);
		}
		else{
        	         Optional<Map.Entry<String, SecuritySign>> firstKey = gridVsSecuritySign.entrySet().stream().findFirst();
                 	if(!firstKey.isPresent()){
	                        LOG.info("Sign is not configured locally. addDekindly check");
        	                // The literal "FAIL" is returned in place of a signature when no
        	                // signer exists.
        	                return "FAIL";
                	}

        	        signer = firstKey.get().getValue();
		}
		return signer.signForUrl(url);
	}
	/**
	 * Expects the URL in args[0] and the install directory in args[1]. If dfs.grid.name is unset,
	 * the signer is stored under a null key; signURLStr then falls back to the first entry, which
	 * is that same signer.
	 */
	public static void main(String args[]){
		String url = args[0];
		String dfsDir = args[1];
		Configuration conf = new Configuration();
		conf.addDefaultResource(new Path(dfsDir+"/conf/hadoop-site.xml"));

		String gridName= conf.get("dfs.grid.name", null);
		String authKey = conf.get("dfs.auth.key", null);
		addSecuritySign(gridName,authKey);
		PrintWriter pw=null;

		try{
			String sign = signURLStr(url,gridName);
			// FileWriter truncates any existing auth_file, so only the latest "auth_sign=" line
			// remains.
			pw =  new PrintWriter(new FileWriter(dfsDir+"/auth_file"));
			pw.println("auth_sign="+sign);
		}catch(Exception e){
			LOG.info("Exception while signing urlstring:"+StringUtils.stringifyException(e));
		}finally{
			if(pw != null){
				pw.close();
			}
		}
	}
}
