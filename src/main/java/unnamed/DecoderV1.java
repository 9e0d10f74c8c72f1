package unnamed;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Map format 1.0 and 1.1, all integers little-endian. The header: magic "rr", header length
 * (u16, 20), map length (u32, header and blocks), major and minor version (u16 each), map index
 * and map sequence (u32 each). The SHA-1 digest of those map length bytes follows them in the
 * file; MapDownloader checks it and hands over the bytes before it.
 * <p>
 * Each block starts with its type (u16), its header length (u16) and its data length (u32); its
 * data follows its header. Coordinates are millimetres (50 per map unit), points u16 x and y:
 * 1 charger (one point), 2 image (header: top, left, height, width as i32; data: height rows of
 * width cells, 0 outside, 1 wall, 255 floor, (room << 3) | 7 a room's floor), 3 path, 4 goto path,
 * 5 predicted path (points), 6 zones (x0, y0, x1, y1 each), 7 goto target (one point), 8 robot
 * position (one point). Other blocks are skipped.
 */
public class DecoderV1 implements MapDecoder {
    public static final int CHARGER = 1;
    public static final int IMAGE = 2;
    public static final int PATH = 3;
    public static final int GOTO_PATH = 4;
    public static final int GOTO_PREDICTED_PATH = 5;
    public static final int ZONES = 6;
    public static final int GOTO_TARGET = 7;
    public static final int ROBOT_POSITION = 8;

    @Override
    public MapData decode(byte[] bytes) throws MapException {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            MapData map = new MapData();
            int[] charger = null, path = null, gotoPath = null, predictPath = null, zones = null, target = null, robot = null;
            int offset = ByteUtils.readUnsignedShort(bytes, 2);
            while (offset < bytes.length) {
                int type = ByteUtils.readUnsignedShort(bytes, offset);
                int data = offset + ByteUtils.readUnsignedShort(bytes, offset + 2);
                int length = buffer.getInt(offset + 4);
                switch (type) {
                    case IMAGE:
                        map.offsetY = buffer.getInt(offset + 8);
                        map.offsetX = buffer.getInt(offset + 12);
                        int height = buffer.getInt(offset + 16);
                        map.rowWidth = buffer.getInt(offset + 20);
                        map.cells = new byte[height * map.rowWidth];
                        System.arraycopy(bytes, data, map.cells, 0, map.cells.length);
                        map.bounds = new Rect(0, 0, map.rowWidth, height);
                        break;
                    case CHARGER:
                        charger = readValues(bytes, data, length);
                        break;
                    case PATH:
                        path = readValues(bytes, data, length);
                        break;
                    case GOTO_PATH:
                        gotoPath = readValues(bytes, data, length);
                        break;
                    case GOTO_PREDICTED_PATH:
                        predictPath = readValues(bytes, data, length);
                        break;
                    case ZONES:
                        zones = readValues(bytes, data, length);
                        break;
                    case GOTO_TARGET:
                        target = readValues(bytes, data, length);
                        break;
                    case ROBOT_POSITION:
                        robot = readValues(bytes, data, length);
                        break;
                }
                offset = data + length;
            }
            map.dockPosition = toBitmap(map, charger);
            map.pathPoints = toSegments(toBitmap(map, path));
            map.gotoPath = toSegments(toBitmap(map, gotoPath));
            map.predictPath = toSegments(toBitmap(map, predictPath));
            map.gotoTarget = toBitmap(map, target);
            map.robotPosition = toBitmap(map, robot);
            if (zones != null) {
                map.zones = new Region[zones.length / 4];
                for (int i = 0; i < map.zones.length; i++) {
                    float left = zones[4 * i] / 50.0F;
                    float bottom = zones[4 * i + 1] / 50.0F;
                    float right = zones[4 * i + 2] / 50.0F;
                    float top = zones[4 * i + 3] / 50.0F;
                    map.zones[i] = new Region(left, top, right - left, top - bottom);
                }
            }
            return map;
        } catch (RuntimeException e) {
            throw new MapException(e);
        }
    }

    /**
     * The block's data as u16 values; a block running past the end throws.
     */
    public int[] readValues(byte[] bytes, int offset, int length) {
        if (offset + length > bytes.length) {
            throw new IndexOutOfBoundsException("block past the end of the map");
        }
        int[] values = new int[length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = ByteUtils.readUnsignedShort(bytes, offset + 2 * i);
        }
        return values;
    }

    /**
     * Millimetre points to pixels of the rendered bitmap, flipped like MapInfoRenderer.renderMap.
     */
    public float[] toBitmap(MapData map, int[] points) {
        if (points == null) {
            return null;
        }
        float[] pixels = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            pixels[i] = points[i] / 50.0F - map.offsetX - map.bounds.left;
            pixels[i + 1] = map.offsetY + map.bounds.bottom - points[i + 1] / 50.0F - 1.0F;
        }
        return pixels;
    }

    /**
     * Points (x, y, ...) to the segments Canvas.drawLines draws: each point joined to the next.
     */
    public float[] toSegments(float[] points) {
        if (points == null) {
            return null;
        }
        float[] segments = new float[Math.max(0, points.length - 2) * 2];
        for (int i = 0; i + 3 < points.length; i += 2) {
            System.arraycopy(points, i, segments, 2 * i, 4);
        }
        return segments;
    }
}
