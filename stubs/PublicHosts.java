// Stands in for the public hosts that the app's code names as literals: api.themoviedb.org,
// image.tmdb.org and epg-api.example. One HTTPS listener on port 443 of a loopback address serves
// them all (the host's hosts file gives the three names that address), with the test certificate
// that host/start makes for those names. It tells them apart by the Host header. No job of issue #7
// needs their paths yet, so every path answers 404; later issues add theirs here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PublicHosts {
    /** Starts the listener on port 443 of ip, or of the first free one of 127.0.0.2-254 for "auto"; returns the address. */
    static String start(String ip, Path keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = null;
        for (int i = 2; s == null; i++) {
            String at = ip.equals("auto") ? "127.0.0." + i : ip;
            try {
                s = HttpsServer.create(new InetSocketAddress(at, 443), 50);
                ip = at;
            } catch (BindException e) {
                if (!ip.equals("auto") || i >= 254) throw e;
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", Stubs.logged("public-hosts", PublicHosts::handle));
        s.start();
        return ip;
    }

    static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        byte[] body = ("{\"status_code\":34,\"status_message\":\"" + host + x.getRequestURI().getPath()
            + ": not served by the stand-in yet\"}").getBytes(StandardCharsets.UTF_8);
        Stubs.send(x, 404, "application/json", body);
    }
}
