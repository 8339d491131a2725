/*
 * Exchanges a stored refresh token for an access token. getAccessToken puts the client id, secret
 * and refresh token into the query string of the token URL, and getResponseWithHttp sends it as a
 * POST through openHttpConnection and reads the reply as UTF-8. The close helpers then release the
 * streams and the connection. The four credential fields are set once in the constructor and read
 * on each call.
 */
package com.adventnet.dfs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;
import org.json.JSONObject;

public class OneAuthClient{

	public static final Log LOG = LogFactory.getLog(OneAuthClient.class);
	
	private String  clientId;
	private String  clientSecret;
	private String  refreshToken;
	private String  oneAuthTokenUrl;

	public OneAuthClient(String clientId, String clientSecret, String refreshToken, String oneAuthTokenUrl) {
		this.clientId       = clientId;
		this.clientSecret   = clientSecret;
		this.refreshToken   = refreshToken;
		this.oneAuthTokenUrl = oneAuthTokenUrl;
	}
	
	/**
	 * Sends grant_type=refresh_token and returns the reply's access_token value with a fixed
	 * scheme word and a space in front, so it can be used as a header value; a reply without that
	 * field makes getString throw.
	 */
	public String getAccessToken() throws Exception {
		JSONObject response = new JSONObject(getResponseWithHttp(oneAuthTokenUrl + "?"
	                + "client_id=" + clientId
	                + "&" + "client_secret=" + clientSecret
	                + "&" + "grant_type=refresh_token"
	                + "&" + "refresh_token=" + refreshToken));

	    return "Zoho-oauthtoken " + response.getString("access_token");
	    
	}
	
	/**
	 * Returns the whole body decoded as UTF-8, or null when opening or reading throws; the finally
	 * block runs in both cases.
	 */
	private String getResponseWithHttp(String url) throws IOException {
		// the query string carries the client secret and refresh token, so it is not logged
		LOG.info("get response from url: " + (url.indexOf('?') != -1 ? url.substring(0, url.indexOf('?')) : url));
		
		String responseData = null;
        InputStream in = null;        
        ByteArrayOutputStream byteStream = null;
        HttpURLConnection connection = null;
        try {
            connection = openHttpConnection(url);
            in = connection.getInputStream();
            if(in != null){
	            byteStream = new ByteArrayOutputStream();
	            // Copies one byte at a time until read returns -1 at end of stream.
	            for(int r;(r = in.read()) != -1;) {
	                byteStream.write(r);
	            }
            }
            byte[] bytes =  byteStream.toByteArray();
            responseData = new String(bytes, "UTF-8");
        }catch(Exception e){
        	LOG.info("LogsSearch: Exception when getting response :"+StringUtils.stringifyException(e));
        	return null;
        } finally {
              // Each close helper skips null, so a failure before a stream or connection exists
              // still reaches disconnect.
              closeOutputStream(byteStream);
              closeInputStream(in);
              closeConnection(connection);
        }
        return responseData;
	}
  
  void closeOutputStream(OutputStream out ){
     try{
	   if(out != null) { 
	     out.close();
	   }
     } catch(IOException io) {
	   LOG.info("Exception in closing outputstream: ", io);
     }
  }//end closeOutputStream()

  void closeInputStream(InputStream in ){
     try{
	   if(in != null) {
	       in.close();
	   }
     } catch(IOException io) {
	   LOG.info("Exception in closing inputstream: ", io);
     }
   }//end closeInputStream()

  void closeConnection(HttpURLConnection con ){
     if (con != null ){
	     con.disconnect();
     }
   }//end closeConnection()

  /**
   * Only sets up the request; nothing is written to the body, so the parameters travel in the
   * query string alone.
   */
  private HttpURLConnection openHttpConnection(String urlString) throws IOException {
			LOG.info("opening HttpConnection for url: " + (urlString.indexOf('?') != -1 ? urlString.substring(0, urlString.indexOf('?')) : urlString));
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestMethod("POST");
			return connection;
	}

	
	
}
