package standin;

import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the maker's paid map service (https://mapservice.example/map?s=server&map=id):
 * it answers 402 (no subscription) unless a test's own call sets {@link #paid}; then it answers with
 * the address of the map file, which /map/file serves (the map of the robot stand-in first started).
 * {@link #answer} makes it answer 403 (account data refused) or 503 (two-factor sign-in) instead.
 */
public class MapRoutes implements WebStandIn.Routes {
    /** Set only by a test's own call: the account has paid for the service. */
    public static volatile boolean paid = false;
    /** A test switch: 0 answers as above, 403 or 503 answers that instead. */
    public static volatile int answer = 0;
    /** The map ids the service was asked for, in order. */
    public static final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void register(WebStandIn web, HttpsServer server) {
        server.createContext("/map", exchange -> {
            Map<String, String> query = WebStandIn.query(exchange);
            if (exchange.getRequestURI().getPath().equals("/map/file")) {
                try {
                    WebStandIn.reply(exchange, 200, "application/octet-stream", MapFileBuilder.gzipped(MapMethods.robot));
                } catch (Exception e) {
                    WebStandIn.reply(exchange, 500, "text/plain", new byte[0]);
                }
                return;
            }
            requested.add(query.get("map"));
            if (answer != 0 || exchange.getRequestHeaders().getFirst("Authorization") == null) {
                WebStandIn.reply(exchange, answer != 0 ? answer : 403, "text/plain", new byte[0]);
            } else if (!paid) {
                WebStandIn.reply(exchange, 402, "text/plain", new byte[0]);
            } else {
                WebStandIn.reply(exchange, 200, "text/plain", ("https://mapservice.example/map/file?map=" + query.get("map")).getBytes("UTF-8"));
            }
        });
    }
}
