package org.apache.hadoop.dfs;

import com.zoho.logs.logclient.v2.LogAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's log-search service (not rebuilt), served by the name-node stand-in at
 * /logsearch/search: a GET whose Authorization header ends in a token TokenServlet issued, with
 * fromDateTime and toDateTime (dd/MM/yyyy HH:mm:ss), range (FROM-TO), order (asc or desc) and
 * query (logtype="STREAM" and KEY="VALUE" ...), answers {"docs":[...]}: the records LogAPI kept in
 * the stream's log, logged within the window and with every KEY equal to its VALUE, oldest first
 * (newest first for desc), entries FROM to TO of them. Without a valid token it answers 401.
 */
public class LogSearchServlet extends HttpServlet {

  static final String PATH = "/logsearch";
  private static final Pattern TERM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String auth = String.valueOf(req.getHeader("Authorization"));
    if (!TokenServlet.isIssued(auth.substring(auth.indexOf(' ') + 1))) {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    Map<String, String> terms = new HashMap<String, String>();
    Matcher m = TERM.matcher(String.valueOf(req.getParameter("query")));
    while (m.find()) {
      terms.put(m.group(1), m.group(2));
    }
    String stream = String.valueOf(terms.remove("logtype"));
    long from, to;
    try {
      SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      from = format.parse(req.getParameter("fromDateTime")).getTime();
      to = format.parse(req.getParameter("toDateTime")).getTime() + 999;
    } catch (ParseException | NullPointerException e) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "fromDateTime and toDateTime need dd/MM/yyyy HH:mm:ss");
      return;
    }
    List<JSONObject> docs = new ArrayList<JSONObject>();
    File log = LogAPI.getLogFile(stream);
    if (stream.matches("\\w+") && log.isFile()) {
      for (String line : Files.readAllLines(log.toPath())) {
        JSONObject entry = new JSONObject(line);
        JSONObject record = entry.getJSONObject("record");
        boolean match = entry.getLong("time") >= from && entry.getLong("time") <= to;
        for (Map.Entry<String, String> t : terms.entrySet()) {
          match &= t.getValue().equals(String.valueOf(record.opt(t.getKey())));
        }
        if (match) {
          docs.add(record);
        }
      }
    }
    if ("desc".equalsIgnoreCase(req.getParameter("order"))) {
      Collections.reverse(docs);
    }
    String[] range = String.valueOf(req.getParameter("range")).split("-");
    int first = Math.min(Integer.parseInt(range[0]), docs.size());
    int last = Math.max(first, Math.min(Integer.parseInt(range[range.length - 1]), docs.size()));
    resp.setContentType("application/json");
    resp.getWriter().write(new JSONObject().put("docs", new JSONArray(docs.subList(first, last))).toString());
  }
}
