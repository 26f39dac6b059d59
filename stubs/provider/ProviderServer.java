/*
 * Stand-in for the VPN provider's web API, which can't be reached here. It answers the app's three
 * requests from the data files in stubs/data: checkauth.php (accounts.txt), user.php (servers.txt)
 * and ovpnprofiles/<country>-<name>_<udp|tcp>.ovpn (profile.ovpn filled in for that server), and
 * shows the caller's address at / the way a what-is-my-ip page does.
 * Run: java -cp target/test-classes provider.ProviderServer [port]  (from the project folder)
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {
    private static final String DATA = System.getProperty("provider.data", "stubs/data/");
    private static final Pattern PROFILE = Pattern.compile("/ovpnprofiles/(.+)-(.+)_(udp|tcp)\\.ovpn");

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/checkauth.php", ex -> {
            Map<String, String> q = query(ex);
            String expected = password(q.get("username"));
            reply(ex, 200, expected != null && expected.equals(q.get("password")) ? "correct" : "incorrect");
        });
        server.createContext("/user.php", ex -> {
            if (password(query(ex).get("username")) == null)
                reply(ex, 401, "unknown user");
            else
                reply(ex, 200, String.join("\n", lines("servers.txt")));
        });
        server.createContext("/ovpnprofiles/", ex -> {
            Matcher m = PROFILE.matcher(ex.getRequestURI().getPath());
            String[] found = null;
            for (String line : m.matches() ? lines("servers.txt") : List.<String>of()) {
                String[] s = line.split(",");
                if (s[0].equals(m.group(1)) && s[1].equals(m.group(2)))
                    found = s;
            }
            if (found == null) {
                reply(ex, 404, "no such profile");
                return;
            }
            String template = new String(Files.readAllBytes(Paths.get(DATA, "profile.ovpn")), StandardCharsets.UTF_8);
            reply(ex, 200, template.replace("{{NAME}}", found[1]).replace("{{REMOTE}}", found[2])
                    .replace("{{PROTO}}", m.group(3)));
        });
        server.createContext("/", ex -> {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String place = ip.startsWith("127.") ? "Loopback" : "Unknown";
            reply(ex, 200, "<html><body><h2>Your IP address</h2>\n<!-- do not script -->\n"
                    + ip.replace(".", "&#46;") + "\n<!-- do not script -->\n<table>"
                    + "<tr><th>Country:</th><td>" + place + "</td></tr>"
                    + "<tr><th>Region:</th><td>" + place + "</td></tr>"
                    + "<tr><th>City:</th><td>" + place + "</td></tr></table></body></html>\n");
        });
        server.start();
        return server;
    }

    /** The password of a listed account, or null. */
    private static String password(String username) throws IOException {
        for (String line : lines("accounts.txt")) {
            String[] account = line.split("\\s+", 2);
            if (account.length == 2 && account[0].equals(username))
                return account[1];
        }
        return null;
    }

    private static List<String> lines(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(DATA, file), StandardCharsets.UTF_8);
        lines.removeIf(l -> l.trim().isEmpty() || l.startsWith("#"));
        return lines;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
