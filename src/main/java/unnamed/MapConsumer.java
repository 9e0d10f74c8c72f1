/*
 * Connects the UI thread to two worker threads: a MapRenderThread and the poll thread, which is
 * this Runnable. start() creates both afresh, and stop() ends both. Surface callbacks and touches
 * are forwarded to the render thread while holding its monitor. Every three seconds the poll loop
 * sends get_status and, whenever the map id changes, has MapDownloader fetch the map, which comes
 * back through accept. setMode, addZone, reset and the getters use renderThread, so they need
 * start() to have run first.
 */
package unnamed;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.briroto.xiaomi.NavMainActivity;

import java.net.DatagramSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a MapRenderThread on the map's SurfaceView: hands it the surface, the touches, the robot's
 * state, its info bar's values and its map, which a poll thread asks the robot for (get_status, get_map_v1) and
 * MapDownloader loads. A history record's map (MapFragment.staticMapId) is loaded instead of the
 * robot's current one.
 */
public class MapConsumer implements SurfaceHolder.Callback, View.OnTouchListener, Runnable {
    /**
     * This is the pause between rounds in milliseconds. Each request can add up to its own 2000
     * wait on top.
     */
    public static final long POLL_INTERVAL = 3000L;
    public final SurfaceView view;
    public final ViewMode mode;
    public final MapCallback callback;
    public final MapDownloader downloader;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public MapRenderThread renderThread;
    public Thread poller;
    /**
     * It is volatile because stop() writes it on the UI thread while the poll thread reads it.
     */
    public volatile boolean running;
    /**
     * The last map id handed to the downloader. start() clears it so the first round always loads
     * a map.
     */
    public String requestedMapId;
    /** The surface's size while it exists, 0 without one. */
    public int surfaceWidth;
    public int surfaceHeight;

    public MapConsumer(SurfaceView view, ViewMode mode, MapCallback callback) {
        this.view = view;
        this.mode = mode;
        this.callback = callback;
        this.downloader = new MapDownloader(new Handler(), view.getWidth(), view.getHeight());
        // Gesture callbacks run on the UI thread. Those called during onTouch already hold the
        // render thread's monitor.
        this.gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                renderThread.onTouchDown(event);
                renderThread.checkPinTouch(event);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                // distanceX/Y are the previous position minus the current one. They are negated so
                // the render thread gets the finger's movement.
                renderThread.onScroll(-distanceX, -distanceY, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // GestureDetector delivers a confirmed single tap later through a Handler, outside
                // onTouch's synchronized block, so this callback takes the lock itself.
                synchronized (renderThread) {
                    renderThread.onSingleTap(event);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                renderThread.resetZoom(event);
                return true;
            }
        });
        this.scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                renderThread.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        view.getHolder().addCallback(this);
        view.setOnTouchListener(this);
    }

    public void start() {
        // A second start() would otherwise create a second pair of threads.
        if (running) {
            return;
        }
        running = true;
        requestedMapId = null;
        renderThread = new MapRenderThread(view, mode, callback);
        // A surface that outlived the last stop() is handed to the new thread at once.
        if (surfaceWidth > 0) {
            renderThread.setSize(surfaceWidth, surfaceHeight);
            renderThread.surfaceReady = true;
            renderThread.renderPending = true;
        }
        renderThread.start();
        poller = new Thread(this);
        poller.start();
    }

    public void stop() {
        // Clearing running ends the loop after the current round. The interrupt wakes it from its
        // sleep so it returns at once.
        running = false;
        if (poller != null) {
            poller.interrupt();
        }
        // Setting the flag and calling notify while holding the monitor wakes the render thread if
        // it is waiting on it.
        synchronized (renderThread) {
            renderThread.stopped = true;
            renderThread.notify();
        }
        callback.onMapClosed();
    }

    public void setMode(ViewMode mode) {
        renderThread.switchMode(mode);
        renderThread.requestRender();
    }

    public void addZone() {
        synchronized (renderThread) {
            renderThread.addDefaultZone();
        }
        renderThread.requestRender();
    }

    public int getZoneCount() {
        return renderThread.getZoneCount();
    }

    /** [[left, bottom, right, top, times], ...] as app_zoned_clean takes it. */
    public JSONArray getZones() {
        return renderThread.getZonesJson();
    }

    /** [x, y] as app_goto_target takes it, null without a target. */
    public JSONArray getGotoTarget() {
        return renderThread.getGotoTargetJson();
    }

    /**
     * Zones, selection and target are cleared together under the lock, so the render thread never
     * sees only part of them cleared.
     */
    public void reset() {
        synchronized (renderThread) {
            renderThread.cleanZones.clear();
            renderThread.selectedZoneIndex = null;
            renderThread.gotoTarget = null;
        }
        renderThread.requestRender();
    }

    /** Called by MapDownloader with each map it loaded. */
    public void accept(MapData mapData) {
        // The map is queued as pending for the render thread to take up, and a render is requested
        // so it appears.
        renderThread.setPendingMapData(mapData);
        renderThread.requestRender();
        callback.onMapUpdated();
    }

    /** The poll thread: the robot's state on every round, its map whenever the map id changes. */
    @Override
    public void run() {
        while (running) {
            try {
                // The result of get_status is an array, and its first element is the status
                // object.
                JSONObject status = request("get_status").getJSONObject(0);
                renderThread.setRobotState(toRobotState(status.getInt("state")));
                MapInfo info = new MapInfo();
                info.areaClean = RobotProtocol.getCleanArea(status);
                info.battery = RobotProtocol.getBattery(status);
                info.totalTime = RobotProtocol.getCleanTime(status);
                renderThread.setMapInfo(info);
                // When a history record is shown (staticMapId > 0), the robot is never asked for
                // get_map_v1. For example, 1600000000 is requested once, and later rounds see the
                // same id and download nothing.
                String mapId = MapFragment.staticMapId > 0L ? String.valueOf(MapFragment.staticMapId) : request("get_map_v1").getString(0);
                if (!mapId.equals(requestedMapId)) {
                    requestedMapId = mapId;
                    downloader.setMapId(mapId);
                    downloader.requestMap(this);
                }
                renderThread.requestRender();
            } catch (Exception e) {
                callback.onMapError();
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Sends one command to the robot and returns its answer's "result". */
    public JSONArray request(String method) throws Exception {
        // Each request uses its own socket, closed in finally, so no socket is left open after a
        // failed exchange.
        DatagramSocket socket = new DatagramSocket();
        try {
            RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, method, null));
            // 2000 is the wait passed to receivePacket for the robot's reply.
            byte[] response = RobotProtocol.receivePacket(socket, 2000);
            // The reply is decoded with the bytes of the current robot's token, and its payload is
            // parsed as JSON.
            PacketCodec.DecodedPacket packet = PacketCodec.decode(response, NavMainActivity.currentRobot.getToken().getBytes());
            return new JSONObject(new String(packet.payload)).getJSONArray("result");
        } finally {
            socket.close();
        }
    }

    /** The map's view of a get_status state code. */
    public static RobotState toRobotState(int state) {
        // Several codes share one state: 5, 6 and 15 all map to Running. Codes that are not
        // listed, such as 13 or 14, map to Unknown.
        switch (state) {
            case 1:
                return RobotState.Preparing;
            case 2:
                return RobotState.Sleeping;
            case 3:
            case 10:
                return RobotState.Waiting;
            case 4:
            case 7:
                return RobotState.Controlling;
            case 5:
            case 6:
            case 15:
                return RobotState.Running;
            case 8:
                return RobotState.Charging;
            case 9:
            case 12:
                return RobotState.Warning;
            case 11:
                return RobotState.Spotting;
            case 16:
                return RobotState.Goto;
            case 17:
                return RobotState.ZonedClean;
            case 18:
                return RobotState.RoomClean;
            case 100:
                return RobotState.Charged;
            default:
                return RobotState.Unknown;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detectors and onTouchUp run holding the render thread's monitor, so they never
        // interleave with its synchronized code. requestRender is called after the lock is
        // released.
        synchronized (renderThread) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // The end of every gesture reaches the render thread, whether or not a detector
            // callback fired for it.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                renderThread.onTouchUp(event);
            }
        }
        renderThread.requestRender();
        // Consuming the event keeps the following move and up events coming to this listener.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceCreated marks the surface ready and a render pending, then notify wakes the
        // render thread if it waits on its monitor.
        synchronized (renderThread) {
            renderThread.surfaceReady = true;
            renderThread.renderPending = true;
            renderThread.notify();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is also kept here so a later start() can hand it to a new render thread.
        surfaceWidth = width;
        surfaceHeight = height;
        synchronized (renderThread) {
            renderThread.setSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the width is zeroed, because that is the value start() checks.
        surfaceWidth = 0;
        synchronized (renderThread) {
            renderThread.surfaceReady = false;
        }
    }
}
