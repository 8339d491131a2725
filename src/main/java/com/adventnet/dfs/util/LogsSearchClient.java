/*
 * Queries a log-search HTTP service and returns the response body as UTF-8 text. setDateRange and
 * setQuery must be called before searchLogs, because both feed the URL, and an unset field appears
 * in it as the text "null". The access token is sent verbatim as the Authorization header.
 */
package com.adventnet.dfs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class LogsSearchClient {

	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.util.LogsSearchClient");
	private String appid;
	private String service;
	private String fromDate;
	private String toDate;
	private int range;
	private String order;
	private String query;
	private String accessToken;
	private String searchUrl;

	public LogsSearchClient(String appid, String service, int range, String order, String searchUrl,String accessToken) {
		this.appid = appid;
		this.service = service;
		this.range = range;
		this.order = order;
		this.searchUrl = searchUrl;
		this.accessToken = accessToken ;
	}

	public void setDateRange(String fromDate, String toDate) { 
		this.fromDate= fromDate;
		this.toDate = toDate;
	}

	/**
	 * Returns null on any failure, including an error status, since HttpURLConnection's
	 * getInputStream throws for those. The body is read one byte at a time.
	 */
	private String getResponseWithHttp(String url,String accessToken) throws IOException{
		LOG.info("get response from url: "+url);
		InputStream in = null;
		HttpURLConnection connection = null;
		int r;
		ByteArrayOutputStream byteStream = null;
		try{
			connection = openHttpConnection(url,accessToken);
			 in = connection.getInputStream();
			if (in != null) {
				byteStream = new ByteArrayOutputStream();
				while ((r = in.read()) != -1) {
					byteStream.write(r);
				}
			}
			byte[] bytes = byteStream.toByteArray();
			return new String(bytes,"UTF-8");

		} catch (Exception e) {
			LOG.info("LogsSearch: Exception while getting response :"+StringUtils.stringifyException(e));
		} 
		finally{
			closeOutputStream(byteStream);
			closeInputStream(in);
			closeConnection(connection);
		}
		return null;
	}

	void closeConnection (HttpURLConnection con ){
		if (con != null)
			con.disconnect();   

	}

	void closeOutputStream(OutputStream out){
		try {
			if(out != null) {
				out.close();
			}
		}
		catch(IOException io) {
			LOG.info("Exception in closing outputstream: ", io);
		}
	}

	void closeInputStream(InputStream in){
		try {
			if(in!= null) {
				in.close();
			}
		}
		catch(IOException io){
			LOG.info("Exception in closing inputstream: ", io);
		}
	}

	private HttpURLConnection openHttpConnection(String urlString,String accessToken) throws IOException{	
		LOG.info("opening HttpConnection for url: "+urlString);
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", accessToken);

		return connection;
	}

	public String searchLogs() throws Exception {
		// "%20" encodes the space before the time, so the window runs from 00:00:00 of fromDate to
		// 23:59:59 of toDate. Only the query is URL-encoded; appid, service and order go in as
		// given.
		StringBuilder url = new StringBuilder(searchUrl+"/search?");
		url.append(String.format("appid=%s&", appid))
		.append(String.format("service=%s&", service))
		.append(String.format("fromDateTime=%s",fromDate) + "%2000:00:00&")
		.append(String.format("toDateTime=%s",toDate)+"%2023:59:59&")
		.append(String.format("range=0-%d&",range))
		.append(String.format("order=%s&", order))
		.append(String.format("query=%s",query));
		return getResponseWithHttp(url.toString(),accessToken);
	}

	/**
	 * For logType "audit" and a map {user=x}, this builds logtype="audit" and user="x" before
	 * encoding. Extra terms follow the map's iteration order.
	 */
	public void setQuery(String logType, Map<String,String> queryMap) throws Exception{
		StringBuilder query = new StringBuilder();
		query.append(String.format("logtype=\"%s\"",logType));
		Set<String> keys = queryMap.keySet();
		for(String key: keys){
			String value = queryMap.get(key);
			query.append(" and ")
			.append(String.format("%s=\"%s\"",key, value));
		}
		// Form encoding turns spaces into "+" and quotes into "%22", so searchLogs can append the
		// result as is.
		this.query = URLEncoder.encode(query.toString(), StandardCharsets.UTF_8.toString());
	}
}
