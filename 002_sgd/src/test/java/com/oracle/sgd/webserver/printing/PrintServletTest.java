/*
 * Tests job download through the /print endpoint against two shared servers, one built from the
 * spool configuration alone and one adding a TLS configuration. start writes one spooled job file
 * before any test runs, and each test logs a browser in and fetches /print. The checks cover the
 * returned bytes, refusal codes and texts, and a one-byte first answer to Android Chrome. The last
 * test skips the servers and feeds raw bytes over a loopback socket pair to PrintServerIO.read.
 * The static servers are opened in start and closed in stop, so no test may close them.
 */
package com.oracle.sgd.webserver.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.sgd.webserver.WebAppServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Print jobs fetched through PrintServlet from the stand-in print service, plain and over TLS.
 */
public class PrintServletTest {
    private static final String ANDROID_CHROME =
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.43 Mobile Safari/537.36";
    private static WebAppServer std;
    private static WebAppServer ssl;
    private static byte[] job;

    @BeforeClass
    public static void start() throws Exception {
        // jobs are spooled where the test configuration's spool folder says
        File spool = new File("target/test-spool/alice");
        spool.mkdirs();
        // A fixed seed gives the same 100000 bytes on every run, so a failing comparison can be
        // repeated.
        job = new byte[100000];
        new Random(7).nextBytes(job);
        // Only the first 9 bytes are replaced, since "%PDF-1.4\n" is 9 ASCII bytes; the count must
        // follow the string's length.
        System.arraycopy("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII), 0, job, 0, 9);
        // The file name holds a space, so every request encodes it as report%201.pdf; Files.write
        // replaces a file left from an earlier run.
        Files.write(new File(spool, "report 1.pdf").toPath(), job);
        std = new WebAppServer("target/test-classes/print-spool-override.xml");
        // Both servers read the same spool override, so both serve the file written above.
        ssl = new WebAppServer("target/test-classes/print-spool-override.xml", "target/test-classes/print-ssl-override.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        std.close();
        ssl.close();
    }

    /**
     * Error pages are decoded as UTF-8 only so their message text can be searched.
     */
    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    @Test
    public void stdJobArrivesAsSpooled() throws Exception {
        HttpResponse<byte[]> response = std.browser().login("alice", "alice-pw").get("/print?jobName=report%201.pdf");
        assertEquals(200, response.statusCode());
        // firstValue gives an Optional, and get throws when the header is absent, which also fails
        // the test.
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").get());
        assertArrayEquals(job, response.body());
    }

    @Test
    public void sslJobArrivesAsSpooled() throws Exception {
        HttpResponse<byte[]> response = ssl.browser().login("alice", "alice-pw").get("/print?jobName=report%201.pdf");
        assertEquals(200, response.statusCode());
        assertArrayEquals(job, response.body());
    }

    @Test
    public void refusedWithoutLoginJobNameOrJob() throws Exception {
        // The three refusals go in order: no login gives 403, a login with no jobName gives 400,
        // and another user's job gives 500.
        assertEquals(403, std.browser().get("/print?jobName=report%201.pdf").statusCode());
        WebAppServer.Browser bob = std.browser().login("bob", "bob-pw");
        HttpResponse<byte[]> noName = bob.get("/print");
        assertEquals(400, noName.statusCode());
        assertTrue(text(noName).contains("No print job was named in the request."));
        // alice's job is not bob's
        HttpResponse<byte[]> unknown = bob.get("/print?jobName=report%201.pdf");
        assertEquals(500, unknown.statusCode());
        assertTrue(text(unknown).contains("The print service did not give the details needed to fetch the print job."));
    }

    @Test
    public void chromeOnAndroidGetsPlaceholderThenJobOnReload() throws Exception {
        WebAppServer.Browser browser = std.browser().login("alice", "alice-pw");
        // The first request with this User-Agent gets a PDF content type but a body of one zero
        // byte.
        HttpResponse<byte[]> first = browser.get("/print?jobName=report%201.pdf", "User-Agent", ANDROID_CHROME);
        assertEquals("application/pdf", first.headers().firstValue("Content-Type").get());
        assertArrayEquals(new byte[] {0}, first.body());
        // The same logged-in browser repeats the request and now gets the whole job.
        assertArrayEquals(job, browser.get("/print?jobName=report%201.pdf", "User-Agent", ANDROID_CHROME).body());
    }

    @Test(expected = PrintException.class)
    public void packetShorterThanItsHeaderIsRefused() throws Exception {
        // Port 0 picks a free port and backlog 1 holds the client's pending connection until
        // accept takes it; the resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            // DATA packet whose length, 6, is shorter than the 7 bytes of header it counts
            out.write(new byte[] {4, 6, 0, 0, 1, 0, 0, 0, 0, 0});
            out.flush();
            // read takes from client the bytes that peer wrote above.
            new PrintServerIO(client, new PDE(client)).read();
        }
    }
}
