package org.apache.hadoop.dfs;

import com.zoho.zdfs.fs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the grid's read-cache front end (an outside HTTP cache server, the nginxIp of the
 * name node's nginxDetails), served at /getfile by the name-node stand-in's web server. It keeps no
 * cache: /getfile?filename=FULL_PATH&amp;gridId=GRID&amp;compressionkind=gzip|none answers the file's
 * bytes read from the grid, gunzipped when compressionkind is gzip as a grid read does, and 404 for
 * a file the grid lacks. Each request is logged in the name node's log.
 */
public class CacheFrontEnd extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    NameNode nn = (NameNode) getServletContext().getAttribute("name.node");
    String file = req.getParameter("filename");
    String request = "getfile " + file + " of grid " + req.getParameter("gridId") + " (" + req.getParameter("compressionkind") + "): ";
    DistributedFileSystem grid = new DistributedFileSystem();
    grid.initialize(URI.create("http://" + nn.conf.get("fs.default.name", "127.0.0.1:9000")), nn.conf);
    InputStream in;
    try {
      in = grid.open(new Path(file), false, "gzip".equals(req.getParameter("compressionkind")));
    } catch (IOException e) {
      NameNode.LOG.info(request + "404, " + e.getMessage());
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
      return;
    }
    NameNode.LOG.info(request + "200");
    resp.setContentType("application/octet-stream");
    try (InputStream i = in) {
      i.transferTo(resp.getOutputStream());
    }
  }
}
