package standin;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

/**
 * A plain stand-in for the maker's update and voice package servers: the firmware list
 * (stubs/data/firmware.json), the voice package list (stubs/data/voices.json) and the files the
 * list names (previews, thumbnails) from stubs/data.
 */
public class FirmwareVoiceRoutes implements WebStandIn.Routes {
    /** While true, both lists answer 500 (a server that fails). */
    public static volatile boolean failing = false;

    @Override
    public void register(WebStandIn web, HttpsServer server) {
        server.createContext("/firmware/list.php", exchange -> {
            if (failing) WebStandIn.reply(exchange, 500, "text/plain", new byte[0]);
            else WebStandIn.reply(exchange, 200, "application/json", WebStandIn.data("firmware.json"));
        });
        server.createContext("/voice-pkg/list.php", exchange -> {
            if (failing) WebStandIn.reply(exchange, 500, "text/plain", new byte[0]);
            else WebStandIn.reply(exchange, 200, "application/json", WebStandIn.data("voices.json"));
        });
        server.createContext("/voice-pkg/files/", exchange -> {
            String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
            try {
                WebStandIn.reply(exchange, 200, "application/octet-stream", WebStandIn.data(name));
            } catch (java.nio.file.NoSuchFileException e) {
                WebStandIn.reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }
}
