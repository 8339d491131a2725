/*
 * Serves admin queries and settings for the DataNode kept in the servlet context under
 * "dfs.datanode". Each GET is first checked with SecuritySign.validateRequest. An unsigned request
 * gets 400 unless it carries block.filecount, and then only that parameter is handled. A signed
 * request with "req" returns runtime configuration as JSON. Otherwise every parameter is
 * dispatched by name to a DataNode query, and unknown names go to setParams. An IOException is
 * logged, answered with 410 and rethrown.
 */
package org.apache.hadoop.dfs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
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
import org.json.JSONObject;

public class DNAdmin extends HttpServlet {
    private static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DataNode");

    /**
     * Only sets the Allow header; no body is written, so the response carries no content.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String allow = "GET, OPTIONS";
        resp.setHeader("Allow", allow);
    }
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response
                     ) throws ServletException, IOException {
        DataNode datanode = null;
        // Each parameter maps to an array of all its values; the handlers below read value[0], and
        // getFile also reads value[1].
        Map pmap = request.getParameterMap();
        boolean isValid = SecuritySign.validateRequest(request);
        if (!isValid) {
            if (pmap.containsKey("block.filecount")) {
                LOG.info("Temporarily allowing " + "block.filecount" + " due to dfsclient dependency. remhost:" + request.getRemoteHost());
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }
        PrintWriter writer = null;
        try {
            ServletContext context = getServletContext();
            datanode = (DataNode) context.getAttribute("dfs.datanode");
            if (datanode == null) {
                LOG.info("DataNode is null, hence can't perform requested operation");
                // Returns with nothing written, so the client receives an empty response rather
                // than an error status.
                return;
            }

            // "req" takes precedence, so no other parameter is handled when it is present. Only
            // the value "conf" yields content; any other value writes an empty body typed as JSON.
            if (isValid && pmap.containsKey("req")) {
                String[] values = (String[]) pmap.get("req");
                String res = "";
                writer = response.getWriter();
                if (values[0].equals("conf")) {
                    res = datanode.getDNRuntimeConf();
                }
                response.setContentType("application/json");
                writer.write(res);
            } else {
                // Parameters are handled in the map's iteration order, and each handler appends to
                // the same response body.
                Iterator it = pmap.keySet().iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    // Unsigned requests reach this loop only when block.filecount is present, and
                    // this skip keeps every other name away from the queries and from setParams.
                    if (!isValid && !name.equals("block.filecount")) {
                        continue;
                    }
                    String[] value = (String[]) pmap.get(name);
                    LOG.info("name :: " + name + " Value :: " + Arrays.asList(value));
                    if (name.equals("block.dir")) {
                        String blockDir = datanode.getBlockDir(value[0]);
                        LOG.info("blockDir :: " + blockDir);
                        if (blockDir != null) {
                            response.getWriter().write(blockDir);
                        }

                    } else if (name.equals("block.list")) {
                        // Writes through the raw output stream. The Servlet API does not allow
                        // getOutputStream after getWriter on one response, so combining this with
                        // a writer-based parameter raises IllegalStateException.
                        datanode.printBlockList(new DataOutputStream(response.getOutputStream()));
                    } else if (name.equals("datanode.metrics")) {
                        response.getWriter().write(datanode.getDatanodeMetrics().toString());
                    } else if (name.equals("block.filecount")) {
                        int fileCount = datanode.getBlockFileCount(value[0]);
                        LOG.info("blockFileCount :: " + value[0] + "::" + fileCount);
                        response.getWriter().write(String.valueOf(fileCount));
                    } else if (name.equals("getFile")) {
                        JSONObject jsonObject;
                        try {
                            // Needs two values for the parameter. With only one, value[1] throws,
                            // the catch below logs it, and nothing is written.
                            jsonObject = datanode.getFileDetails(value[0], value[1]);
                            response.setContentType("application/json");
                            response.getWriter().write(jsonObject.toString());
                        } catch (Exception e) {
                            LOG.error("Exception while getting FileDetails for: "+Arrays.asList(value), e);
                        }
                    } else if(name.equals("block.size") ){
                        try {
                            Block block = datanode.getBlockObj(value[0]);
                            // An unknown block id gives null, and then nothing is written for this
                            // parameter.
                            if(block != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("blockid",block.getBlockName());
                                jsonObject.put("size", block.getNumBytes());
                                response.getWriter().write(jsonObject.toString());
                            }
                        } catch (Exception e) {
                            LOG.error("Exception while getting BlockDetails for:"+value[0], e);
                        }
                    } else {
                        // Any name not matched above becomes a setting, so a GET with an
                        // unrecognised key changes DataNode state using its first value.
                        datanode.setParams(name, value[0]);
                    }
                }
            }
        } catch (IOException ie) {
            LOG.warn("DNAdmin Servlet failure :: " + StringUtils.stringifyException(ie), ie);
            String errMsg = "DNAdmin failed.";
            // 410 is sent before rethrowing, so the container sees the exception after the status
            // has been set.
            response.sendError(HttpServletResponse.SC_GONE, errMsg);
            throw ie;
        }
    }
}
