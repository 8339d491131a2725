/*
 * Lets a caller with a valid security signature set name node parameters through the query
 * parameters of an HTTP GET.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class AdminServlet extends HttpServlet {

	/**
	 * Writes under the FSNamesystem category, so these messages appear alongside the name node's.
	 */
	private static final Log LOG = LogFactory
			.getLog("org.apache.hadoop.dfs.FSNamesystem");

	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String allow = "GET, OPTIONS";
		// Only sets the Allow header; the response has no body.
		resp.setHeader("Allow", allow);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		Map<String, String[]> pmap = request.getParameterMap();

		try // updating the name node params
		{
			
			// Rejects the request with 400 before any parameter is applied.
			boolean isValid = SecuritySign.validateRequest(request);
			if (!isValid) {
				// 400 -> Invalid security key 
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}			
			ServletContext context = getServletContext();
			NameNode nn = (NameNode) context.getAttribute("name.node");
			Iterator<String> it = pmap.keySet().iterator();
			while (it.hasNext()) {
				String name = it.next();
				String[] value = pmap.get(name);
				LOG.info("name :: " + name + " Value :: "
						+ String.valueOf(Arrays.asList(value)));
				// Only the first value of a repeated parameter is applied; the rest are only
				// logged. Parameters are applied one at a time, so a failure partway leaves the
				// earlier ones set.
				nn.setParams(name, value[0]);
			}

		}

		catch (IOException ie) {
			StringUtils.stringifyException(ie);
			LOG.warn(ie);
			String errMsg = "AdminServlet failed.";
			// Sends status 410 and then rethrows, so the container also sees the failure.
			response.sendError(410, errMsg);
			throw ie;
		}
	}
}
