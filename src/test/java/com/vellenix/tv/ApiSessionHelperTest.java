/*
 * Robolectric tests of ApiSessionHelper over the "iptv" preferences. One test checks that apiGet
 * sends its path to the server_base setting, using a local HTTP server that echoes the request
 * path back as JSON. The other checks which session key getSessionKey picks and when
 * configSessionReady holds.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiSessionHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("iptv", 0);

    @Test
    public void apiGetGoesToTheServerBaseSetting() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"path\":\"" + exchange.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The base has spaces around it and a trailing slash; the echoed path being exactly
            // /api/top10.php shows that apiGet trims it and adds no second slash.
            prefs.edit().putString("server_base", " http://127.0.0.1:" + server.getAddress().getPort() + "/ ").commit();
            assertEquals("{\"path\":\"/api/top10.php\"}", ApiSessionHelper.INSTANCE.apiGet(ctx, "/api/top10.php"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sessionRules() {
        prefs.edit().putString("host", "http://panel").putString("user", "ana").putString("pass", "1")
                .putString("session_key", " s1 ").putString("bot_session_key", "  ").commit();
        // The session key comes back trimmed, and the bot key, being only spaces, is passed over.
        assertEquals("s1", ApiSessionHelper.INSTANCE.getSessionKey(ctx));
        assertTrue(ApiSessionHelper.INSTANCE.configSessionReady(ctx));
        prefs.edit().putString("bot_session_key", "b1").commit();
        // A non-blank bot_session_key wins over session_key.
        assertEquals("b1", ApiSessionHelper.INSTANCE.getSessionKey(ctx));
        prefs.edit().putString("pass", " ").commit();
        // A password of only spaces is enough to make the config not ready.
        assertFalse(ApiSessionHelper.INSTANCE.configSessionReady(ctx));
    }
}
