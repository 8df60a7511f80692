/*
 * Servlet that hands the caller's already-authenticated SGD web session token back as an
 * OAuth-style JSON object, treating GET and POST the same way. It takes the replicator stored in
 * the HTTP session, asks the webtop session behind the bean's locator for a token keyed by the
 * session cookie, parses the reply, and writes its first sessiontoken value. A missing replicator,
 * a missing or unauthenticated bean, a null parse result or a RemoteException all lead to status
 * 401 with no JSON body.
 */
package com.oracle.sgd.webserver.oauth;

import com.tarantella.tta.webservices.client.views.LWReplicator;
import com.tarantella.tta.webservices.client.views.SessionBean;
import com.tarantella.tta.webservices.parser.IResponse;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SGD OAuth provider servlet.
 *
 */
public class OAuthProvider extends HttpServlet {
    // The attribute name under which the sgd session object is stored
    private static final String SESSION_OBJ = "TTA_SESSION_OBJECT";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String RESPONSE_TYPE = "response_type";
    private static final String EXPIRES_IN = "expires_in";
    private static final String RESPONSE_TYPE_TOKEN = "token";
    private static final String STATE_PARAMETER = "state";
    // The MIME type of the JSON answer
    private static final String MIME_TYPE_JSON = "application/json";
    
    private final static Logger LOG = Logger.getLogger(OAuthProvider.class.getName());
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Both verbs delegate here, so a client may use either one to fetch the token.
        getSessionToken(request, response);
    }    
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        getSessionToken(request, response);
    }
    
    private void getSessionToken(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Object sessionObject = request.getSession().getAttribute(SESSION_OBJ);
        
        // instanceof is also false for a null attribute, so a request with no SGD login gets 401
        // instead of a cast failure.
        if (!(sessionObject instanceof LWReplicator)){
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return; // non-authorized status code response
        }
        
        LWReplicator lw = (LWReplicator)sessionObject;
        SessionBean sb = lw.getSession();
        
        if (sb != null && sb.isAuthenticated()){
            LOG.log(Level.FINEST, "Found an authenitcated SGD session for {0}", sb.getDisplayName());
            try {
                // This is a remote call, and its RemoteException is caught below.
                String tkn = sb.getLocator().getWebtopSession().getSessionToken(sb.getSessionCookie());
                IResponse parsedtkn = new ResponseParser().parse(tkn);
                
                if (parsedtkn != null){
                    String state = request.getParameter(STATE_PARAMETER);
                    // Only the first value of the sessiontoken attribute is used; a reply with two
                    // values returns only the first.
                    String accesstkn = parsedtkn.getAttribute("sessiontoken")[0];
                    JsonObjectBuilder js = Json.createObjectBuilder();
                    
                    js.add(ACCESS_TOKEN, accesstkn);
                    js.add(RESPONSE_TYPE, RESPONSE_TYPE_TOKEN);
                    // The field is always written as the number 0, and the object carries no
                    // refresh token.
                    js.add(EXPIRES_IN, 0);
                    // The state parameter is optional
                    if (state != null) {
                        js.add(STATE_PARAMETER, state);
                    }
                    
                    response.setContentType(MIME_TYPE_JSON);
                    JsonWriter jwriter = Json.createWriter(response.getWriter());
                    jwriter.writeObject(js.build());
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.getWriter().flush();
                }
            } catch (RemoteException ex) {
                // The failure is only logged at FINE, and control falls through to the 401 below.
                LOG.log(Level.FINE, "Unable to retrieve a token: {0}", ex);
            }            
            // The success path also reaches this line; by then the flush has committed the
            // response, so this status change no longer takes effect there.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return; // non-authorized status code response
        } else {
            LOG.log(Level.FINEST, "No SGD session available.");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return; // non-authorized status code response
        }
    }
}
