package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;

/**
 * A plain stand-in for the robot's map methods: app_zoned_clean and app_goto_target set the state
 * (17, 16; MapFileBuilder draws the zones and target they were sent), app_smart_charge sends the
 * robot home (6), and get_map_v1 names the current map, whose id changes with each of them. The
 * robot's own HTTP server (its address, port 80, /api/map/raw/latest) serves that map gzipped.
 */
public class MapMethods implements RobotStandIn.Methods {
    public static final int HTTP_PORT = 80;
    /** The robot stand-in first started (the one whose map the map service hands out). */
    public static volatile RobotStandIn robot;
    /** The number in the map's id: it grows whenever the map changes. */
    public volatile int mapSeq = 1;
    /** A test switch: when set, these bytes are served as they are instead of the map. */
    public volatile byte[] served;
    private HttpServer server;

    @Override
    public Object answer(RobotStandIn robot, String method, Object params) {
        switch (method) {
            case "app_zoned_clean":
                robot.state = 17;
                robot.inCleaning = 1;
                break;
            case "app_goto_target":
                robot.state = 16;
                break;
            case "app_smart_charge":
                robot.state = 6;
                robot.inCleaning = 0;
                break;
            case "get_map_v1":
                return new JSONArray().put(robot.mapPresent == 1 ? "robomap%2F" + RobotStandIn.DEVICE_ID + "%2F" + mapSeq : "retry");
            default:
                return null;
        }
        mapSeq++;
        return new JSONArray().put("ok");
    }

    @Override
    public void start(RobotStandIn robot) throws Exception {
        if (MapMethods.robot == null) MapMethods.robot = robot;
        server = HttpServer.create(new InetSocketAddress(robot.address, HTTP_PORT), 4);
        server.createContext("/api/map/raw/latest", exchange -> {
            try {
                byte[] body = served != null ? served : MapFileBuilder.gzipped(robot);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void stop() {
        server.stop(0);
    }
}
