package com.oracle.sgd.webserver;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as jetty:run serves it (web.xml, then the stand-in override descriptor),
 * in embedded Jetty on a free loopback port, and a browser-like client with its own cookies.
 */
public final class WebAppServer implements AutoCloseable {
    private final Server server;
    private final String base;

    /**
     * @param extraOverrides further override descriptors, applied after the stand-in one
     */
    public WebAppServer(String... extraOverrides) throws Exception {
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        WebAppContext context = new WebAppContext("src/main/webapp", "/sgd");
        context.setParentLoaderPriority(true);
        context.addOverrideDescriptor("target/jetty/override-web.xml");
        for (String extra : extraOverrides) {
            context.addOverrideDescriptor(extra);
        }
        context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        server.setHandler(context);
        server.start();
        base = server.getURI().toString().replaceFirst("/$", "");
    }

    /** A new browser, with no cookies. */
    public Browser browser() {
        return new Browser();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /** Sends requests to the web application, keeping its session cookie. */
    public final class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<byte[]> get(String path, String... headers) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
            if (headers.length > 0) {
                request.headers(headers);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Posts a form of name, value pairs. */
        public HttpResponse<String> post(String path, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                        .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            return client.send(HttpRequest.newBuilder(URI.create(base + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /** Logs in through the stand-in login page. */
        public Browser login(String user, String password) throws Exception {
            post("/standin/login", "username", user, "password", password);
            return this;
        }
    }
}
