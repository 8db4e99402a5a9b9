// Stands in for the app's own backend, the address in the app's `server_base` setting:
//   /api/auth.php   sign-in: accepts the accounts of data/accounts.txt, refuses others, and hands out
//                   the panel stand-in's address as `dns`;
//   /api/teste.php  the free trial, which issues licences: this stand-in always refuses, with the
//                   answer data/trial.txt gives for the device's MAC ("blocked" or "disabled");
//   /api/img/NAME   the images named in data/images.txt, drawn on request.
// Later issues add the backend's other endpoints here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.Map;

final class Backend {
    static void install(HttpServer s, String panelUrl) {
        s.createContext("/api/auth.php", Stubs.logged("backend", x -> auth(x, panelUrl)));
        s.createContext("/api/teste.php", Stubs.logged("backend", Backend::trial));
        s.createContext("/api/img/", Stubs.logged("backend", Backend::image));
        s.createContext("/", Stubs.logged("backend", Stubs::notFound));
    }

    // Form: username, password, mac, and dns_selected on the second call that reports the chosen DNS.
    static void auth(HttpExchange x, String panelUrl) throws IOException {
        Map<String, String> p = Stubs.params(x);
        String[] a = Stubs.account(p.get("username"), p.get("password"));
        if (a == null) {
            Stubs.sendJson(x, Stubs.obj("status", "error", "message", "Usuário ou senha inválidos"));
            return;
        }
        Stubs.sendJson(x, Stubs.obj("status", "ok", "message", "Acesso liberado", "username", a[0],
                "dns", panelUrl, "nome_cliente", a[2], "whatsapp", a[3], "vencimento", a[4]));
    }

    // Form: mac, nome, whatsapp. trial.txt: mac | status | message; the row "*" is for any other MAC.
    static void trial(HttpExchange x) throws IOException {
        String mac = Stubs.params(x).getOrDefault("mac", "").trim();
        String[] answer = null;
        for (String[] r : Stubs.rows("trial.txt")) {
            if (r[0].equalsIgnoreCase(mac)) { answer = r; break; }
            if (r[0].equals("*") && answer == null) answer = r;
        }
        if (answer == null) answer = new String[] {"*", "disabled", "Teste indisponível"};
        Stubs.sendJson(x, Stubs.obj("status", answer[1], "message", answer[2]));
    }

    // images.txt: name | width | height | colour | colour | pattern
    static void image(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/api/img/".length());
        for (String[] r : Stubs.rows("images.txt")) {
            if (r[0].equals(name)) {
                Media.sendImage(x, name, Integer.parseInt(r[1]), Integer.parseInt(r[2]), r[3], r[4], r[5]);
                return;
            }
        }
        Stubs.notFound(x);
    }
}
