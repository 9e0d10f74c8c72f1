package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the cloud account's sign-in service (https://xiaomi.app-api.example/authorize.php):
 * it checks the basic-auth credentials against its account file stubs/data/accounts.json (401 when
 * none matches) and answers 200 with the account's robots, each at 127.0.0.1 with the robot
 * stand-in's token and device id. An account's entry may ask for more first: "pending" answers 202
 * before each 200; "captcha" answers 412 until that answer comes as c=, the picture at
 * /captcha.php?n=USER showing it; "verify" answers 203 with the path of the web login until the
 * cookies that login sets come back; "status" answers that status (406, 503).
 * The web login (https://account.xiaomi.com/pass/login?user=USER) sets the cookies of a signed-in
 * browser (passInfo=login-end, userId, passToken) and sends it on to /pass/done.
 */
public class AccountRoutes implements WebStandIn.Routes {
    /** The accounts answered 202 whose next request is answered 200. */
    private final Set<String> waited = ConcurrentHashMap.newKeySet();

    @Override
    public void register(WebStandIn web, HttpsServer server) {
        server.createContext("/authorize.php", checked(exchange -> {
            JSONObject account = account(exchange);
            if (account == null) {
                WebStandIn.reply(exchange, 401, "text/plain", new byte[0]);
            } else if (account.has("status")) {
                WebStandIn.reply(exchange, account.getInt("status"), "text/plain", new byte[0]);
            } else if (account.has("captcha") && !account.getString("captcha").equals(WebStandIn.query(exchange).get("c"))) {
                WebStandIn.reply(exchange, 412, "text/plain", new byte[0]);
            } else if (account.optBoolean("verify") && !loggedIn(exchange, account)) {
                WebStandIn.reply(exchange, 203, "text/plain", ("/pass/login?user=" + account.getString("user")).getBytes("UTF-8"));
            } else if (account.optBoolean("pending") && waited.add(account.getString("user"))) {
                WebStandIn.reply(exchange, 202, "text/plain", new byte[0]);
            } else {
                waited.remove(account.getString("user"));
                JSONArray robots = account.getJSONArray("robots");
                for (int i = 0; i < robots.length(); i++) {
                    robots.getJSONObject(i).put("localIP", "127.0.0.1").put("token", RobotStandIn.TOKEN).put("did", RobotStandIn.DEVICE_ID);
                }
                WebStandIn.reply(exchange, 200, "application/json", robots.toString().getBytes("UTF-8"));
            }
        }));
        // The sign-in's captcha, and the map service's (https://mapservice.example/auth_captcha.php?n=USER)
        HttpHandler captcha = checked(exchange -> {
            JSONObject account = find(WebStandIn.query(exchange).get("n"));
            BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, 120, 40);
            graphics.setColor(Color.BLACK);
            graphics.drawString(account == null ? "" : account.optString("captcha"), 20, 26);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            WebStandIn.reply(exchange, 200, "image/png", png.toByteArray());
        });
        server.createContext("/captcha.php", captcha);
        server.createContext("/auth_captcha.php", captcha);
        server.createContext("/pass/", checked(exchange -> {
            JSONObject account = find(WebStandIn.query(exchange).get("user"));
            if (exchange.getRequestURI().getPath().equals("/pass/login") && account != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "passInfo=login-end; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "userId=" + account.getString("user") + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "passToken=" + passToken(account) + "; Path=/");
                exchange.getResponseHeaders().set("Location", "/pass/done");
                WebStandIn.reply(exchange, 302, "text/plain", new byte[0]);
            } else {
                WebStandIn.reply(exchange, 200, "text/html", "<html><body>Signed in.</body></html>".getBytes("UTF-8"));
            }
        }));
    }

    /** A handler that may throw org.json's checked exception. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static HttpHandler checked(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    private static String passToken(JSONObject account) throws Exception {
        return Integer.toHexString(account.getString("user").hashCode());
    }

    /** Whether the request carries the cookie that the account's web login sets. */
    static boolean loggedIn(HttpExchange exchange, JSONObject account) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie != null && cookie.contains("passToken=" + passToken(account));
    }

    /** The account of the request's basic-auth credentials, or null. */
    static JSONObject account(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = auth == null ? "" : new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)), "UTF-8");
        JSONObject account = find(credentials.substring(0, Math.max(0, credentials.indexOf(':'))));
        return account != null && credentials.equals(account.getString("user") + ":" + account.getString("password")) ? account : null;
    }

    private static JSONObject find(String user) throws Exception {
        JSONArray accounts = new JSONArray(new String(WebStandIn.data("accounts.json"), "UTF-8"));
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("user").equals(user)) return accounts.getJSONObject(i);
        }
        return null;
    }
}
