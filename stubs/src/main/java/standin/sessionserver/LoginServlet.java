/*
 * Stand-in for the web application's own login and launch pages (not in this repo): registered
 * by the run and test configuration only (stubs/jetty/override-web.xml), never by the main
 * web.xml. It owns the web application's stand-in session server.
 *   POST .../login   username, password: logs in and stores the session object
 *   POST .../launch  app, helper (webstart or standalone): stores the client code fragment
 *   POST .../logout  ends the session
 */
package standin.sessionserver;

import com.tarantella.tta.webservices.client.views.LWReplicator;
import com.tarantella.tta.webservices.client.views.SessionBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Login, launch and logout for the stand-in session server.
 */
public class LoginServlet extends HttpServlet {
    private static final String SESSION_OBJ = "TTA_SESSION_OBJECT";
    private static final String TCC_CODE_FRAG = "TCC_CODE_FRAGMENT";
    private static final String SESSION_HELPERTYPE = "SESSION_HELPERTYPE";

    private SessionServer server;

    /**
     * Init-params: {@code spooldir}, the folder of each user's print jobs; {@code printkeystore}
     * and {@code printkeystorepasswordfile}, when not empty, make the print service use TLS.
     */
    @Override
    public void init() throws ServletException {
        String keyStore = getInitParameter("printkeystore");
        try {
            if (keyStore == null || keyStore.trim().isEmpty()) {
                server = new SessionServer(new File(getInitParameter("spooldir")), null, null);
            } else {
                String password = new String(Files.readAllBytes(new File(getInitParameter("printkeystorepasswordfile"))
                        .toPath()), StandardCharsets.UTF_8).trim();
                server = new SessionServer(new File(getInitParameter("spooldir")), new File(keyStore.trim()),
                        password.toCharArray());
            }
        } catch (IOException ex) {
            throw new ServletException("Could not start the stand-in session server", ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        String path = String.valueOf(request.getPathInfo());
        if (path.equals("/login")) {
            String user = request.getParameter("username");
            String cookie = server.login(user, request.getParameter("password"));
            if (cookie == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
            request.getSession(true).setAttribute(SESSION_OBJ, new LWReplicator(new SessionBean(server, cookie, user)));
            response.getWriter().println("Logged in as " + user);
            return;
        }
        HttpSession session = request.getSession(false);
        Object replicator = session == null ? null : session.getAttribute(SESSION_OBJ);
        if (!(replicator instanceof LWReplicator)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not logged in");
            return;
        }
        String cookie = ((LWReplicator) replicator).getSession().getSessionCookie();
        if (path.equals("/launch")) {
            String helper = request.getParameter("helper");
            String app = request.getParameter("app");
            String baseUrl = request.getRequestURL().toString().replaceFirst("/[^/]*/launch$", "");
            String fragment = app == null ? null : server.launch(cookie, app, helper, baseUrl);
            if (fragment == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Needs app and helper (webstart or standalone)");
                return;
            }
            session.setAttribute(TCC_CODE_FRAG, fragment);
            session.setAttribute(SESSION_HELPERTYPE, helper);
            response.getWriter().println("Launched " + app + " with helper " + helper);
        } else if (path.equals("/logout")) {
            server.logout(cookie);
            session.invalidate();
            response.getWriter().println("Logged out");
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
