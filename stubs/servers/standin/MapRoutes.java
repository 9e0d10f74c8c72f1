package standin;

import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A plain stand-in for the maker's paid map service (https://mapservice.example/map?s=server&map=id):
 * it checks the basic-auth credentials against the sign-in's account file (AccountRoutes) and answers
 * as that account's entry says: 403 when none matches; "status" that status; "captcha" 501 until that
 * answer comes as c= (its picture at /auth_captcha.php?n=USER); "verify" 203 with the path of the web
 * login until a request with that login's cookies has come. Then 402 (no subscription) unless a
 * test's own call sets {@link #paid}, and else the address of the map file, which /map/file serves
 * (the map of the robot stand-in first started).
 */
public class MapRoutes implements WebStandIn.Routes {
    /** Set only by a test's own call: the account has paid for the service. */
    public static volatile boolean paid = false;
    /** The map ids the service was asked for, in order. */
    public static final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /** The accounts that answered their captcha or came back from the web login. */
    private final Set<String> passed = ConcurrentHashMap.newKeySet();

    @Override
    public void register(WebStandIn web, HttpsServer server) {
        server.createContext("/map", AccountRoutes.checked(exchange -> {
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
            JSONObject account = AccountRoutes.account(exchange);
            if (account != null && (account.optString("captcha").equals(query.get("c")) || AccountRoutes.loggedIn(exchange, account))) {
                passed.add(account.getString("user"));
            }
            if (account == null) {
                WebStandIn.reply(exchange, 403, "text/plain", new byte[0]);
            } else if (account.has("status")) {
                WebStandIn.reply(exchange, account.getInt("status"), "text/plain", new byte[0]);
            } else if (account.has("captcha") && !passed.contains(account.getString("user"))) {
                WebStandIn.reply(exchange, 501, "text/plain", new byte[0]);
            } else if (account.optBoolean("verify") && !passed.contains(account.getString("user"))) {
                WebStandIn.reply(exchange, 203, "text/plain", ("/pass/login?user=" + account.getString("user")).getBytes("UTF-8"));
            } else if (!paid) {
                WebStandIn.reply(exchange, 402, "text/plain", new byte[0]);
            } else {
                WebStandIn.reply(exchange, 200, "text/plain", ("https://mapservice.example/map/file?map=" + query.get("map")).getBytes("UTF-8"));
            }
        }));
    }
}
