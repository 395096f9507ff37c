/*
 * Checks DigestAuthUtil against two loopback servers: a Jetty device from DeviceServer that guards
 * /info/ with Digest authentication, and a JDK HttpServer built inside one test that sends
 * hand-written challenges. The device is shared by all tests. It is started before the first test
 * and stopped after the last. Each test takes fresh connections to it from open. The tests cover
 * answering a challenge, main printing the fetched page, answers that are not a challenge coming
 * back unchanged, a rejected password, and how challenge parameters are split.
 */
package com.lanrania.urlconnectionauthenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import device.DeviceServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DigestAuthUtilTest {
    /**
     * Resolved against the working directory; the device serves these exact bytes, and the tests
     * compare bodies against the same file.
     */
    private static final Path SETTINGS = Path.of("stubs/device/settings.json");
    private static final String USER = "USERNAME_PLACEHOLDER";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    private static Server device;

    @BeforeAll
    static void startDevice() throws Exception {
        // Port 0 lets the server pick a free port; open reads the real one back through getURI.
        device = DeviceServer.start(0, USER, PASSWORD, SETTINGS);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.stop();
    }

    private static HttpURLConnection open(String path) throws Exception {
        // openConnection sends nothing yet, so tryAuth is the first code to send the request.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + device.getURI().getPort() + path).openConnection();
    }

    @Test
    void tryAuthAnswersDigestChallenge() throws Exception {
        HttpURLConnection conn = new DigestAuthUtil().tryAuth(open("/info/getSettings"), USER, PASSWORD);
        assertEquals(200, conn.getResponseCode());
        assertEquals(Files.readString(SETTINGS), new String(conn.getInputStream().readAllBytes()));
        // DeviceServer answers 400 when the Authorization uri differs from path plus query, so
        // this 200 shows tryAuth sends "/info/getSettings?page=1" as the uri.
        assertEquals(200, new DigestAuthUtil().tryAuth(open("/info/getSettings?page=1"), USER, PASSWORD).getResponseCode());
    }

    @Test
    void mainPrintsSettings() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DigestAuthUtil.main(new String[] {open("/info/getSettings").getURL().toString()});
        } finally {
            // Restoring in finally keeps a throwing main from leaving standard output redirected
            // for later tests.
            System.setOut(out);
        }
        // The trim lets any trailing line end differ between the file and the printed text; the
        // second argument shows the captured output on failure.
        assertTrue(printed.toString().contains(Files.readString(SETTINGS).trim()), printed.toString());
    }

    @Test
    void answersOtherThanAChallengeComeBackUnchanged() throws Exception {
        HttpURLConnection unguarded = open("/other");
        // /other is not guarded, so there is no 401 and tryAuth returns the very same object.
        assertSame(unguarded, new DigestAuthUtil().tryAuth(unguarded, USER, PASSWORD));
        assertEquals(200, unguarded.getResponseCode());

        // A wrong password gets a 401 on the retry, and tryAuth returns that connection rather
        // than throwing.
        HttpURLConnection refused = new DigestAuthUtil().tryAuth(open("/info/getSettings"), USER, "wrong");
        assertEquals(401, refused.getResponseCode());
    }

    @Test
    void challengeIsSplitAtCommasOutsideQuotesAndAPieceWithoutEqualsThrows() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.getResponseHeaders().add("WWW-Authenticate", exchange.getRequestURI().getPath().equals("/broken")
                    ? "Digest realm=\"device\", broken" : "Digest realm=\"device\", qop=\"auth,auth-int\", nonce=\"n1\"");
            // 200 only if the answer echoes nonce "n1", which is parsed correctly only when the
            // quoted comma is not treated as a separator; -1 sends no body.
            exchange.sendResponseHeaders(answer != null && answer.contains("nonce=\"n1\"") ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpURLConnection quoted = (HttpURLConnection) new URL(base + "/quoted").openConnection();
            assertEquals(200, new DigestAuthUtil().tryAuth(quoted, USER, PASSWORD).getResponseCode());
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/broken").openConnection();
            Exception thrown = assertThrows(Exception.class, () -> new DigestAuthUtil().tryAuth(conn, USER, PASSWORD));
            // The test expects this message from the failure on the piece without an equals sign.
            assertEquals("Input connection is null", thrown.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
