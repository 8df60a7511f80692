package com.oracle.sgd.webserver.webstart;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a Java Webstart JNLP file
 *
 */
public class ClientJNLP extends HttpServlet {
    // The MIME type for a HTML page.
    private static final String MIME_TYPE_HTML = "text/html";

    // The MIME type for a JNLP file, which the browser hands to Java Webstart.
    private static final String MIME_TYPE_JNLP = "application/x-java-jnlp-file;charset=UTF-8";

    // The attribute name under which the TCC code fragment is stored
    private static final String TCC_CODE_FRAG = "TCC_CODE_FRAGMENT";
    
    // The controller servlet path resource at which the client JNLP file can be 
    // requested from the web server.
    private static final String SGD_WEBSTART_PATH = "/sgd-webstart.jnlp";

    // The attribute name under which the desired SGD helper application type is stored
    private static final String SESSION_HELPERTYPE = "SESSION_HELPERTYPE";

    // The SESSION_HELPERTYPE value for the Java Webstart helper type
    private static final String SESSION_HELPERTYPE_WEBSTART = "webstart";

    /**
     * Handle GET requests
     * 
     * @param request the servlet's request information
     * @param response the servlet's response information
     * @throws ServletException
     * @throws IOException
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
        if (SGD_WEBSTART_PATH.equalsIgnoreCase(request.getPathInfo())) {
            String tccCode = (String)request.getSession().getAttribute(TCC_CODE_FRAG);
            String helperType = (String)request.getSession().getAttribute(SESSION_HELPERTYPE);

            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            
            if ((tccCode != null) && (SESSION_HELPERTYPE_WEBSTART.equals(helperType))) {
                // Remove the TCC code from the session
                request.getSession().removeAttribute(TCC_CODE_FRAG);
                response.setContentType(MIME_TYPE_JNLP);
                response.getWriter().write(tccCode);
                response.getWriter().flush();
            } else {
                response.setContentType(MIME_TYPE_HTML);
                // If the required SGD helper information is not available, we cannot
                // generate the SGD Java Webstart JNLP file. In this case, redirect to
                // an error page.
                response.sendRedirect(
                    response.encodeRedirectURL(request.getContextPath() + 
                                                    "/resources/jsp/errortccexec.jsp"));
            }
        } else {
            // Any other path is invalid (the JNLP can only be generated from a 
            // single specific path).
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }  
    }
}
