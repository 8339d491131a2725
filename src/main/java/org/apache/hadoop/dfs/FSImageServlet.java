/*
 * Handles HTTP GET requests that ask the running namenode to dump its inode tree to a file.
 * Requests failing SecuritySign validation get 400. For the saveFSImage action, the target path is
 * the second value of the action parameter; it is deleted if present, then passed with basedir,
 * which defaults to "/", to the image's printINodes.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FSImageServlet extends HttpServlet {
	private static final Log LOG = LogFactory.getLog(FSImageServlet.class
			.getName());

	/**
	 * Advertises only GET and OPTIONS as supported methods.
	 */
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String allow = "GET, OPTIONS";
		resp.setHeader("Allow", allow);
	}

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String,String[]> pmap = request.getParameterMap();
		
		boolean isValid = SecuritySign.validateRequest(request);
		if (!isValid) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		ServletContext context = getServletContext();
		NameNode nn = (NameNode) context.getAttribute("name.node");
		// The first value of action selects the operation, so the parameter must be present.
		String action = pmap.get("action")[0];
		String baseDir = pmap.get("basedir") == null ? "/" : pmap.get("basedir")[0];
		
		if (action.equalsIgnoreCase("saveFSImage")) {
			String targetFile = pmap.get("action")[1];
			File f = new File(targetFile);
			if (f.exists()) {
				f.delete();
			}
			nn.getFSImage().printINodes(baseDir, targetFile);
		}
	}
}
