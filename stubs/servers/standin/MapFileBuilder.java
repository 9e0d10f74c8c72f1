package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the robot's map file: builds the map the app's DecoderV1 reads from the
 * robot stand-in's state. A 64 x 44 room (walls around floor) with the charger at (25000, 25000)
 * mm, a short cleaning path, the robot at the charger while charging (8, 100) and at the path's
 * end otherwise, and the zones and goto target the app last sent (app_zoned_clean,
 * app_goto_target). Header: "rr", header length 20, map length, version 1.1, map index and
 * sequence; then the blocks; then the SHA-1 digest of everything before it.
 */
public class MapFileBuilder {
    static final int LEFT = 480, TOP = 490, WIDTH = 64, HEIGHT = 44;
    static final int[] CHARGER = {25000, 25000};
    static final int[] PATH = {25000, 25000, 25000, 26500, 26500, 26500, 26500, 25500, 27000, 25500};

    /** The map file, gzipped, as /api/map/raw/latest serves it (without a Content-Encoding header). */
    public static byte[] gzipped(RobotStandIn robot) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(build(robot));
        }
        return out.toByteArray();
    }

    public static byte[] build(RobotStandIn robot) throws Exception {
        ByteBuffer blocks = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer image = ByteBuffer.allocate(16 + WIDTH * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
        image.putInt(TOP).putInt(LEFT).putInt(HEIGHT).putInt(WIDTH);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                image.put((byte) (x == 0 || y == 0 || x == WIDTH - 1 || y == HEIGHT - 1 ? 1 : 255));
            }
        }
        block(blocks, 2, 24, image.array());
        block(blocks, 1, 8, points(CHARGER));
        block(blocks, 3, 8, points(PATH));
        boolean docked = robot.state == 8 || robot.state == 100;
        block(blocks, 8, 8, points(docked ? CHARGER : new int[]{PATH[PATH.length - 2], PATH[PATH.length - 1]}));
        JSONObject zoned = robot.lastReceived("app_zoned_clean");
        if (zoned != null) {
            JSONArray zones = zoned.getJSONArray("params");
            int[] values = new int[zones.length() * 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = zones.getJSONArray(i / 4).getInt(i % 4);
            }
            block(blocks, 6, 8, points(values));
        }
        JSONObject target = robot.lastReceived("app_goto_target");
        if (target != null) {
            JSONArray point = target.getJSONArray("params");
            block(blocks, 7, 8, points(new int[]{point.getInt(0), point.getInt(1)}));
        }
        ByteBuffer map = ByteBuffer.allocate(20 + blocks.position() + 20).order(ByteOrder.LITTLE_ENDIAN);
        map.put((byte) 'r').put((byte) 'r').putShort((short) 20).putInt(20 + blocks.position())
                .putShort((short) 1).putShort((short) 1).putInt(1).putInt(robot.msgSeq);
        map.put(blocks.array(), 0, blocks.position());
        map.put(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(map.array(), map.position())));
        return map.array();
    }

    static void block(ByteBuffer blocks, int type, int headerLength, byte[] data) {
        blocks.putShort((short) type).putShort((short) headerLength).putInt(data.length - (headerLength - 8));
        blocks.put(data);
    }

    static byte[] points(int[] values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) data.putShort((short) value);
        return data.array();
    }
}
