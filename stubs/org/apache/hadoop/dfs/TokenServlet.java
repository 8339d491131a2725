package org.apache.hadoop.dfs;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stand-in for the maker's sign-in service (not rebuilt), served by the name-node stand-in at
 * /token: a POST with grant_type=refresh_token and the client_id, client_secret and refresh_token
 * that the grid configures (dfs.logsearch.clientId, clientSecret and refreshToken in its
 * grid.properties) answers {"access_token": TOKEN}; anything else is refused with 401. The
 * log-search stand-in (LogSearchServlet) accepts the tokens issued here.
 */
public class TokenServlet extends HttpServlet {

  static final String PATH = "/token";
  private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

  static boolean isIssued(String token) {
    return ISSUED.contains(token);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    FSNamesystem grid = ((NameNode) getServletContext().getAttribute("name.node")).namesystem;
    // Any other grant_type gets 401 invalid_client here, where OAuth 2.0 answers 400
    // unsupported_grant_type.
    boolean known = "refresh_token".equals(req.getParameter("grant_type"));
    for (String[] p : new String[][] {{"client_id", "clientId"}, {"client_secret", "clientSecret"},
        {"refresh_token", "refreshToken"}}) {
      String configured = grid.getSetting("dfs.logsearch." + p[1], "");
      known &= !configured.isEmpty() && configured.equals(req.getParameter(p[0]));
    }
    resp.setContentType("application/json");
    if (!known) {
      resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      resp.getWriter().write(new JSONObject().put("error", "invalid_client").toString());
      return;
    }
    String token = UUID.randomUUID().toString();
    ISSUED.add(token);
    // OAuth 2.0 also requires token_type, but this stub sends only access_token, and its tokens
    // never expire.
    resp.getWriter().write(new JSONObject().put("access_token", token).toString());
  }
}
