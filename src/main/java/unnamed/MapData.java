package unnamed;

import android.graphics.Rect;

/**
 * A decoded map. The image's cells are rowWidth long rows, row 0 at the smallest map y; offsetX
 * and offsetY place cell (0, 0) in map units (50 mm each). Points are in pixels of the rendered
 * map bitmap, whose rows run the other way; zones are in map units.
 */
public class MapData {
    public byte[] cells;
    public int rowWidth;
    public int offsetX;
    public int offsetY;
    public Rect bounds = new Rect();
    public float[] pathPoints;
    public float[] gotoPath;
    public float[] predictPath;
    public float[] dockPosition;
    public float[] robotPosition;
    public float[] gotoTarget;
    public Region[] zones;

    public Rect getBounds() {
        return bounds;
    }

    public Rect getImageBounds() {
        return bounds;
    }

    public boolean isEmpty() {
        return cells == null || cells.length == 0;
    }

    /**
     * A map without an image is no real-time map.
     */
    public boolean isStale() {
        return isEmpty();
    }

    /**
     * Line segments (x0, y0, x1, y1, ...) joining the cleaning path's points.
     */
    public float[] getPathPoints() {
        return pathPoints;
    }

    public float[] getGotoPath() {
        return gotoPath;
    }

    public float[] getPredictPath() {
        return predictPath;
    }

    public float[] getDockPosition() {
        return dockPosition;
    }

    public float[] getRobotPosition() {
        return robotPosition;
    }

    public float[] getGotoTarget() {
        return gotoTarget;
    }

    public Region[] getZones() {
        return zones;
    }
}
