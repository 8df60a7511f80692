/*
 * Runs the web application in embedded Jetty through WebAppServer, once per class, and drives it
 * over HTTP. Each simulated user gets a separate browser that keeps its own cookies. Login, launch
 * and logout go through the /standin pages. The tests then check the JSON token endpoint, the
 * one-time web-start JNLP download with its redirect to an error page, and the one-time client
 * launch file with its UTF-8 byte order mark. Each browser has its own session, so the tests share
 * the server but not logon state.
 */
package com.oracle.sgd.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OAuth token, web-start file and client launch file servlets, over HTTP.
 */
public class WebAppTest {
    private static WebAppServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WebAppServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static JsonObject token(WebAppServer.Browser browser, String query) throws Exception {
        HttpResponse<byte[]> response = browser.get("/oauth/token" + query);
        // Content-Type is compared exactly, so a charset parameter on the response would fail this
        // helper and every test that uses it.
        assertEquals(200, response.statusCode());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null));
        return Json.createReader(new java.io.StringReader(text(response))).readObject();
    }

    @Test
    public void oauthTokenIsTheSessionsTokenAndEchoesState() throws Exception {
        JsonObject alice = token(server.browser().login("alice", "alice-pw"), "?state=s1");
        assertEquals("token", alice.getString("response_type"));
        // expires_in must be 0, and state is expected only when the query supplies one, as the bob
        // request below confirms.
        assertEquals(0, alice.getInt("expires_in"));
        assertEquals("s1", alice.getString("state"));
        JsonObject bob = token(server.browser().login("bob", "bob-pw"), "");
        // The token is checked only for being longer than eight characters and for differing
        // between two sessions; its format is not pinned down.
        assertTrue(alice.getString("access_token").length() > 8);
        assertNotEquals(alice.getString("access_token"), bob.getString("access_token"));
        assertTrue(!bob.containsKey("state"));
    }

    @Test
    public void oauthTokenRefusedWithoutLoginOrAfterLogout() throws Exception {
        assertEquals(401, server.browser().get("/oauth/token").statusCode());
        // A failed login leaves the browser without a logged-in session, so it gets the same 401
        // as a browser that never logged in.
        assertEquals(401, server.browser().login("alice", "wrong").get("/oauth/token").statusCode());
        WebAppServer.Browser browser = server.browser().login("alice", "alice-pw");
        // The launch has to succeed before logout; after logout the same browser's cookie no
        // longer yields a token.
        HttpResponse<String> launch = browser.post("/standin/launch", "app", "Mail", "helper", "webstart");
        browser.post("/standin/logout");
        assertEquals(200, launch.statusCode());
        assertEquals(401, browser.get("/oauth/token").statusCode());
    }

    @Test
    public void webstartFileServedOnceThenErrorPage() throws Exception {
        WebAppServer.Browser browser = server.browser().login("alice", "alice-pw");
        String token = token(browser, "").getString("access_token");
        // The non-ASCII application name checks that the JNLP is written as UTF-8 and carries both
        // the name and this session's token.
        browser.post("/standin/launch", "app", "\u00c9diteur", "helper", "webstart");
        HttpResponse<byte[]> jnlp = browser.get("/webstart/sgd-webstart.jnlp");
        assertEquals(200, jnlp.statusCode());
        assertEquals("application/x-java-jnlp-file;charset=UTF-8", jnlp.headers().firstValue("Content-Type").orElse(null));
        assertTrue(text(jnlp), text(jnlp).contains("<jnlp") && text(jnlp).contains("\u00c9diteur")
                && text(jnlp).contains(token));

        HttpResponse<byte[]> again = browser.get("/webstart/sgd-webstart.jnlp");
        // The file is already used up, so the second fetch is a 302. HttpClient does not follow
        // redirects by default, so the Location header can be checked.
        assertEquals(302, again.statusCode());
        String location = again.headers().firstValue("Location").get();
        assertTrue(location, location.endsWith("/sgd/resources/jsp/errortccexec.jsp"));
        HttpResponse<byte[]> page = browser.get("/resources/jsp/errortccexec.jsp");
        assertEquals(200, page.statusCode());
        assertTrue(text(page).contains("could not be started"));

        // a standalone launch is no web-start launch
        browser.post("/standin/launch", "app", "Text Editor", "helper", "standalone");
        // After a standalone launch there is no web-start file, so the redirect applies; other
        // file names under /webstart give 404.
        assertEquals(302, browser.get("/webstart/sgd-webstart.jnlp").statusCode());
        assertEquals(404, browser.get("/webstart/other.jnlp").statusCode());
    }

    @Test
    public void clientLaunchFileHasBomAndFragment() throws Exception {
        WebAppServer.Browser browser = server.browser().login("bob", "bob-pw");
        browser.post("/standin/launch", "app", "Calc", "helper", "standalone");
        HttpResponse<byte[]> file = browser.get("/appclient/start-sgd-client.sgd");
        assertEquals(200, file.statusCode());
        assertEquals("application/oracle-sgd-url;charset=UTF-8", file.headers().firstValue("Content-Type").get());
        assertEquals("inline; filename=\"start-sgd-client.sgd\"", file.headers().firstValue("Content-Disposition").get());
        // EF BB BF is the UTF-8 byte order mark; after decoding it is the single character U+FEFF,
        // which substring(1) removes.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        assertArrayEquals(bom, java.util.Arrays.copyOf(file.body(), 3));
        String fragment = text(file).substring(1);
        assertTrue(fragment, fragment.contains("app=Calc") && fragment.contains("user=bob"));

        // served once; a webstart launch or a wrong path gives nothing
        assertEquals(0, browser.get("/appclient/start-sgd-client.sgd").body().length);
        browser.post("/standin/launch", "app", "Calc", "helper", "webstart");
        HttpResponse<byte[]> none = browser.get("/appclient/start-sgd-client.sgd");
        // A web-start launch leaves no client file, which shows as status 200 with an empty body
        // rather than an error.
        assertEquals(200, none.statusCode());
        assertEquals(0, none.body().length);
        assertEquals(404, browser.get("/appclient/other.sgd").statusCode());
    }
}
