package com.oracle.sgd.webserver.webstart;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a *.sgd file for remote application execution using the Oracle SGD 
 * App Client.
 * 
 */
public class ClientSGD extends HttpServlet {
    // The MIME type for SGD files
    private static final String SGD_FILE_MIME = "application/oracle-sgd-url";

    // The character set for the SGD file
    private static final Charset SGD_FILE_ENCODING =  StandardCharsets.UTF_8;
    private static final String SGD_FILE_UTF8_BOM = "\uFEFF";
   
    // The name of the SGD file
    private static final String SGD_FILE_NAME = "start-sgd-client.sgd";
    
    // The attribute name under which the Oracle SGD App Client programmatic URL 
    // is stored
    private static final String TCC_CODE_FRAG = "TCC_CODE_FRAGMENT";
    
    // The full URL path for the SGD file
    private static final String SGD_FILE_REQUEST_PATH = "/" + SGD_FILE_NAME;

    // The attribute name under which the desired SGD helper application type
    // is stored
    private static final String SESSION_HELPERTYPE = "SESSION_HELPERTYPE";

    // The SESSION_HELPERTYPE value for the Standalone helper type
    private static final String SESSION_HELPERTYPE_STANDALONE = "standalone";

    /**
     * Handle GET requests
     * 
     * @param request the servlet's request information
     * @param response the servlet's response information
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        // Only GET requests with a request path of SGD_FILE_REQUEST_PATH
        // are valid.
        if (!SGD_FILE_REQUEST_PATH.equalsIgnoreCase(request.getPathInfo())) {
            // Any other path is invalid (the file can only be generated from 
            // this single specific path).
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;         
        }

        String tccCode = (String)request.getSession().getAttribute(TCC_CODE_FRAG);
        String helperType = (String)request.getSession().getAttribute(SESSION_HELPERTYPE);

        if ((tccCode != null) && (SESSION_HELPERTYPE_STANDALONE.equals(helperType))) {
            // Remove the TCC code from the session
            request.getSession().removeAttribute(TCC_CODE_FRAG);
            // Only set the MIME type if we are also sending the file content.
            // The Content-Disposition header supplies the file name for the
            // dynamically generated *.sgd "file".
            response.setContentType(SGD_FILE_MIME + ";charset=" +
                                            SGD_FILE_ENCODING.toString());
            response.setHeader("Content-Disposition",
                                "inline; filename=\"" + SGD_FILE_NAME + "\"");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            
            // Write the UTF-8 byte order mark
            response.getWriter().write(SGD_FILE_UTF8_BOM);
            // Write the programmatic Oracle SGD App Client URL 
            response.getWriter().write(tccCode);
            response.getWriter().flush();
        } else {
            // If a TCC code fragment could not be found, do not send the SGD 
            // file content with the response.
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            response.getWriter().flush();
        }
    }    
}
