/*
 * Builds a map file byte by byte, serves it gzipped over a local HTTP server and checks what
 * MapDownloader and MapInfoRenderer make of it. The same file checks the digest and truncation
 * failures, the coordinate and touch-handle rules of Region, and how MapRenderThread selects and
 * deletes a zone on taps. It ends with how TextWrapper splits and wraps a prompt. le writes the
 * little-endian fields, block frames one block, and mapFile puts the file header, the blocks and
 * the SHA-1 digest together in that order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map format built by hand block by block, read through MapDownloader, and the zone rules. */
@RunWith(RobolectricTestRunner.class)
public class MapDecoderTest {

    /** Values of width bytes each, little-endian. */
    static byte[] le(int width, int... values) {
        // Byte i takes byte i % width of value i / width, lowest byte first: le(2, 25050) gives
        // 0xDA then 0x61, since 25050 = 0x61DA.
        byte[] bytes = new byte[values.length * width];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (values[i / width] >> (8 * (i % width)));
        return bytes;
    }

    static void block(ByteArrayOutputStream out, int type, byte[] header, byte[] data) throws Exception {
        // Each block opens with 8 fixed bytes (type and total header size as 2 bytes each, data
        // length as 4), so the header size counts those 8 plus the block's own header.
        out.write(le(2, type, 8 + header.length));
        out.write(le(4, data.length));
        out.write(header);
        out.write(data);
    }

    static byte[] mapFile() throws Exception {
        return mapFile(20);
    }

    /** Header of that length (zeros after the sequence) and blocks, then the SHA-1 digest of both. */
    static byte[] mapFile(int header) throws Exception {
        // The image header is read as offsetY 510, offsetX 500, height 3 and width 4, which is why
        // the test expects offsetX 500 and offsetY 510.
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // 4 x 3 cells at map (500, 510): row 0 wall, rows 1 and 2 floor
        block(blocks, 2, le(4, 510, 500, 3, 4), new byte[] {1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1});
        // Dock at 25050 and 25550 mm: 501 - 500 = 1 across, and 513 - 511 - 1 = 1 down the flipped
        // rows.
        block(blocks, 1, new byte[0], le(2, 25050, 25550));
        // Three path points, 50 mm per map unit: 25000 becomes 500, 25500 becomes 510 and 25600
        // becomes 512.
        block(blocks, 3, new byte[0], le(2, 25000, 25500, 25100, 25500, 25100, 25600));
        block(blocks, 8, new byte[0], le(2, 25100, 25600));
        block(blocks, 7, new byte[0], le(2, 25150, 25550));
        block(blocks, 6, new byte[0], le(2, 25000, 25000, 26000, 26500));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The fixed fields take 20 bytes: two letters, the header length (2 bytes), the map length
        // without the digest (4), two 2-byte values and two 4-byte values.
        file.write("rr".getBytes());
        file.write(le(2, header));
        file.write(le(4, header + blocks.size()));
        file.write(le(2, 1, 1));
        file.write(le(4, 7, 1));
        // A header longer than 20 is padded with zeros, so mapFile(24) adds 4 bytes the decoder
        // must skip to reach the first block.
        file.write(new byte[header - 20]);
        blocks.writeTo(file);
        // The digest covers every byte written so far, header and blocks, and is appended as the
        // file's last 20 bytes.
        file.write(MessageDigest.getInstance("SHA-1").digest(file.toByteArray()));
        return file.toByteArray();
    }

    /** Serves the file gzipped, as the robot does, and loads it. */
    static MapData load(byte[] file) throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(file);
        }
        // Port 0 lets the system choose a free port, and the URL below reads it back from the
        // server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/map", exchange -> {
            exchange.sendResponseHeaders(200, gzipped.size());
            try (OutputStream body = exchange.getResponseBody()) {
                gzipped.writeTo(body);
            }
        });
        server.start();
        try {
            return new MapDownloader(null, 0, 0).loadMap("http://127.0.0.1:" + server.getAddress().getPort() + "/map");
        } finally {
            // Stopping in finally frees the server even when loadMap throws, as it does in
            // damagedMapFails.
            server.stop(0);
        }
    }

    @Test
    public void decodesEveryBlockIntoBitmapPixels() throws Exception {
        MapData map = load(mapFile());

        assertEquals(new Rect(0, 0, 4, 3), map.getBounds());
        assertEquals(500, map.offsetX);
        assertEquals(510, map.offsetY);
        // pixel = map unit (mm / 50) - offset, rows flipped: y = offsetY + 3 - unit - 1
        assertArrayEquals(new float[] {1, 1}, map.getDockPosition(), 0);
        // Three path points give two segments, the middle point (2, 2) appearing in both.
        assertArrayEquals(new float[] {0, 2, 2, 2, 2, 2, 2, 0}, map.getPathPoints(), 0);
        assertArrayEquals(new float[] {2, 0}, map.getRobotPosition(), 0);
        // The goto target (25150, 25550) lands at 503 - 500 = 3 across and 513 - 511 - 1 = 1 down.
        assertArrayEquals(new float[] {3, 1}, map.getGotoTarget(), 0);
        Region zone = map.getZones()[0];
        // Zones keep map units without the offset or row flip: 25000 to 26000 mm becomes left 500
        // and width 20, and 25000 to 26500 mm gives height 30 with top at the larger value 530.
        assertEquals("left 500.000000, top 530.000000, width 20.000000, height 30.000000", zone.toString());
        // the wall row 0 lands on the bitmap's bottom row
        Bitmap bitmap = MapInfoRenderer.renderMap(map, RobotState.Running, ViewMode.MAIN);
        // Row 0's cells of value 1 are drawn in cleanedColor on bitmap row 2, and the -1 cells of
        // row 1 and 2 in fillColor on row 0.
        assertEquals(MapInfoRenderer.cleanedColor, bitmap.getPixel(0, 2));
        assertEquals(MapInfoRenderer.fillColor, bitmap.getPixel(0, 0));
    }

    @Test
    public void aLongerHeaderIsReadToItsEnd() throws Exception {
        assertEquals(new Rect(0, 0, 4, 3), load(mapFile(24)).getBounds());
    }

    @Test
    public void damagedMapFails() throws Exception {
        byte[] file = mapFile();
        byte[] damaged = file.clone();
        // Byte 50 lies in the image block's data (block at 20, 8 frame bytes, 16 header bytes,
        // data from 44), so the blocks stay readable and only the digest no longer matches.
        damaged[50] ^= 1;
        try {
            load(damaged);
            fail("digest not checked");
        } catch (MapException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Digest verify failed"));
        }
        try {
            // Cutting 24 bytes drops the 20-byte digest and 4 of the last block's 8 data bytes, so
            // decode must notice that block runs past the end.
            new DecoderV1().decode(Arrays.copyOf(file, file.length - 24));
            fail("truncated block decoded");
        } catch (MapException expected) {
        }
    }

    @Test
    public void zoneHandlesJsonAndDelete() throws Exception {
        // A one-element array lets the anonymous callback record the call, since a local boolean
        // could not be assigned from inside it.
        final boolean[] cleared = {false};
        MapRenderThread thread = new MapRenderThread(new SurfaceView(RuntimeEnvironment.getApplication()),
                ViewMode.ZONED_CLEAN, new MapCallback() {
                    public void onMapLoaded() {}
                    public void onMapUpdated() {}
                    public void onMapError() {}
                    public void onMapClosed() {}
                    @Override
                    public void onZonesCleared() {
                        cleared[0] = true;
                    }
                });
        MapData map = new MapData();
        map.bounds = new Rect(0, 0, 100, 100);
        Region zone = new Region(10, 50, 20, 10);
        thread.cleanZones.add(zone);
        // Map units times 50 give millimetres: x from 10 to 30 gives 500 and 1500, y from top 50
        // down by height 10 gives 2000 and 2500.
        assertEquals("[[500,2000,1500,2500,1]]", thread.getZonesJson().toString());

        // map y grows upward: top 50 lands on screen row 100 - 50 - 1
        assertEquals(new RectF(10, 49, 30, 59), zone.mapToScreen(map, new Matrix()));
        // containsPoint takes screen coordinates: y 55 lies within 49 to 59, y 45 is above the
        // zone.
        assertTrue(zone.containsPoint(15, 55));
        assertFalse(zone.containsPoint(15, 45));
        zone.getDeleteHandleRect(10, 10);   // delete: top right
        zone.getScaleHandleRect(10, 10);   // scale: bottom right
        // The delete handle's hit area still reaches a point 54 above the top-right corner (30,
        // 49) but not one 56 above; the scale handle reaches 54 below the bottom-right corner (30,
        // 59).
        assertTrue(zone.isOnDeleteHandle(30, 49 - 54));
        assertFalse(zone.isOnDeleteHandle(30, 49 - 56));
        assertTrue(zone.isOnScaleHandle(30, 59 + 54));

        // a tap selects the zone, a tap on its delete handle removes it
        synchronized (thread) {
            thread.onZoneTap(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 15, 55, 0));
            assertEquals(Integer.valueOf(0), thread.selectedZoneIndex);
            // (31, 48) is one pixel right of and above the selected zone's top-right corner, so it
            // hits the delete handle; removing the last zone fires onZonesCleared.
            thread.onZoneTap(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 31, 48, 0));
        }
        assertTrue(thread.cleanZones.isEmpty());
        assertTrue(cleared[0]);
    }

    @Test
    public void longPromptWrapsAtWords() {
        Paint paint = new Paint();
        String[] words = TextWrapper.split(" aa bb  cc ");
        // With a width of exactly "aa bb", "cc" must start a new line, and the leading, trailing
        // and doubled spaces produce no empty word in the result.
        assertEquals(Arrays.asList("aa bb", "cc"), TextWrapper.wrap(words, paint, paint.measureText("aa bb")));
    }
}
