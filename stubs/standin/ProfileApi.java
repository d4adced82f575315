// Stand-in for the profile web API that turns a player name into a UUID, on 127.0.0.1. A valid
// name (3 to 16 letters, digits or underscores) gets {"id":"<32 hex digits>","name":"<name>"} with
// the offline-mode UUID the stand-in server gives that player; any other name gets 404.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class ProfileApi {

    private static final String PATH = "/users/profiles/minecraft/";

    private ProfileApi() {
    }

    /** Starts on the port, 0 for a free one, and returns the URL for profile-url. */
    public static String start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            if (name.matches("\\w{3,16}")) {
                String id = StandInServer.offlineUuid(name).toString().replace("-", "");
                byte[] body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }
}
