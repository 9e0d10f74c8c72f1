/*
 * Runs a render loop on its own thread that paints a map bitmap, the travelled path, the dock, a
 * robot marker, rectangular zones and a target pin onto a SurfaceView's surface, and turns touch
 * gestures into edits of that scene. UI-side calls such as the touch handlers, setPendingMapData,
 * setRobotState, zoom and switchMode change shared fields and wake the loop through notify on this
 * object's monitor. run() waits until both surfaceReady and renderPending are set, then draws a
 * frame every refreshInterval milliseconds while holding that monitor. Map positions reach the
 * screen through mapMatrix, the fit of the image into mapBounds followed by the user's pan and
 * zoom, and updateScreenPoints rebuilds every cached screen array after either part changes. The
 * view mode picks which layers and bottom text are drawn, and mode changes go through
 * ModeTransitionListener, which cross-fades paints and animates the user matrix.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.briroto.xiaomi.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Extends Thread, so start() runs run() once. Setting stopped makes the loop return at its next
 * check, and a finished thread cannot be started again.
 */
public class MapRenderThread extends Thread {
    /**
     * Width of noRealTimeMapPrompt measured with textPaint. It is set only when the prompt is
     * first loaded, and setSize compares it with the usable width to decide whether to wrap the
     * prompt.
     */
    public static float noRealTimeMapPromptWidth;
    public static final String logTag = "roborock.vacuum.s5:" + MapRenderThread.class.getSimpleName();
    /**
     * The boxed static sizes below stay null until loadDimensions fills them, once per process.
     * Any code that unboxes one of them before that throws a NullPointerException.
     */
    public static Float bottomTextLineSpace = null;
    public static Float bottomTextMargin = null;
    public static Float bottomTextMinPadding = null;
    public static int activeZoneColor = Color.parseColor("#add8ff");
    public static Integer cleanAreaCenterDelta = null;
    public static Float dashLineLong = null;
    public static Float dashSpaceLong = null;
    public static Float defaultAreaHeight = null;
    public static Float defaultAreaWidth = null;
    public static Bitmap deleteBitmap = null;
    public static Float deleteHandleHeight = null;
    public static Float deleteHandleWidth = null;
    public static int cleanAreaFillColor = Color.parseColor("#add8ff");
    public static Integer cleanAreaIndexBottomPadding = null;
    public static int indexTextColor = Color.parseColor("#add8ff");
    public static Float cleanAreaIndexTextSize = null;
    public static String cleanAreaInfoDescLongFmt = null;
    public static String cleanAreaInfoDescShortFmt = null;
    public static Float cleanAreaInfoMarginLeft = null;
    public static int cleanAreaStrokeColor = Color.parseColor("#add8ff");
    public static Bitmap scaleBitmap = null;
    public static Float scaleHandleHeight = null;
    public static Float scaleHandleWidth = null;
    public static Integer cleanAreaStrokeWidth = null;
    public static Bitmap cleanTimesBgBitmap = null;
    public static Float cleanTimesBottomMargin = null;
    public static Float cleanTimesNumberXGap = null;
    /**
     * Three scaled digit images, indexed by cleanTimes - 1 and decoded on first use by
     * getCleanTimesDigitBitmap.
     */
    public static Bitmap[] cleanTimesDigitBitmaps = new Bitmap[3];
    public static Float cleanTimesNumberHeight = null;
    public static Float cleanTimesNumberLeftMargin = null;
    public static Float cleanTimesNumberTextGap = null;
    public static Float cleanTimesNumberTopMargin = null;
    public static Float cleanTimesNumberWidth = null;
    public static Float cleanTimesRightMargin = null;
    public static int cleanTimesTextColor = Color.parseColor("#ffffff");
    public static Float cleanTimesTextSize = null;
    public static Bitmap cleanTimesXBitmap = null;
    public static Float cleanTimesXHeight = null;
    public static Float cleanTimesXWidth = null;
    public static Bitmap dockBitmap = null;
    public static Integer halfDockHeight = null;
    public static Integer halfDockWidth = null;
    public static Integer firstZExtEnd = null;
    public static Integer firstZExtStart = null;
    public static Float gotoPathStroke = null;
    public static Bitmap gotoBalloonBitmap = null;
    public static Float gotoBalloonHeight = null;
    public static Float balloonJumpHeight = null;
    public static Float balloonStep = null;
    public static Float balloonWidth = null;
    public static String gotoBottomText = null;
    public static int predictPathColor = Color.parseColor("#b2fcf404");
    public static Bitmap gotoPinBitmap = null;
    public static Float gotoPinHotRadius = null;
    public static Float gotoPinSize = null;
    public static Float predictDashLine = null;
    public static Float predictDashSpace = null;
    public static Bitmap gotoHaloBitmap = null;
    public static Float gotoHaloRadiusDelta = null;
    public static Float gotoHaloRadiusMax = null;
    public static Float locateHaloRadius = null;
    public static Bitmap locateHaloBitmap = null;
    public static Integer locatingRobotSpotRadius = null;
    public static Integer barAnimateDuration = null;
    public static int bottomTextColor = Color.parseColor("#ccffffff");
    /**
     * One renderer shared by all instances. It builds the map bitmap, the scaled backgrounds and
     * the info bars, and recycleResources tells it to release its bitmaps.
     */
    public static final MapInfoRenderer mapInfoRenderer = new MapInfoRenderer();
    public static int haloColor = Color.parseColor("#66feda7f");
    public static int robotSpotColor = Color.parseColor("#fffef118");
    public static int chargingSpotColor = Color.parseColor("#ff49ea95");
    public static Integer mapInfoBarHeight = null;
    public static int locatingHaloColor = Color.parseColor("#40ffddcc");
    public static int locatingSpotColor = Color.parseColor("#ffffffff");
    public static Integer mapPadding = null;
    public static int pathColor = Color.parseColor("#ebf7ff");
    public static int pathSleepingColor = Color.parseColor("#ffffff");
    public static Float mapPathStroke = null;
    public static int sleepingHaloColor = Color.parseColor("#e56c95ce");
    public static int sleepingSpotColor = Color.parseColor("#a6cafc");
    public static int warningHaloColor = Color.parseColor("#99fe754b");
    public static int warningSpotColor = Color.parseColor("#fffaa149");
    public static String noRealTimeMapPrompt = null;
    public static Bitmap mapBgNormalBitmap = null;
    public static Float robotHaloRadius = null;
    public static Float robotSpotRadius = null;
    public static int zoneMaskFillColor = Color.parseColor("#add8ff");
    public static int zoneMaskStrokeColor = Color.parseColor("#add8ff");
    public static Bitmap runningRobotBitmap = null;
    public static Float runningRobotHeight = null;
    public static Float runningRobotWidth = null;
    public static Integer secondZExtEnd = null;
    public static Integer secondZExtStart = null;
    public static Bitmap sleepingMapBitmap = null;
    public static Integer titlebarHeight = null;
    public static Float waitingEndHaloRadius = null;
    public static Bitmap waitingHaloBitmap = null;
    public static Float waitingStartHaloRadius = null;
    public static Bitmap sleepingZBitmap = null;
    public static int zoneIndexTextColor = Color.parseColor("#30ffff");
    public static Float zoneIndexTextSize = null;
    public static String zonedCleanBottomText = null;
    public static Integer zonedCleanBottomTextAlpha = null;
    public static Float zonedCleanBottomTextSize = null;
    public Paint pathSleepingPaint;
    public Paint gotoPathSleepingPaint;
    public Paint predictSleepingPaint;
    public Paint sleepingHaloPaint;
    public Paint sleepingSpotPaint;
    public Paint waitingHaloPaint;
    public Paint warningHaloPaint;
    public Paint warningSpotPaint;
    public Paint sleepingZPaint;
    public Paint fadePaint;
    public Paint zoneIndexPaint;
    public float textBaselineY;
    public MapInfo mapInfo;
    public ValueAnimator gotoAnimator;
    public Paint backgroundPaint;
    public RectF cleanTimesRect;
    public AccelerateDecelerateInterpolator interpolator;
    public String cleanTimesText;
    /**
     * Zones the user edits in ZONED_CLEAN. Being copy-on-write, iteration in drawZones and
     * getZonesJson runs over a snapshot, so a touch handler can add or remove a zone meanwhile
     * without breaking the loop.
     */
    public CopyOnWriteArrayList<Region> cleanZones;
    /**
     * Widths of the labels "1" to "5", measured once in initPaints so drawZoneIndex can centre a
     * label on a zone's left edge without measuring each frame.
     */
    public float[] indexTextWidths;
    public float cleanTimesHeight;
    /**
     * Fits the map image into mapBounds. computeBaseMatrix rebuilds it whenever the layout or the
     * image changes.
     */
    public Matrix baseMatrix;
    public Paint textPaint;
    public Rect mapBounds;
    public boolean drawing;
    public float cleanTimesTextAscent;
    /**
     * baseMatrix followed by userMatrix. Every screen position of map content is computed through
     * it.
     */
    public Matrix mapMatrix;
    public Paint chargingHaloPaint;
    public float cleanTimesTextWidth;
    /**
     * Pan and zoom applied after baseMatrix, so its translations are in screen pixels.
     */
    public Matrix userMatrix;
    public Paint chargingSpotPaint;
    public float cleanTimesWidth;
    public int mapHeight;
    public Matrix sleepingZMatrix;
    public Paint activeZonePaint;
    public float dashPhase;
    public Paint zoneDeletePaint;
    public boolean pinPending;
    /**
     * Robot position in screen coordinates, or null when the map data has none. The state drawers
     * then fall back to the path end or the dock.
     */
    public float[] robotScreenPos;
    /**
     * Screen y of the balloon's bottom edge during the pin drop. PinDropListener writes it on the
     * animator's thread and drawGotoPin reads it on the render thread.
     */
    public volatile float pinY;
    public int mapWidth;
    public Paint zoneFillPaint;
    public boolean animating;
    public float gotoHaloRadius;
    public Paint zoneLabelPaint;
    public boolean surfaceReady;
    public float fitTranslateX;
    public Paint zoneTextPaint;
    public boolean stopped;
    public float fitTranslateY;
    public Paint zoneStrokePaint;
    public boolean renderPending;
    public Paint zoneScalePaint;
    public Paint pathPaint;
    public Paint cleanTimesBgPaint;
    public Paint cleanTimesPaint;
    public float bottomTextFirstY;
    public Paint cleanTimesTextPaint;
    /**
     * x scale of baseMatrix, used by zoom and applyMapData to clamp the total scale.
     */
    public float baseMatrixScale;
    public Paint gotoPathPaint;
    /**
     * Scale currently held by userMatrix. Keeping it here lets zoom clamp the total scale without
     * reading the matrix back.
     */
    public float zoomFactor;
    public Paint gotoPinPaint;
    public float waitingRingStep;
    public Paint predictPaint;
    public Paint infoBarPaint;
    public Paint locatingHaloPaint;
    public Paint locatingSpotPaint;
    public Paint robotHaloPaint;
    public Paint robotSpotPaint;
    public Paint zoneMaskFillPaint;
    public Paint zoneMaskStrokePaint;
    public Paint runningRobotPaint;
    /**
     * Index into cleanZones of the zone the user has selected, or null when no zone is selected.
     */
    public Integer selectedZoneIndex = null;
    /**
     * Index of the zone whose scale handle is being dragged, or null. While it is set, onScroll
     * resizes that zone instead of moving or panning.
     */
    public Integer touchedZoneIndex = null;
    public Bitmap frameBitmap = null;
    public boolean zoneDragging = false;
    public int infoVersion = 0;
    public float[] pathPoints = null;
    /**
     * Repeat count sent with every zone. nextCleanTimes keeps it in the range 1 to 3, and
     * drawCleanTimes uses it to pick the digit image.
     */
    public volatile int cleanTimes = 1;
    public Rect dockRect = null;
    /**
     * True while the pin drop runs. The loop then repaints a frozen frame plus the pin instead of
     * the full scene.
     */
    public volatile boolean usingSnapshot = false;
    public volatile boolean pinDragging = false;
    public float[] gotoPathPoints = null;
    public PointF gotoTarget = null;
    public float[] predictPoints = null;
    /**
     * User-matrix scale that makes the map bitmap's height fill mapBounds. Mode transitions into
     * ZONED_CLEAN and GOTO zoom to it.
     */
    public float fitScale = 1.0F;
    /**
     * Inverse of mapMatrix cached during a pin drag, so each scroll event doesn't invert the
     * matrix again. onTouchUp clears it.
     */
    public Matrix gotoInverseMatrix = null;
    /**
     * userMatrix translation and scale captured when leaving MAIN. The transition back to MAIN
     * animates toward them.
     */
    public float savedTranslateX = 0.0F;
    public float savedTranslateY = 0.0F;
    public float savedScale = 1.0F;
    /**
     * Milliseconds the loop waits between frames. 50 gives at most about 20 frames a second, and
     * the pin drop lowers it to 1 for a smooth fall.
     */
    public long refreshInterval = 50L;
    public Bitmap mapBitmap = null;
    public MapData mapData = null;
    /**
     * Scratch buffer reused by every getValues call in this class. Read it right after the call
     * that fills it, because the next call overwrites it.
     */
    public float[] matrixValues = new float[9];
    /**
     * Newest map data not yet applied. getMapBitmap moves it into mapData on the drawing thread.
     */
    public MapData pendingMapData = null;
    public List<String> bottomTextLines = null;
    public Bitmap normalInfoBar = null;
    /**
     * Value of infoVersion when normalInfoBar was rendered. A lower number than infoVersion means
     * the bar is stale.
     */
    public int normalInfoBarVersion = 0;
    /**
     * Time of the previous dash update in elapsed-realtime milliseconds. 0 means no selected zone
     * has been drawn yet.
     */
    public long lastDashTime = 0L;
    public RobotState robotState = RobotState.Unknown;
    public Bitmap sleepingInfoBar = null;
    public int sleepingInfoBarVersion = 0;
    public MapCallback callback;
    public SurfaceHolder surfaceHolder;
    public Resources resources;
    public ViewMode previousMode;
    public ViewMode mode;
    /**
     * Pixels by which the info bar is pushed below the canvas bottom in drawInfoBar.
     */
    public int infoBarOffset;

    /**
     * Both mode fields start at the given mode, so the first transition has a defined previous
     * mode. loadDimensions must run before initPaints, which unboxes the static sizes.
     */
    public MapRenderThread(SurfaceView view, ViewMode mode, MapCallback callback) {
        this.callback = callback;
        surfaceHolder = view.getHolder();
        resources = view.getResources();
        this.previousMode = mode;
        this.mode = mode;
        infoBarOffset = 5;
        loadDimensions();
        initPaints();
    }

    /**
     * index must be 0, 1 or 2. The scaled bitmap is cached in the static array, so all instances
     * share it.
     */
    public final Bitmap getCleanTimesDigitBitmap(int index) {
        Bitmap[] bitmaps = cleanTimesDigitBitmaps;
        if (bitmaps[index] == null) {
            bitmaps[index] = decodeScaledBitmap(resources, getCleanTimesDigitResource(index),
                    cleanTimesNumberWidth.intValue(), cleanTimesNumberHeight.intValue());
        }
        return cleanTimesDigitBitmaps[index];
    }

    /**
     * The sleeping background and info bar are only used on the main page. Other modes keep the
     * normal look even while the robot sleeps.
     */
    public final boolean isSleepingMain() {
        return mode == ViewMode.MAIN && robotState == RobotState.Sleeping;
    }

    /**
     * Maps 0 to the first digit image, 1 to the second, and every other value to the third.
     */
    public final int getCleanTimesDigitResource(int index) {
        if (index != 0) {
            if (index != 1) {
                return R.drawable.clean_times_num_3;
            }
            return R.drawable.clean_times_num_2;
        }
        return R.drawable.clean_times_num_1;
    }

    public void onTouchDown(MotionEvent event) {
        // Only ZONED_CLEAN reacts to a press. The other modes handle their presses through
        // checkPinTouch and the gesture callbacks.
        switch (mode) {
            case ZONED_CLEAN: {
                float x = event.getX();
                float y = event.getY();
                // A press on the clean-times button advances the count and dims the button.
                // onTouchUp restores full opacity when the finger lifts over it.
                if (cleanTimesRect.contains(x, y)) {
                    nextCleanTimes();
                    cleanTimesBgPaint.setAlpha(resources.getInteger(R.integer.zoned_clean_time_on_touch_alpha));
                    return;
                }
                // Copies the zones into an array so the lookup and the index access below see one
                // fixed list.
                Region[] zones = cleanZones.toArray(new Region[cleanZones.size()]);
                Integer selected = selectedZoneIndex;
                // With nothing selected, the press selects the topmost zone under the finger, or
                // leaves the selection null if none is hit.
                if (selected == null) {
                    selectedZoneIndex = findZoneAt(x, y, zones);
                    return;
                }
                // With a zone selected, a press on its scale handle marks that zone for resizing.
                // Any other press clears the mark, and onScroll then moves, reselects or pans.
                if (zones[selected.intValue()].isOnScaleHandle(x, y)) {
                    touchedZoneIndex = selectedZoneIndex;
                    return;
                }
                touchedZoneIndex = null;
                return;
            }
            default:
                return;
        }
    }

    public Bitmap getCleanTimesXBitmap() {
        if (cleanTimesXBitmap == null) {
            cleanTimesXBitmap = decodeScaledBitmap(resources, R.drawable.clean_times_x,
                    cleanTimesXWidth.intValue(), cleanTimesXHeight.intValue());
        }
        return cleanTimesXBitmap;
    }

    /**
     * Hit test in screen space. The target is mapped to screen coordinates and compared by
     * Euclidean distance. For example, a pin at (100, 200) and a touch at (103, 204) are 5 px
     * apart, which counts as near for any hot radius above 5.
     */
    public final boolean isNearGotoPin(PointF target, float x, float y) {
        if (target == null) {
            return false;
        }
        float[] point = toScreenCoordinates(target);
        return Math.sqrt((y - point[1]) * (y - point[1]) + (x - point[0]) * (x - point[0]))
                < gotoPinHotRadius.floatValue();
    }

    public Bitmap getDockBitmap() {
        if (dockBitmap == null) {
            dockBitmap = BitmapFactory.decodeResource(resources, R.drawable.dock);
        }
        return dockBitmap;
    }

    public void onTouchUp(MotionEvent event) {
        switch (mode) {
            case ZONED_CLEAN:
                // Lifting over the clean-times button restores its alpha and returns before the
                // drag flags below are cleared.
                if (cleanTimesRect.contains(event.getX(), event.getY())) {
                    cleanTimesBgPaint.setAlpha(255);
                    return;
                }
                // Ends both zone moving and zone resizing.
                zoneDragging = false;
                touchedZoneIndex = null;
                return;
            case GOTO:
                // Ends a pin drag and drops the cached inverse, so the next drag inverts the
                // mapMatrix of that moment.
                pinDragging = false;
                gotoInverseMatrix = null;
                return;
            default:
                return;
        }
    }

    public final Bitmap getGotoBalloonBitmap() {
        if (gotoBalloonBitmap == null) {
            gotoBalloonBitmap = BitmapFactory.decodeResource(resources, R.drawable.goto_balloon);
        }
        return gotoBalloonBitmap;
    }

    /**
     * Returns null when the data has no dock. Otherwise the dock point is copied before mapping,
     * so mapData's own array is left unchanged.
     */
    public Rect computeDockRect(Matrix matrix) {
        if (mapData.getDockPosition() == null) {
            return null;
        }
        float[] point = Arrays.copyOf(mapData.getDockPosition(), mapData.getDockPosition().length);
        matrix.mapPoints(point);
        int x = (int) point[0];
        int y = (int) point[1];
        // Centres the dock image on the mapped point. For example, a point mapped to (300, 500)
        // with half sizes 20 and 15 gives Rect(280, 485, 320, 515).
        return new Rect(x - halfDockWidth.intValue(), y - halfDockHeight.intValue(),
                x + halfDockWidth.intValue(), y + halfDockHeight.intValue());
    }

    /**
     * Returns null when no target is set; otherwise a two-element array of x and y.
     */
    public JSONArray getGotoTargetJson() {
        if (this.gotoTarget == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        PointF target = this.gotoTarget;
        // The int cast applies to the coordinate before the multiplication. A target x of 12.7
        // becomes 12 and is sent as 600.
        int x = (int) target.x * 50;
        int y = (int) target.y * 50;
        array.put(x);
        array.put(y);
        return array;
    }

    /**
     * Must run after every change to userMatrix or baseMatrix, otherwise the path, dock and robot
     * stay at their old screen positions. Before the first map data it does nothing.
     */
    public void updateScreenPoints() {
        if (mapData != null) {
            updateMapMatrix();
            pathPoints = mapPoints(mapMatrix, mapData.getPathPoints());
            gotoPathPoints = mapPoints(mapMatrix, mapData.getGotoPath());
            predictPoints = mapPoints(mapMatrix, mapData.getPredictPath());
            dockRect = computeDockRect(mapMatrix);
            robotScreenPos = mapPoints(mapMatrix, mapData.getRobotPosition());
        }
    }

    // Adds a zone of default size around the screen center, shifted for each existing zone.
    public void addDefaultZone() {
        // Without map data, or when mapMatrix cannot be inverted, no zone is added.
        if (this.mapData != null) {
            Matrix inverse = new Matrix();
            // Inverting mapMatrix turns the screen centre of mapBounds into image coordinates.
            // values[0] of the inverse is image units per screen pixel, which converts the
            // on-screen default size and spacing into map units.
            if (mapMatrix.invert(inverse)) {
                float[] center = {mapBounds.centerX(), mapBounds.centerY()};
                inverse.mapPoints(center);
                inverse.getValues(matrixValues);
                float scale = matrixValues[0];
                // Each existing zone shifts the new centre by cleanAreaCenterDelta screen pixels
                // on both axes. With two zones, a delta of 40 and a scale of 0.5, the centre moves
                // 2 * 0.5 * 40 = 40 units right and 40 units down on screen, so new zones step
                // diagonally instead of stacking exactly.
                int x = (int) (center[0] + this.cleanZones.size() * scale * cleanAreaCenterDelta.intValue());
                int width = (int) (defaultAreaWidth * scale);
                int height = (int) (defaultAreaHeight * scale);
                float zoneWidth = width;
                float zoneHeight = height;
                // Converts with the same offsets and vertical flip as toMapCoordinates, so map y
                // grows upward. The x argument is the centre minus half the width, and the y
                // argument is the centre plus half the height.
                cleanZones.add(new Region(x + (mapData.offsetX + mapData.getImageBounds().left) - zoneWidth / 2.0F,
                        mapData.offsetY + mapData.getImageBounds().bottom
                                - (int) (center[1] + this.cleanZones.size() * scale * cleanAreaCenterDelta.intValue())
                                - 1 + zoneHeight / 2.0F, zoneWidth, zoneHeight));
                // The new zone is the last element, so it becomes the selected one and shows its
                // handles.
                selectedZoneIndex = new Integer(this.cleanZones.size() - 1);
            }
        }
    }

    public Bitmap getGotoPinBitmap() {
        if (gotoPinBitmap == null) {
            gotoPinBitmap = BitmapFactory.decodeResource(resources, R.drawable.goto_pin);
        }
        return gotoPinBitmap;
    }

    /**
     * Returns null for null input. Otherwise it maps a copy, so the arrays held by MapData keep
     * their map coordinates.
     */
    public float[] mapPoints(Matrix matrix, float[] points) {
        if (points == null) {
            return null;
        }
        float[] mapped = Arrays.copyOf(points, points.length);
        matrix.mapPoints(mapped);
        return mapped;
    }

    /**
     * Adds the image offsets to x and flips y against the image bottom. With offsetY 0, bottom 100
     * and screen-image y 30, the map y is 100 - 30 - 1 = 69, and toScreenCoordinates turns 69 back
     * into 30.
     */
    public PointF toMapCoordinates(PointF point) {
        return new PointF(point.x + mapData.offsetX + mapData.getImageBounds().left,
                mapData.offsetY + mapData.getImageBounds().bottom - point.y - 1.0F);
    }

    public Bitmap getGotoHaloBitmap() {
        if (gotoHaloBitmap == null) {
            gotoHaloBitmap = BitmapFactory.decodeResource(resources, R.drawable.goto_target_compete_halo);
        }
        return gotoHaloBitmap;
    }

    /**
     * dx and dy are applied directly as screen-pixel translations; x and y are the current finger
     * position.
     */
    public void onScroll(float dx, float dy, float x, float y) {
        switch (mode) {
            case ZONED_CLEAN: {
                // Resizing converts the finger position to map coordinates and passes it to the
                // zone as the new handle position. If mapMatrix cannot be inverted, the event is
                // ignored.
                if (touchedZoneIndex != null) {
                    Matrix inverse = new Matrix();
                    if (mapMatrix.invert(inverse)) {
                        float[] point = {x, y};
                        inverse.mapPoints(point);
                        float mapX = point[0] + this.mapData.getImageBounds().left;
                        point[0] = mapX + mapData.offsetX;
                        point[1] = mapData.offsetY + mapData.getImageBounds().bottom - point[1] - 1.0F;
                        this.cleanZones.get(touchedZoneIndex).resize(point[0], point[1]);
                    }
                    return;
                }
                Integer selected = this.selectedZoneIndex;
                if (selected != null) {
                    Region zone = this.cleanZones.get(selected);
                    if (zoneDragging) {
                        // Screen deltas are divided by the scale to get map units, and dy is
                        // negated because map y grows upward. For example, dx 30 and dy -20 at
                        // scale 2 move the zone by (15, 10).
                        mapMatrix.getValues(matrixValues);
                        float scale = matrixValues[0];
                        zone.move(dx / scale, -(dy / scale));
                        return;
                    }
                    // A scroll starting inside the selected zone only arms dragging. The zone
                    // moves from the next scroll event on.
                    if (zone.containsPoint(x, y)) {
                        zoneDragging = true;
                        return;
                    }
                    // A scroll starting outside the selected zone selects whatever zone is under
                    // the finger, possibly none, without panning the map.
                    this.selectedZoneIndex = findZoneAt(x, y, cleanZones.toArray(new Region[cleanZones.size()]));
                    return;
                }
                // With no zone selected, the gesture pans the map.
                userMatrix.postTranslate(dx, dy);
                updateScreenPoints();
                return;
            }
            case GOTO: {
                // While the pin is dragged, the gesture moves the target instead of the map.
                // During the drop animation (usingSnapshot), dragging is ignored and the map pans.
                if (pinDragging && !usingSnapshot) {
                    float[] point = {x, y};
                    if (this.gotoInverseMatrix == null) {
                        Matrix matrix = this.gotoInverseMatrix = new Matrix();
                        mapMatrix.invert(matrix);
                    }
                    Matrix inverse = this.gotoInverseMatrix;
                    if (inverse != null) {
                        inverse.mapPoints(point);
                        // Truncates to whole map units. A position outside 0 to 1024 on either
                        // axis leaves gotoTarget at its last valid spot.
                        float mapX = (int) (point[0] + mapData.offsetX + mapData.getImageBounds().left);
                        float mapY = (int) (mapData.offsetY + mapData.getImageBounds().bottom - point[1] - 1.0F);
                        if (isValidX(mapX) && isValidY(mapY)) {
                            gotoTarget = new PointF(mapX, mapY);
                        }
                    }
                    return;
                }
                userMatrix.postTranslate(dx, dy);
                updateScreenPoints();
                return;
            }
            case MAIN:
            case HISTORY: {
                userMatrix.postTranslate(dx, dy);
                updateScreenPoints();
                return;
            }
            default:
                return;
        }
    }

    // Linear ping-pong between from and to over the given period.
    public float oscillate(float from, float to, int period) {
        // Linear triangle wave. For period 2000, elapsed 500 gives progress 0.5 and a value
        // halfway between from and to. Elapsed 1500 gives 2 - 1.5 = 0.5, the same point on the way
        // back.
        float elapsed = (int) (SystemClock.elapsedRealtime() % period);
        float half = period / 2.0F;
        float progress = elapsed / half;
        return (!(elapsed < half) ? 2.0F - progress : progress) * (to - from) + from;
    }

    public final Bitmap getLocateHaloBitmap() {
        if (locateHaloBitmap == null) {
            locateHaloBitmap = BitmapFactory.decodeResource(resources, R.drawable.main_page_get_status_halo);
        }
        return locateHaloBitmap;
    }

    public void drawFrame() {
        // lockCanvas returns null when no surface is available. The frame is then skipped without
        // drawing.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            draw(canvas, false);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    // Eased ping-pong between from and to over the given period.
    public float oscillateSmooth(float from, float to, int period, int delay) {
        // Same triangle as oscillate, but each half goes through the accelerate-decelerate curve.
        // It starts and ends slowly near from and to.
        float elapsed = SystemClock.elapsedRealtime() % period;
        float half = period / 2.0F;
        return (elapsed < half ? interpolator.getInterpolation(elapsed / half)
                : 1.0F - interpolator.getInterpolation(elapsed / half - 1.0F)) * (to - from) + from;
    }

    public final Bitmap getMapBitmap() {
        // Pending data is applied here, on the thread that draws. mapData is set before
        // applyMapData because layoutMap reads this.mapData rather than the argument.
        MapData pending = this.pendingMapData;
        if (pending != null) {
            mapData = pending;
            applyMapData(pending);
            this.pendingMapData = null;
        }
        return mapBitmap;
    }

    public final boolean isValidX(float x) {
        // Inclusive bounds, so both 0 and 1024 are valid.
        return x >= 0.0F && x <= 1024.0F;
    }

    public void updateMapMatrix() {
        // Built under the monitor because ModeTransitionListener resets and rewrites userMatrix
        // while holding the same lock.
        synchronized (this) {
            mapMatrix.reset();
            mapMatrix.postConcat(baseMatrix);
            mapMatrix.postConcat(userMatrix);
        }
    }

    public MapData getCurrentMapData() {
        // Pending data is newer than mapData, so callers get it first.
        MapData pending = this.pendingMapData;
        return pending == null ? mapData : pending;
    }

    public final boolean isValidY(float y) {
        return y >= 0.0F && y <= 1024.0F;
    }

    public void resetZoom(MotionEvent event) {
        // A null event always resets. A double tap on the clean-times button does not reset the
        // zoom. The notify call requires the caller to hold this object's monitor, otherwise it
        // throws IllegalMonitorStateException.
        if (event == null || !cleanTimesRect.contains(event.getX(), event.getY())) {
            resetUserMatrix();
            renderPending = true;
            notify();
        }
    }

    public final float getScale(Matrix matrix) {
        // Returns the x scale entry and overwrites matrixValues.
        matrix.getValues(matrixValues);
        return matrixValues[0];
    }

    public int getZoneCount() {
        return cleanZones.size();
    }

    public Bitmap getMapBgNormalBitmap() {
        // Scaled to the view size. It stays cached in a static field, so a later size change keeps
        // the first size until recycleResources clears it.
        if (mapBgNormalBitmap == null) {
            mapBgNormalBitmap = mapInfoRenderer.loadScaledBitmap(resources, R.drawable.map_bg_normal, mapWidth, mapHeight);
        }
        return mapBgNormalBitmap;
    }

    public void computeBaseMatrix() {
        // Maps the image size onto mapBounds inset by mapPadding, keeping the aspect ratio and
        // centring. A 500 by 400 image in an inset area of 1000 by 1600 gets scale min(2, 4) = 2
        // and is centred vertically.
        Rect bounds = mapData.getImageBounds();
        (baseMatrix = new Matrix())
                .setRectToRect(new RectF(0.0F, 0.0F, bounds.width(), bounds.height()),
                        new RectF(mapBounds.left + mapPadding.intValue(), mapBounds.top + mapPadding.intValue(),
                                mapBounds.right - mapPadding.intValue(), mapBounds.bottom - mapPadding.intValue()),
                        Matrix.ScaleToFit.CENTER);
        baseMatrixScale = getScale(baseMatrix);
    }

    public Bitmap getNormalInfoBar() {
        // Renders again when no bar exists yet or when setMapInfo has bumped infoVersion since the
        // last render.
        if (normalInfoBar == null || normalInfoBarVersion < infoVersion) {
            normalInfoBarVersion = infoVersion;
            normalInfoBar = mapInfoRenderer.drawInfoBar(mapWidth, mapHeight, getMapBgNormalBitmap(), resources, mapInfo);
        }
        return normalInfoBar;
    }

    public void applyMapData(MapData data) {
        // The old bitmap is recycled only after the new one is rendered and installed. If
        // renderMap returns null, the old bitmap and layout stay as they were.
        Bitmap oldBitmap = this.mapBitmap;
        if ((this.mapBitmap = MapInfoRenderer.renderMap(data, robotState, mode)) != null) {
            if (this.mapBounds != null) {
                // Layout runs only after setSize has created mapBounds; otherwise setSize lays the
                // map out later.
                layoutMap();
                // mapRadius scales the bitmap height by baseMatrix, so fitScale is the extra zoom
                // that makes the image height fill mapBounds. An 800 px image scaled by 1.5 to
                // 1200 px, in bounds 1800 px high, gives fitScale 1.5.
                float scale = fitScale = this.mapBounds.height() / baseMatrix.mapRadius(this.mapBitmap.getHeight());
                float baseScale = this.baseMatrixScale;
                float fullScale = scale * baseScale;
                float maxScale = 20.0F;
                // The total scale is capped at 20, or at baseScale when the base fit alone exceeds
                // 20. With baseScale 4 and fitScale 6, the total 24 is cut back to fitScale 20 / 4
                // = 5.
                if (baseScale > 20.0F) {
                    maxScale = baseScale;
                }
                if (fullScale > maxScale) {
                    fitScale = maxScale / baseScale;
                }
                // Grows mapBounds by fitScale around its own centre. For bounds (0, 100, 1000,
                // 1900) and fitScale 2, the target is (-500, -800, 1500, 2800), and the
                // rect-to-rect matrix gives translations of -500 and -1000. The transition later
                // writes these into userMatrix.
                float width = fitScale * this.mapBounds.width();
                float height = fitScale * this.mapBounds.height();
                float left = mapBounds.left - (width - mapBounds.width()) / 2.0F;
                float top = mapBounds.top - (height - mapBounds.height()) / 2.0F;
                RectF target = new RectF(left, top, width + left, height + top);
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(this.mapBounds), target, Matrix.ScaleToFit.CENTER);
                matrix.getValues(this.matrixValues);
                fitTranslateX = matrixValues[2];
                fitTranslateY = matrixValues[5];
            }
            callback.onMapLoaded();
            // A target stored in the data is converted to map coordinates and becomes the current
            // goto target. onGotoTargetSet is called just before gotoTarget is assigned.
            if (data.getGotoTarget() != null) {
                callback.onGotoTargetSet();
                gotoTarget = toMapCoordinates(new PointF(data.getGotoTarget()[0], data.getGotoTarget()[1]));
            }
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }

    public RobotState getRobotState() {
        return robotState;
    }

    public final void drawChargingRobot(Canvas canvas, float x, float y) {
        // The halo pulses linearly between the spot radius and the halo radius every 2 seconds,
        // behind a solid spot.
        canvas.drawCircle(x, y, oscillate(robotSpotRadius, robotHaloRadius, 2000), chargingHaloPaint);
        canvas.drawCircle(x, y, robotSpotRadius, chargingSpotPaint);
    }

    public Bitmap getRunningRobotBitmap() {
        if (runningRobotBitmap == null) {
            runningRobotBitmap = BitmapFactory.decodeResource(resources, R.drawable.running_robot);
        }
        return runningRobotBitmap;
    }

    public void drawGotoPin(Canvas canvas, float x, float y) {
        // The pin image is a square of gotoPinSize centred on the target.
        canvas.drawBitmap(getGotoPinBitmap(), null,
                new RectF(x - gotoPinSize.floatValue() / 2.0F, y - gotoPinSize.floatValue() / 2.0F,
                        gotoPinSize.floatValue() / 2.0F + x, gotoPinSize.floatValue() / 2.0F + y), gotoPinPaint);
        Bitmap bitmap;
        RectF rect;
        // During the drop, the balloon's bottom follows pinY until pinY reaches the pin's y. From
        // then on, the balloon rests with its bottom at the pin.
        if (usingSnapshot) {
            bitmap = getGotoBalloonBitmap();
            rect = pinY >= y
                    ? new RectF(x - balloonWidth.floatValue() / 2.0F, y - gotoBalloonHeight.floatValue(),
                            balloonWidth.floatValue() / 2.0F + x, y)
                    : new RectF(x - balloonWidth.floatValue() / 2.0F, pinY - gotoBalloonHeight.floatValue(),
                            balloonWidth.floatValue() / 2.0F + x, pinY);
        } else if (pinDragging) {
            // While dragged, the balloon is lifted by balloonJumpHeight above its resting place.
            bitmap = getGotoBalloonBitmap();
            rect = new RectF(x - balloonWidth.floatValue() / 2.0F,
                    y - gotoBalloonHeight.floatValue() - balloonJumpHeight.floatValue(),
                    balloonWidth.floatValue() / 2.0F + x, y - balloonJumpHeight.floatValue());
        } else {
            bitmap = getGotoBalloonBitmap();
            rect = new RectF(x - balloonWidth.floatValue() / 2.0F, y - gotoBalloonHeight.floatValue(),
                    balloonWidth.floatValue() / 2.0F + x, y);
        }
        canvas.drawBitmap(bitmap, null, rect, gotoPinPaint);
    }

    public final Bitmap getMapBgSleepingBitmap() {
        if (sleepingMapBitmap == null) {
            sleepingMapBitmap = mapInfoRenderer.loadScaledBitmap(resources, R.drawable.map_bg_sleeping, mapWidth, mapHeight);
        }
        return sleepingMapBitmap;
    }

    public final void drawLocatingRobot(Canvas canvas, float x, float y) {
        // Eased pulse from 0 to locateHaloRadius and back every 6 seconds, drawn over a square
        // spot with half-side locatingRobotSpotRadius.
        float radius = oscillateSmooth(0.0F, locateHaloRadius, 6000, 1000);
        canvas.drawRect(new Rect((int) (x - locatingRobotSpotRadius.intValue()),
                (int) (y - locatingRobotSpotRadius.intValue()), (int) (locatingRobotSpotRadius.intValue() + x),
                (int) (locatingRobotSpotRadius.intValue() + y)), locatingSpotPaint);
        canvas.drawBitmap(getLocateHaloBitmap(), null, new RectF(x - radius, y - radius, x + radius, radius + y),
                locatingHaloPaint);
    }

    public final Bitmap getSleepingInfoBar() {
        Bitmap oldBitmap = this.sleepingInfoBar;
        // A cached bar that is still current is returned as it is, so nothing gets recycled.
        // Otherwise a new bar is rendered and the previous one is recycled after the swap.
        if (oldBitmap != null && sleepingInfoBarVersion >= infoVersion) {
            oldBitmap = null;
        } else {
            sleepingInfoBarVersion = infoVersion;
            this.sleepingInfoBar = mapInfoRenderer.drawInfoBar(mapWidth, mapHeight, getMapBgSleepingBitmap(),
                    resources, mapInfo);
        }
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        return this.sleepingInfoBar;
    }

    public void drawRunningRobot(Canvas canvas, float x, float y) {
        // Centres the robot image on the point at its configured width and height.
        canvas.drawBitmap(getRunningRobotBitmap(), null,
                new RectF(x - runningRobotWidth.floatValue() / 2.0F, y - runningRobotHeight.floatValue() / 2.0F,
                        runningRobotWidth.floatValue() / 2.0F + x, runningRobotHeight.floatValue() / 2.0F + y),
                runningRobotPaint);
    }

    public Bitmap getWaitingHaloBitmap() {
        if (waitingHaloBitmap == null) {
            waitingHaloBitmap = BitmapFactory.decodeResource(resources, R.drawable.main_page_waiting_halo);
        }
        return waitingHaloBitmap;
    }

    public final void drawSleepingRobot(Canvas canvas, float x, float y) {
        // Two Z images rise from the robot. The first starts at the spot edge and grows from scale
        // 1 to 1.5; the second starts at the halo edge and grows from 0.5 to 1.
        canvas.drawCircle(x, y, robotHaloRadius, sleepingHaloPaint);
        canvas.drawCircle(x, y, robotSpotRadius, sleepingSpotPaint);
        drawSleepingZ(canvas, x, y, robotSpotRadius, firstZExtStart, firstZExtEnd, 1.0F, 1.5F);
        drawSleepingZ(canvas, x, y, robotHaloRadius, secondZExtStart, secondZExtEnd, 0.5F, 1.0F);
    }

    public Bitmap getSleepingZBitmap() {
        if (sleepingZBitmap == null) {
            sleepingZBitmap = BitmapFactory.decodeResource(resources, R.drawable.sleeping_z);
        }
        return sleepingZBitmap;
    }

    public final void drawWaitingRobot(Canvas canvas, float x, float y) {
        drawRunningRobot(canvas, x, y);
        // In each 1.5 s cycle, the first 300 ms show only the robot. Over the remaining 1200 ms,
        // rings expand along the eased curve from the start radius toward the end radius and fade
        // from opaque to transparent.
        float elapsed = SystemClock.elapsedRealtime() % 1500L;
        if (elapsed >= 300.0F) {
            float progress = interpolator.getInterpolation((elapsed - 300.0F) / 1200.0F);
            float remaining = 1.0F - progress;
            int alpha = (int) (255.0F * remaining);
            float radius = remaining * waitingStartHaloRadius + waitingEndHaloRadius * progress;
            // Draws rings inward from the current radius in steps of waitingRingStep, and always
            // at least one ring. With a start radius of 10 and an end radius of 30, the step is
            // 10: at progress 1 the rings are 30 and 20, and at progress 0.5 only the ring at 20
            // is drawn.
            do {
                RectF rect = new RectF(x - radius, y - radius, x + radius, y + radius);
                waitingHaloPaint.setAlpha(alpha);
                canvas.drawBitmap(getWaitingHaloBitmap(), null, rect, waitingHaloPaint);
                radius -= waitingRingStep;
            } while (radius > waitingStartHaloRadius);
        }
    }

    /**
     * Each zone becomes [left, bottom, right, posY, cleanTimes], with coordinates multiplied by 50
     * and truncated after the multiplication. Every zone carries the same shared repeat count.
     */
    public JSONArray getZonesJson() {
        JSONArray array = new JSONArray();
        for (Region zone : cleanZones) {
            JSONArray zoneArray = new JSONArray();
            zoneArray.put((int) (zone.posX * 50.0F));
            zoneArray.put((int) (zone.getBottom() * 50.0F));
            zoneArray.put((int) (zone.getRight() * 50.0F));
            zoneArray.put((int) (zone.posY * 50.0F));
            zoneArray.put(cleanTimes);
            array.put(zoneArray);
        }
        return array;
    }

    public final void drawWarningRobot(Canvas canvas, float x, float y) {
        // Same pulse as the charging marker, with the warning colours.
        canvas.drawCircle(x, y, oscillate(robotSpotRadius, robotHaloRadius, 2000), warningHaloPaint);
        canvas.drawCircle(x, y, robotSpotRadius, warningSpotPaint);
    }

    /**
     * The drop animation counts as no drag, so a drag is only reported while the live scene is
     * drawn.
     */
    public boolean isDraggingGotoPin() {
        return mode == ViewMode.GOTO && pinDragging && !usingSnapshot;
    }

    /**
     * Paints back to front: background, map, path, dock, robot marker, zone layers, mode overlays,
     * and last the bottom bar or text. snapshot leaves out the goto pin, so the pin drop can draw
     * a moving pin over a frozen frame.
     */
    public void draw(Canvas canvas, boolean snapshot) {
        drawBackground(canvas);
        // Until map data (applied or pending) and mapBounds exist, only the background is drawn.
        if ((mapData != null || pendingMapData != null) && mapBounds != null) {
            drawMap(canvas);
            drawPath(canvas);
            // When the robot is Charged or Charging, the dock image is skipped and the robot
            // marker is drawn at the dock centre instead.
            if (dockRect != null) {
                switch (robotState) {
                    case Charged:
                    case Charging:
                        break;
                    default:
                        drawDock(canvas);
                        break;
                }
            }
            // Every state without its own drawer falls back to drawDefaultState, which draws the
            // idle marker at the robot, path end or dock.
            switch (robotState) {
                case Charged:
                case Unknown:
                case Preparing:
                case Spotting:
                case Controlling:
                    drawIdleState(canvas);
                    break;
                case Charging:
                    drawChargingState(canvas);
                    break;
                case Running:
                case ZonedClean:
                case RoomClean:
                    drawRunningState(canvas);
                    break;
                case Waiting:
                    drawWaitingState(canvas);
                    break;
                case Sleeping:
                    drawSleepingState(canvas);
                    break;
                case Warning:
                    drawWarningState(canvas);
                    break;
                case Locating:
                    drawLocatingState(canvas);
                    break;
                default:
                    drawDefaultState(canvas);
                    break;
            }
            ViewMode currentMode;
            // The zones stored with the map data are shown as masks in MAIN and HISTORY, and
            // during any transition so they can fade.
            if (animating || (currentMode = this.mode) == ViewMode.MAIN || currentMode == ViewMode.HISTORY) {
                drawCurrentZones(canvas);
            }
            // Outside a transition, ZONED_CLEAN draws the editable zones and GOTO the goto path,
            // prediction and pin. During a transition, the next switch takes over.
            if (!animating) {
                switch (this.mode) {
                    case ZONED_CLEAN:
                        drawZones(canvas);
                        break;
                    case GOTO:
                        drawGotoPath(canvas);
                        drawPredictPath(canvas);
                        if (!snapshot) {
                            drawGotoTarget(canvas);
                        }
                        break;
                    default:
                        break;
                }
            }
            // This switch runs during a transition and, outside one, in MAIN (the switch above draws
            // ZONED_CLEAN and GOTO). During one, mode holds the target and previousMode the mode being
            // left. Layers of the mode being left keep drawing while ModeTransitionListener fades them.
            if (animating || this.mode == ViewMode.MAIN) switch (this.mode) {
                case ZONED_CLEAN:
                    drawZones(canvas);
                    break;
                case GOTO:
                    drawPredictPath(canvas);
                    if (!snapshot) {
                        drawGotoTarget(canvas);
                    }
                    break;
                case MAIN:
                    if (previousMode != ViewMode.ZONED_CLEAN) {
                        drawPredictPath(canvas);
                        drawGotoTarget(canvas);
                        break;
                    }
                    drawZones(canvas);
                    break;
                default:
                    break;
            }
        }
        // During a transition, the info bar is drawn except for HISTORY, together with the bottom
        // text of the editing mode being entered or left. Alphas set by the listener make one fade
        // in as the other fades out.
        if (animating) {
            if (this.mode != ViewMode.HISTORY) {
                drawInfoBar(canvas);
            }
            switch (this.mode) {
                case ZONED_CLEAN:
                    drawZonedCleanText(canvas);
                    return;
                case GOTO:
                    drawGotoText(canvas);
                    return;
                case MAIN:
                    if (previousMode == ViewMode.ZONED_CLEAN) {
                        drawZonedCleanText(canvas);
                        return;
                    }
                    drawGotoText(canvas);
                    return;
                default:
                    return;
            }
        }
        // Outside a transition, each editing mode shows its hint text, MAIN the info bar, and
        // HISTORY no bottom element.
        switch (this.mode) {
            case ZONED_CLEAN:
                drawZonedCleanText(canvas);
                return;
            case GOTO:
                drawGotoText(canvas);
                return;
            case MAIN:
                drawInfoBar(canvas);
                return;
            default:
                return;
        }
    }

    /**
     * Restarts the growing halo at the end of the goto path, which drawGotoTarget then expands
     * frame by frame up to its maximum.
     */
    public void resetGotoHalo() {
        gotoHaloRadius = 0.0F;
    }

    public void drawBackground(Canvas canvas) {
        canvas.drawBitmap(isSleepingMain() ? getMapBgSleepingBitmap() : getMapBgNormalBitmap(), 0.0F, 0.0F,
                backgroundPaint);
    }

    // Cycles the clean count through 1, 2, 3.
    public void nextCleanTimes() {
        // Wraps after 3. From 3, the increment gives 4, 4 % 4 is 0, and 0 is turned into 1.
        cleanTimes = ++cleanTimes % 4;
        if (cleanTimes == 0) {
            cleanTimes = 1;
        }
    }

    /**
     * A robot on charge is drawn at the dock centre when a dock is known; otherwise at the robot
     * position, and failing that at the end of the path. Without any of these, nothing is drawn.
     */
    public final void drawChargingState(Canvas canvas) {
        Rect dock = this.dockRect;
        float x;
        float y;
        if (dock != null) {
            x = dock.centerX();
            y = this.dockRect.centerY();
        } else {
            float[] robot = this.robotScreenPos;
            if (robot != null) {
                drawChargingRobot(canvas, robot[0], robot[1]);
                return;
            }
            float[] path = this.pathPoints;
            if (path == null || path.length < 2) {
                return;
            }
            x = getLastPathX();
            y = getLastPathY();
        }
        drawChargingRobot(canvas, x, y);
    }

    public void initPaints() {
        // Resets the loop flags so run() waits for setSize and the surface callbacks before
        // drawing.
        stopped = false;
        drawing = true;
        renderPending = false;
        surfaceReady = false;
        mapInfo = new MapInfo();
        (backgroundPaint = new Paint()).setDither(true);
        (infoBarPaint = new Paint()).setDither(true);
        (zoneStrokePaint = new Paint()).setStyle(Paint.Style.STROKE);
        zoneStrokePaint.setColor(cleanAreaStrokeColor);
        zoneStrokePaint.setStrokeWidth(cleanAreaStrokeWidth.intValue());
        (zoneFillPaint = new Paint()).setStyle(Paint.Style.FILL);
        zoneFillPaint.setColor(cleanAreaFillColor);
        (activeZonePaint = new Paint(zoneStrokePaint)).setColor(activeZoneColor);
        dashPhase = 0.0F;
        // Dash phase starts at 0. drawZones advances it over time so the selected zone's border
        // appears to move.
        setDashEffect(activeZonePaint, dashLineLong, dashSpaceLong, dashPhase);
        (pathPaint = new Paint()).setStrokeWidth(mapPathStroke);
        pathPaint.setColor(pathColor);
        (pathSleepingPaint = new Paint()).setStrokeWidth(mapPathStroke);
        pathSleepingPaint.setColor(pathSleepingColor);
        (gotoPathPaint = new Paint()).setStrokeWidth(mapPathStroke);
        gotoPathPaint.setColor(pathColor);
        (gotoPathSleepingPaint = new Paint()).setStrokeWidth(mapPathStroke);
        gotoPathSleepingPaint.setColor(pathSleepingColor);
        (predictPaint = new Paint()).setAntiAlias(true);
        predictPaint.setStrokeWidth(gotoPathStroke);
        predictPaint.setColor(predictPathColor);
        setDashEffect(predictPaint, predictDashLine, predictDashSpace, 0.0F);
        (predictSleepingPaint = new Paint()).setAntiAlias(true);
        predictSleepingPaint.setStrokeWidth(mapPathStroke);
        predictSleepingPaint.setColor(predictPathColor);
        setDashEffect(predictSleepingPaint, predictDashLine, predictDashSpace, 0.0F);
        (robotSpotPaint = new Paint()).setAntiAlias(true);
        robotSpotPaint.setColor(robotSpotColor);
        (robotHaloPaint = new Paint()).setAntiAlias(true);
        robotHaloPaint.setColor(haloColor);
        (textPaint = new Paint()).setAntiAlias(true);
        textPaint.setTextSize(zonedCleanBottomTextSize);
        textPaint.setColor(bottomTextColor);
        // The hint text and prompt share this paint. ModeTransitionListener later overrides its
        // alpha with the inverse fade.
        textPaint.setAlpha(zonedCleanBottomTextAlpha);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (zonedCleanBottomText == null) {
            zonedCleanBottomText = resources.getString(R.string.zoned_clean_bottom_text);
        }
        if (noRealTimeMapPrompt == null) {
            // The prompt and its width are static and set only once per process, with the text
            // size of the first instance.
            String prompt = noRealTimeMapPrompt = resources.getString(R.string.no_real_time_map_prompt);
            MapRenderThread.noRealTimeMapPromptWidth = textPaint.measureText(prompt);
        }
        (zoneMaskStrokePaint = new Paint()).setStyle(Paint.Style.STROKE);
        zoneMaskStrokePaint.setColor(zoneMaskStrokeColor);
        // Alpha 76 of 255 is about 30 %, the same fraction setMainAlpha applies to the zone masks.
        zoneMaskStrokePaint.setAlpha(76);
        zoneMaskStrokePaint.setStrokeWidth(cleanAreaStrokeWidth.intValue());
        (zoneMaskFillPaint = new Paint()).setStyle(Paint.Style.FILL);
        zoneMaskFillPaint.setColor(zoneMaskFillColor);
        zoneMaskFillPaint.setAlpha(76);
        (fadePaint = new Paint()).setDither(true);
        (zoneIndexPaint = new Paint()).setColor(zoneIndexTextColor);
        zoneIndexPaint.setTextSize(zoneIndexTextSize);
        if (gotoBottomText == null) {
            gotoBottomText = resources.getString(R.string.goto_bottom_text);
        }
        (locatingSpotPaint = new Paint()).setAntiAlias(true);
        locatingSpotPaint.setColor(locatingSpotColor);
        locatingSpotPaint.setStyle(Paint.Style.FILL);
        (locatingHaloPaint = new Paint()).setAntiAlias(true);
        locatingHaloPaint.setColor(locatingHaloColor);
        (sleepingSpotPaint = new Paint()).setAntiAlias(true);
        sleepingSpotPaint.setColor(sleepingSpotColor);
        sleepingSpotPaint.setStyle(Paint.Style.FILL);
        (sleepingHaloPaint = new Paint()).setAntiAlias(true);
        sleepingHaloPaint.setColor(sleepingHaloColor);
        sleepingHaloPaint.setStyle(Paint.Style.FILL);
        (chargingSpotPaint = new Paint()).setAntiAlias(true);
        chargingSpotPaint.setColor(chargingSpotColor);
        chargingSpotPaint.setStyle(Paint.Style.FILL);
        (chargingHaloPaint = new Paint()).setAntiAlias(true);
        chargingHaloPaint.setColor(haloColor);
        chargingHaloPaint.setStyle(Paint.Style.FILL);
        (warningSpotPaint = new Paint()).setAntiAlias(true);
        warningSpotPaint.setColor(warningSpotColor);
        warningSpotPaint.setStyle(Paint.Style.FILL);
        (warningHaloPaint = new Paint()).setAntiAlias(true);
        warningHaloPaint.setColor(warningHaloColor);
        warningHaloPaint.setStyle(Paint.Style.FILL);
        sleepingZMatrix = new Matrix();
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        zoomFactor = 1.0F;
        mapMatrix = new Matrix();
        cleanZones = new CopyOnWriteArrayList<>();
        (this.zoneTextPaint = new Paint()).setColor(indexTextColor);
        this.zoneTextPaint.setTextSize(cleanAreaIndexTextSize);
        // One width per label "1" to "5", which limits drawZoneIndex to those five labels.
        this.indexTextWidths = new float[5];
        for (int index = 0; index < 5; index++) {
            indexTextWidths[index] = zoneTextPaint.measureText(String.valueOf(index + 1));
        }
        (zoneLabelPaint = new Paint()).setDither(true);
        (zoneDeletePaint = new Paint()).setDither(true);
        zoneDeletePaint.setAntiAlias(true);
        (zoneScalePaint = new Paint()).setDither(true);
        zoneScalePaint.setAntiAlias(true);
        cleanTimesBgPaint = new Paint();
        cleanTimesWidth = resources.getDimension(R.dimen.clean_times_width);
        cleanTimesHeight = resources.getDimension(R.dimen.clean_times_height);
        cleanTimesText = resources.getString(R.string.clean_times_text);
        (cleanTimesTextPaint = new Paint()).setTextSize(cleanTimesTextSize);
        cleanTimesTextPaint.setColor(cleanTimesTextColor);
        cleanTimesTextWidth = cleanTimesTextPaint.measureText(cleanTimesText);
        cleanTimesTextAscent = -cleanTimesTextPaint.ascent();
        (cleanTimesPaint = new Paint()).setColor(cleanTimesTextColor);
        (gotoPinPaint = new Paint()).setAntiAlias(true);
        (sleepingZPaint = new Paint()).setAntiAlias(true);
        interpolator = new AccelerateDecelerateInterpolator();
        // Half the distance between the start and end halo radii, so drawWaitingRobot shows at
        // most two rings.
        waitingRingStep = (waitingEndHaloRadius - waitingStartHaloRadius) / 2.0F;
        (waitingHaloPaint = new Paint()).setAntiAlias(true);
        // Starts at the maximum so no goto halo is drawn until resetGotoHalo sets the radius to 0.
        gotoHaloRadius = gotoHaloRadiusMax;
        (runningRobotPaint = new Paint()).setAntiAlias(true);
    }

    public void drawZoneIndex(Canvas canvas, int index, Region zone) {
        // index is 1-based and must be 1 to 5, because indexTextWidths holds five widths.
        String text = String.valueOf(index);
        float left = zone.getMappedRect().left;
        int position = index - 1;
        // Centres the label horizontally on the zone's left edge and sets its baseline
        // cleanAreaIndexBottomPadding pixels above the top edge.
        canvas.drawText(text, left - indexTextWidths[position] / 2.0F,
                zone.getMappedRect().top - cleanAreaIndexBottomPadding.intValue(), zoneTextPaint);
        Integer selected = this.selectedZoneIndex;
        // Only the selected zone shows the delete and scale handles, placed by the zone from the
        // given sizes.
        if (selected != null && position == selected.intValue()) {
            canvas.drawBitmap(getDeleteBitmap(), null,
                    zone.getDeleteHandleRect(deleteHandleWidth.floatValue(), deleteHandleHeight.floatValue()),
                    zoneDeletePaint);
            canvas.drawBitmap(getScaleBitmap(), null,
                    zone.getScaleHandleRect(scaleHandleWidth.floatValue(), scaleHandleHeight.floatValue()),
                    zoneScalePaint);
        }
    }

    public void loadDimensions() {
        // Each value is read only while its static field is still null, so the first instance's
        // resources fill them for the whole process and later instances reuse them.
        if (bottomTextMargin == null) {
            bottomTextMargin = resources.getDimension(R.dimen.map_bottom_text_bottom_margin);
        }
        if (mapInfoBarHeight == null) {
            mapInfoBarHeight = resources.getDimensionPixelSize(R.dimen.map_info_bar_height);
        }
        if (titlebarHeight == null) {
            titlebarHeight = resources.getDimensionPixelSize(R.dimen.titlebar_height);
        }
        if (gotoHaloRadiusMax == null) {
            gotoHaloRadiusMax = resources.getDimension(R.dimen.goto_target_complete_halo_radius_max);
        }
        if (gotoHaloRadiusDelta == null) {
            gotoHaloRadiusDelta = resources.getDimension(R.dimen.goto_target_complete_halo_radius_delta);
        }
        if (cleanAreaInfoMarginLeft == null) {
            cleanAreaInfoMarginLeft = resources.getDimension(R.dimen.clean_area_info_margin_left);
        }
        if (cleanAreaInfoDescLongFmt == null) {
            cleanAreaInfoDescLongFmt = resources.getString(R.string.clean_area_info_desc_long_fmt);
        }
        if (cleanAreaInfoDescShortFmt == null) {
            cleanAreaInfoDescShortFmt = resources.getString(R.string.clean_area_info_desc_short_fmt);
        }
        if (runningRobotWidth == null) {
            runningRobotWidth = resources.getDimension(R.dimen.running_robot_width);
        }
        if (runningRobotHeight == null) {
            runningRobotHeight = resources.getDimension(R.dimen.running_robot_height);
        }
        if (waitingStartHaloRadius == null) {
            waitingStartHaloRadius = resources.getDimension(R.dimen.waiting_start_halo_radius);
        }
        if (waitingEndHaloRadius == null) {
            waitingEndHaloRadius = resources.getDimension(R.dimen.waiting_end_halo_radius);
        }
        if (gotoPinSize == null) {
            gotoPinSize = resources.getDimension(R.dimen.goto_pin_size);
        }
        if (balloonWidth == null) {
            balloonWidth = resources.getDimension(R.dimen.goto_balloon_width);
        }
        if (gotoBalloonHeight == null) {
            gotoBalloonHeight = resources.getDimension(R.dimen.goto_balloon_height);
        }
        if (balloonStep == null) {
            balloonStep = resources.getDimension(R.dimen.goto_balloon_step);
        }
        if (gotoPinHotRadius == null) {
            gotoPinHotRadius = resources.getDimension(R.dimen.goto_pin_hot_radius);
        }
        if (balloonJumpHeight == null) {
            balloonJumpHeight = resources.getDimension(R.dimen.goto_balloon_jump_height);
        }
        if (cleanTimesNumberTextGap == null) {
            cleanTimesNumberTextGap = resources.getDimension(R.dimen.clean_times_number_text_gap);
        }
        if (cleanTimesNumberTopMargin == null) {
            cleanTimesNumberTopMargin = resources.getDimension(R.dimen.clean_times_number_top_margin);
        }
        if (cleanTimesNumberLeftMargin == null) {
            cleanTimesNumberLeftMargin = resources.getDimension(R.dimen.clean_times_number_left_margin);
        }
        if (cleanTimesNumberHeight == null) {
            cleanTimesNumberHeight = resources.getDimension(R.dimen.clean_times_number_height);
        }
        if (cleanTimesNumberWidth == null) {
            cleanTimesNumberWidth = resources.getDimension(R.dimen.clean_times_number_width);
        }
        if (cleanTimesXHeight == null) {
            cleanTimesXHeight = resources.getDimension(R.dimen.clean_times_x_height);
        }
        if (cleanTimesXWidth == null) {
            cleanTimesXWidth = resources.getDimension(R.dimen.clean_times_x_width);
        }
        if (cleanTimesBottomMargin == null) {
            cleanTimesBottomMargin = resources.getDimension(R.dimen.clean_times_bottom_margin);
        }
        if (cleanTimesRightMargin == null) {
            cleanTimesRightMargin = resources.getDimension(R.dimen.clean_times_right_margin);
        }
        if (cleanTimesNumberXGap == null) {
            cleanTimesNumberXGap = resources.getDimension(R.dimen.clean_times_number_x_gap);
        }
        if (cleanTimesTextSize == null) {
            cleanTimesTextSize = resources.getDimension(R.dimen.clean_times_text_size);
        }
        if (scaleHandleWidth == null) {
            // The scale handle takes the same size as the delete handle.
            scaleHandleWidth = resources.getDimension(R.dimen.clean_area_delete_width);
        }
        if (scaleHandleHeight == null) {
            scaleHandleHeight = resources.getDimension(R.dimen.clean_area_delete_height);
        }
        if (deleteHandleWidth == null) {
            deleteHandleWidth = resources.getDimension(R.dimen.clean_area_delete_width);
        }
        if (deleteHandleHeight == null) {
            deleteHandleHeight = resources.getDimension(R.dimen.clean_area_delete_height);
        }
        if (cleanAreaIndexTextSize == null) {
            cleanAreaIndexTextSize = resources.getDimension(R.dimen.clean_area_index_text_size);
        }
        if (halfDockWidth == null) {
            // Integer halving truncates, so a 41 px dock gives a half width of 20.
            halfDockWidth = resources.getDimensionPixelSize(R.dimen.map_dock_width) / 2;
        }
        if (halfDockHeight == null) {
            halfDockHeight = resources.getDimensionPixelSize(R.dimen.map_dock_height) / 2;
        }
        if (cleanAreaIndexBottomPadding == null) {
            cleanAreaIndexBottomPadding = resources.getDimensionPixelSize(R.dimen.clean_area_index_bottom_padding);
        }
        if (firstZExtStart == null) {
            firstZExtStart = resources.getDimensionPixelSize(R.dimen.first_z_ext_start);
        }
        if (firstZExtEnd == null) {
            firstZExtEnd = resources.getDimensionPixelSize(R.dimen.first_z_ext_end);
        }
        if (secondZExtStart == null) {
            secondZExtStart = resources.getDimensionPixelSize(R.dimen.second_z_ext_start);
        }
        if (secondZExtEnd == null) {
            secondZExtEnd = resources.getDimensionPixelSize(R.dimen.second_z_ext_end);
        }
        if (cleanAreaStrokeWidth == null) {
            cleanAreaStrokeWidth = resources.getDimensionPixelSize(R.dimen.clean_area_stroke_width);
        }
        if (dashLineLong == null) {
            dashLineLong = resources.getDimension(R.dimen.clean_area_dash_line_long);
        }
        if (dashSpaceLong == null) {
            dashSpaceLong = resources.getDimension(R.dimen.clean_area_dash_space_long);
        }
        if (defaultAreaWidth == null) {
            defaultAreaWidth = resources.getDimension(R.dimen.clean_area_default_width);
        }
        if (defaultAreaHeight == null) {
            defaultAreaHeight = resources.getDimension(R.dimen.clean_area_default_height);
        }
        if (cleanAreaCenterDelta == null) {
            cleanAreaCenterDelta = resources.getDimensionPixelSize(R.dimen.clean_area_center_delta);
        }
        if (mapPathStroke == null) {
            mapPathStroke = resources.getDimension(R.dimen.map_path_stroke);
        }
        if (gotoPathStroke == null) {
            gotoPathStroke = resources.getDimension(R.dimen.goto_path_stroke);
        }
        if (predictDashLine == null) {
            predictDashLine = resources.getDimension(R.dimen.goto_predict_dash_line);
        }
        if (predictDashSpace == null) {
            predictDashSpace = resources.getDimension(R.dimen.goto_predict_dash_space);
        }
        if (zonedCleanBottomTextSize == null) {
            zonedCleanBottomTextSize = resources.getDimension(R.dimen.zoned_clean_bottom_text_font_size);
        }
        if (zonedCleanBottomTextAlpha == null) {
            zonedCleanBottomTextAlpha = resources.getInteger(R.integer.zoned_clean_bottom_text_alpha);
        }
        if (zoneIndexTextSize == null) {
            zoneIndexTextSize = resources.getDimension(R.dimen.zone_index_text_size);
        }
        if (mapPadding == null) {
            mapPadding = resources.getDimensionPixelSize(R.dimen.map_padding);
        }
        if (robotSpotRadius == null) {
            robotSpotRadius = resources.getDimension(R.dimen.robot_spot_radius);
        }
        if (robotHaloRadius == null) {
            robotHaloRadius = resources.getDimension(R.dimen.robot_halo_radius);
        }
        if (locateHaloRadius == null) {
            locateHaloRadius = resources.getDimension(R.dimen.locate_halo_radius);
        }
        if (locatingRobotSpotRadius == null) {
            locatingRobotSpotRadius = resources.getDimensionPixelSize(R.dimen.locating_robot_spot_radius);
        }
        if (barAnimateDuration == null) {
            barAnimateDuration = resources.getInteger(R.integer.main_page_bar_animate_duration);
        }
        if (bottomTextMinPadding == null) {
            bottomTextMinPadding = resources.getDimension(R.dimen.map_bottom_text_min_padding);
        }
        if (bottomTextLineSpace == null) {
            bottomTextLineSpace = resources.getDimension(R.dimen.map_bottom_text_line_extra_space);
        }
    }

    // Draws the zone's size info; the long format is used when it fits into the zone width.
    public void drawZoneInfo(Canvas canvas, Region zone) {
        RectF rect = zone.getMappedRect();
        // The text starts cleanAreaInfoMarginLeft to the right of the zone's left edge, on the
        // same baseline as the zone label.
        float x = cleanAreaInfoMarginLeft + rect.left;
        float y = rect.top - cleanAreaIndexBottomPadding.intValue();
        // Formats with a fixed locale, so the number format does not follow the device locale.
        String shortText = String.format(Locale.CHINA, cleanAreaInfoDescShortFmt, Float.valueOf(zone.getArea()));
        // The long width-by-height text is chosen when the short area text, the left margin and
        // the width of "5 x" together fit in the zone's screen width. Otherwise only the short
        // area text is drawn.
        canvas.drawText(zoneTextPaint.measureText(shortText) + cleanAreaInfoMarginLeft.floatValue()
                + zoneTextPaint.measureText("5 x") < rect.width()
                ? String.format(Locale.CHINA, cleanAreaInfoDescLongFmt, Float.valueOf(zone.getWidthMeters()),
                        Float.valueOf(zone.getHeightMeters()))
                : shortText, x, y, zoneTextPaint);
    }

    public float getLastPathX() {
        // The path array holds x, y pairs, so its last two entries are the end point. The caller
        // must make sure the array is non-null and has at least two entries.
        float[] path = this.pathPoints;
        return path[path.length - 2];
    }

    // Draws all zones, the selected one last with an animated dashed border.
    public void drawZones(Canvas canvas) {
        // Zones are labelled 1, 2, 3 in list order, matching their position in cleanZones.
        Region selected = null;
        int index = 0;
        for (Region zone : cleanZones) {
            index++;
            Integer selectedIndex = this.selectedZoneIndex;
            // The selected zone is held back so it can be drawn last, on top of the others, with
            // the animated border and no fill.
            if (selectedIndex != null && index - 1 == selectedIndex.intValue()) {
                selected = zone;
                continue;
            }
            RectF rect = zone.mapToScreen(mapData, mapMatrix);
            canvas.drawRect(rect, zoneStrokePaint);
            canvas.drawRect(rect, zoneFillPaint);
            drawZoneIndex(canvas, index, zone);
            drawZoneInfo(canvas, zone);
        }
        if (selected != null) {
            long now = SystemClock.elapsedRealtime();
            long lastTime = this.lastDashTime;
            // The phase moves one pixel per 20 ms since the previous frame. 100 ms adds 5, and the
            // first frame after lastDashTime was 0 only records the time.
            if (lastTime != 0L) {
                dashPhase += (now - lastTime) / 20.0F;
                setDashEffect(activeZonePaint, dashLineLong, dashSpaceLong, dashPhase);
            }
            this.lastDashTime = now;
            canvas.drawRect(selected.mapToScreen(mapData, mapMatrix), activeZonePaint);
            drawZoneIndex(canvas, this.selectedZoneIndex.intValue() + 1, selected);
            drawZoneInfo(canvas, selected);
        }
        // The clean-times button is drawn whenever zones are drawn, even when the list is empty.
        drawCleanTimes(canvas);
    }

    public float getLastPathY() {
        float[] path = this.pathPoints;
        return path[path.length - 1];
    }

    public void drawPath(Canvas canvas) {
        float[] path = this.pathPoints;
        if (path == null) {
            return;
        }
        // Outside a transition, the travelled path shows only in MAIN and HISTORY. During a
        // transition it is drawn so it can fade with the path paints.
        if (!animating) {
            ViewMode currentMode = this.mode;
            if (currentMode != ViewMode.MAIN && currentMode != ViewMode.HISTORY) {
                return;
            }
        }
        // drawLines reads the array in groups of four values, each group one segment from x0, y0
        // to x1, y1.
        canvas.drawLines(path, robotState == RobotState.Sleeping ? pathSleepingPaint : pathPaint);
    }

    public void checkPinTouch(MotionEvent event) {
        switch (mode) {
            case GOTO:
                // A pin can only be grabbed while the robot is not already heading to a target. A
                // press within gotoPinHotRadius of the pin starts the drag.
                if (robotState != RobotState.Goto) {
                    float[] point = {event.getX(), event.getY()};
                    if (isNearGotoPin(gotoTarget, point[0], point[1])) {
                        // The flags are set under the monitor so the loop sees them together and
                        // wakes to draw the lifted balloon.
                        synchronized (this) {
                            pinDragging = true;
                            renderPending = true;
                            notify();
                            return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    public void drawCleanTimes(Canvas canvas) {
        // The background fills cleanTimesRect. The digit sits at the left and top margins, the "x"
        // image follows after cleanTimesNumberXGap with its bottom on the digit's bottom, and the
        // caption is centred below.
        canvas.drawBitmap(getCleanTimesBgBitmap(), null, this.cleanTimesRect, cleanTimesBgPaint);
        float left = this.cleanTimesRect.left + cleanTimesNumberLeftMargin;
        float top = this.cleanTimesRect.top + cleanTimesNumberTopMargin;
        float bottom = cleanTimesNumberHeight + top;
        canvas.drawBitmap(getCleanTimesDigitBitmap(cleanTimes - 1), null,
                new RectF(left, top, cleanTimesNumberWidth.floatValue() + left, bottom), cleanTimesPaint);
        float xLeft = left + (cleanTimesNumberWidth + cleanTimesNumberXGap);
        canvas.drawBitmap(getCleanTimesXBitmap(), null,
                new RectF(xLeft, bottom - cleanTimesXHeight.floatValue(), cleanTimesXWidth.floatValue() + xLeft, bottom),
                cleanTimesPaint);
        // cleanTimesTextAscent is positive, so adding it to the top of the caption area puts the
        // baseline there and the caption's top edge sits cleanTimesNumberTextGap below the digit.
        canvas.drawText(cleanTimesText, cleanTimesRect.left + (cleanTimesWidth - cleanTimesTextWidth) / 2.0F,
                cleanTimesRect.top + cleanTimesNumberTopMargin.floatValue() + cleanTimesNumberHeight.floatValue()
                        + cleanTimesNumberTextGap.floatValue() + cleanTimesTextAscent,
                cleanTimesTextPaint);
    }

    public float[] toScreenCoordinates(PointF point) {
        // Reverses toMapCoordinates: removes the offsets from x and flips y again, then maps the
        // result through mapMatrix to screen pixels.
        float[] screen = new float[2];
        float x = point.x;
        screen[0] = x - mapData.offsetX - mapData.getImageBounds().left;
        screen[1] = mapData.offsetY + mapData.getImageBounds().bottom - point.y - 1.0F;
        mapMatrix.mapPoints(screen);
        return screen;
    }

    public void drawDock(Canvas canvas) {
        // Scales the dock image into dockRect. The null paint draws it with default settings.
        canvas.drawBitmap(getDockBitmap(), null, dockRect, null);
    }

    public void pauseRendering() {
        // Clearing renderPending makes the loop go back to waiting after its current frame. notify
        // wakes a loop sleeping in its timed wait so it sees the change.
        synchronized (this) {
            renderPending = false;
            notify();
        }
    }

    public final void drawGotoText(Canvas canvas) {
        // The hint is hidden while the robot is heading to a target.
        if (robotState != RobotState.Goto) {
            canvas.drawText(gotoBottomText, mapWidth / 2, textBaselineY, textPaint);
        }
    }

    // Places the goto target at the tapped map position and animates the balloon dropping onto it.
    public void setGotoTarget(MotionEvent event) {
        // Ignored while the robot is already heading to a target, when mapMatrix cannot be
        // inverted, or when the tap maps outside 0 to 1024.
        if (robotState != RobotState.Goto) {
            float[] point = {event.getX(), event.getY()};
            Matrix inverse = new Matrix();
            if (mapMatrix.invert(inverse)) {
                inverse.mapPoints(point);
                float mapX = (int) (point[0] + mapData.offsetX + mapData.getImageBounds().left);
                float mapY = (int) (mapData.offsetY + mapData.getImageBounds().bottom - point[1] - 1.0F);
                if (isValidX(mapX) && isValidY(mapY)) {
                    gotoTarget = new PointF(mapX, mapY);
                    // The drop starts with the balloon's bottom at gotoBalloonHeight, so the
                    // balloon enters from the top of the view.
                    pinY = gotoBalloonHeight;
                    // A running drop is cancelled before a new one starts. The duration grows with
                    // the fall distance: a tap at y 1100 with balloon height 100 on a 2000 px view
                    // gives (1000 / 2000) * 1000 = 500 ms, and taps above the start get the 10 ms
                    // minimum.
                    ValueAnimator animator = this.gotoAnimator;
                    if (animator != null && animator.isRunning()) {
                        this.gotoAnimator.cancel();
                    }
                    (this.gotoAnimator = ValueAnimator.ofFloat(0.0F, 1.0F))
                            .setDuration(Math.max((int) ((event.getY() - pinY) / mapHeight * 1000.0F), 10));
                    // The same listener handles the start, end and cancel callbacks and the
                    // per-frame updates, and gets the tap's screen y as the landing height.
                    PinDropListener listener = new PinDropListener(event.getY());
                    this.gotoAnimator.addUpdateListener(listener);
                    this.gotoAnimator.addListener(listener);
                    this.gotoAnimator.start();
                }
            }
        }
    }

    public void drawGotoPath(Canvas canvas) {
        float[] path = this.gotoPathPoints;
        if (path == null) {
            return;
        }
        // Same segment layout as the travelled path, with its own paints so the goto path can use
        // other alphas.
        canvas.drawLines(path, robotState == RobotState.Sleeping ? gotoPathSleepingPaint : gotoPathPaint);
    }

    public final void rerenderMap() {
        // Renders again from the current data, robot state and mode. The old bitmap is recycled
        // only after the new one is in place, and nothing happens before the first map data.
        MapData data = this.mapData;
        if (data != null) {
            Bitmap oldBitmap = this.mapBitmap;
            this.mapBitmap = MapInfoRenderer.renderMap(data, robotState, mode);
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }

    public void drawGotoTarget(Canvas canvas) {
        PointF target = this.gotoTarget;
        // The pin is drawn wherever a target exists. The halo below is independent of it.
        if (target != null) {
            float[] point = toScreenCoordinates(target);
            drawGotoPin(canvas, point[0], point[1]);
        }
        // After resetGotoHalo, the halo at the end of the goto path grows by gotoHaloRadiusDelta
        // per frame until it reaches its maximum, then stops being drawn. With a maximum of 60 and
        // a delta of 6, that takes ten frames.
        if (this.gotoHaloRadius < gotoHaloRadiusMax) {
            float[] path = this.gotoPathPoints;
            if (path != null && path.length >= 2) {
                float x = path[path.length - 2];
                float y = path[path.length - 1];
                this.gotoHaloRadius += gotoHaloRadiusDelta;
                float radius = this.gotoHaloRadius;
                canvas.drawBitmap(getGotoHaloBitmap(), null, new RectF(x - radius, y - radius, x + radius, y + radius),
                        null);
            }
        }
    }

    public final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void drawPredictPath(Canvas canvas) {
        float[] path = this.predictPoints;
        if (path == null) {
            return;
        }
        canvas.drawLines(path, robotState == RobotState.Sleeping ? predictSleepingPaint : predictPaint);
    }

    public void recycleMapBitmaps() {
        // Releases the per-instance bitmaps. The static caches are left to recycleResources.
        recycleBitmap(mapBitmap);
        recycleBitmap(normalInfoBar);
        recycleBitmap(sleepingInfoBar);
    }

    public void drawInfoBar(Canvas canvas) {
        Bitmap bitmap;
        int height;
        Bitmap heightSource;
        // Picks the sleeping or normal bar. Each getter is called twice, and the second call
        // returns the bar the first one cached.
        if (isSleepingMain()) {
            bitmap = getSleepingInfoBar();
            height = canvas.getHeight();
            heightSource = getSleepingInfoBar();
        } else {
            bitmap = getNormalInfoBar();
            height = canvas.getHeight();
            heightSource = getNormalInfoBar();
        }
        // Aligns the bar's bottom with the canvas bottom, pushed down by infoBarOffset. A 1920 px
        // canvas and a 300 px bar give y = 1920 - 300 + 5 = 1625.
        canvas.drawBitmap(bitmap, 0.0F, height - heightSource.getHeight() + infoBarOffset, infoBarPaint);
    }

    public void recycleResources() {
        // These bitmaps are static and shared by all instances, so this also takes them from any
        // other instance. The digit cache is replaced by a fresh empty array.
        recycleBitmap(dockBitmap);
        recycleBitmap(runningRobotBitmap);
        recycleBitmap(sleepingZBitmap);
        recycleBitmap(deleteBitmap);
        recycleBitmap(scaleBitmap);
        recycleBitmap(cleanTimesBgBitmap);
        recycleBitmap(gotoPinBitmap);
        recycleBitmap(cleanTimesXBitmap);
        recycleBitmap(gotoBalloonBitmap);
        recycleBitmap(waitingHaloBitmap);
        recycleBitmap(gotoHaloBitmap);
        recycleBitmap(mapBgNormalBitmap);
        recycleBitmap(locateHaloBitmap);
        recycleBitmap(sleepingMapBitmap);
        Bitmap[] bitmaps = cleanTimesDigitBitmaps;
        for (Bitmap bitmap : bitmaps) {
            recycleBitmap(bitmap);
        }
        mapInfoRenderer.recycleAll();
        // The static caches are cleared too, so the getters load them again.
        dockBitmap = runningRobotBitmap = sleepingZBitmap = deleteBitmap = scaleBitmap = cleanTimesBgBitmap = null;
        gotoPinBitmap = cleanTimesXBitmap = gotoBalloonBitmap = waitingHaloBitmap = gotoHaloBitmap = null;
        mapBgNormalBitmap = locateHaloBitmap = sleepingMapBitmap = null;
        cleanTimesDigitBitmaps = new Bitmap[3];
    }

    public void drawLocatingState(Canvas canvas) {
        // Prefers the robot position, then the end of the path, then the dock centre. Without any
        // of these, nothing is drawn.
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawLocatingRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawLocatingRobot(canvas, x, y);
        }
    }

    public void resetUserMatrix() {
        // Back to the base fit: the zoom is cleared and the screen points are rebuilt, since they
        // depend on userMatrix.
        userMatrix.reset();
        zoomFactor = 1.0F;
        updateScreenPoints();
    }

    public void drawMap(Canvas canvas) {
        // The first call may apply pending data; the second returns the bitmap that call
        // installed.
        if (getMapBitmap() != null) {
            canvas.drawBitmap(getMapBitmap(), mapMatrix, null);
        }
    }

    public void requestRender() {
        // Sets the flag and wakes the loop under the monitor, so a wake-up between the loop's
        // check and its wait cannot be lost.
        synchronized (this) {
            renderPending = true;
            notify();
        }
    }

    public void drawIdleRobot(Canvas canvas, float x, float y) {
        // The halo is drawn after the spot and covers it with its colour as it pulses.
        canvas.drawCircle(x, y, robotSpotRadius, robotSpotPaint);
        canvas.drawCircle(x, y, oscillate(robotSpotRadius, robotHaloRadius, 2000), robotHaloPaint);
    }

    public Bitmap decodeScaledBitmap(Resources res, int resId, int width, int height) {
        // Decodes at full size, scales to exactly the requested pixel size, and recycles the
        // full-size source.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaled;
    }

    public void drawIdleState(Canvas canvas) {
        // The same fallback order as drawChargingState: dock centre, then robot position, then
        // path end.
        Rect dock = this.dockRect;
        float x;
        float y;
        if (dock != null) {
            x = dock.centerX();
            y = this.dockRect.centerY();
        } else {
            float[] robot = this.robotScreenPos;
            if (robot != null) {
                drawIdleRobot(canvas, robot[0], robot[1]);
                return;
            }
            float[] path = this.pathPoints;
            if (path == null || path.length < 2) {
                return;
            }
            x = getLastPathX();
            y = getLastPathY();
        }
        drawIdleRobot(canvas, x, y);
    }

    // Zooms around the focus point, keeping the total scale between 0.5 and the maximum.
    public void zoom(float scale, float focusX, float focusY) {
        // Clamps the requested zoom and applies it to userMatrix around the focus point. The
        // result is kept in zoomFactor and the screen points are rebuilt.
        float currentZoom = this.zoomFactor;
        float newZoom = currentZoom * scale;
        float baseScale = this.baseMatrixScale;
        float fullScale = baseScale * newZoom;
        float maxScale = 20.0F;
        if (baseScale > 20.0F) {
            maxScale = baseScale;
        }
        // An enlarging step is cut so the total scale stays at most max(20, baseScale). With
        // baseScale 2, zoomFactor 8 and a requested 1.5, newZoom would be 12 and the total 24, so
        // newZoom becomes 10 and the step 10 / 8 = 1.25.
        if (!(scale <= 1.0F) && !(fullScale <= maxScale)) {
            newZoom = maxScale / baseScale;
            scale = newZoom / currentZoom;
        }
        // A shrinking step stops at a user zoom of 0.5. From zoomFactor 0.6, a requested 0.5 would
        // give 0.3, so the step becomes 0.5 / 0.6, about 0.83.
        if (scale < 1.0F && newZoom < 0.5F) {
            scale = 0.5F / currentZoom;
        }
        Matrix matrix = new Matrix();
        // Scaling and then translating by focus * (1 - scale) keeps the focus point fixed on
        // screen: focusX * scale + focusX * (1 - scale) equals focusX.
        matrix.setScale(scale, scale);
        float remaining = 1.0F - scale;
        matrix.postTranslate(focusX * remaining, remaining * focusY);
        userMatrix.postConcat(matrix);
        this.zoomFactor = scale * this.zoomFactor;
        updateScreenPoints();
    }

    public void drawDefaultState(Canvas canvas) {
        // The fallback order is robot position, then path end, then dock. The marker is the idle
        // one.
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawIdleRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawIdleRobot(canvas, x, y);
        }
    }

    public void setZoneAlpha(int alpha) {
        // Zone strokes get half and fills 30 % of the given alpha. Alpha 200 gives 100 and 60.
        float value = alpha;
        zoneStrokePaint.setAlpha((int) (0.5F * value));
        zoneFillPaint.setAlpha((int) (value * 0.3F));
        activeZonePaint.setAlpha(alpha);
        zoneLabelPaint.setAlpha(alpha);
        zoneTextPaint.setAlpha(alpha);
        zoneDeletePaint.setAlpha(alpha);
        zoneScalePaint.setAlpha(alpha);
        cleanTimesBgPaint.setAlpha(alpha);
        cleanTimesPaint.setAlpha(alpha);
        cleanTimesTextPaint.setAlpha(alpha);
    }

    public final void drawRunningState(Canvas canvas) {
        // Same fallback order as drawDefaultState, drawing the running robot image.
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawRunningRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawRunningRobot(canvas, x, y);
        }
    }

    public void setMapInfo(MapInfo info) {
        MapInfo current = this.mapInfo;
        // Unequal info bumps infoVersion, which marks both cached info bars stale so they
        // render again on next use. Equal info changes nothing.
        if (current == null || !current.equals(info)) {
            this.mapInfo = info;
            infoVersion++;
        }
    }

    public final void drawSleepingState(Canvas canvas) {
        // Same fallback order, with the sleeping marker and its rising Z images.
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawSleepingRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawSleepingRobot(canvas, x, y);
        }
    }

    public void setDashEffect(Paint paint, float dashLength, float spaceLength, float phase) {
        // DashPathEffect has no setters, so a new phase needs a new effect object.
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, spaceLength}, phase));
    }

    public void drawWaitingState(Canvas canvas) {
        // Same fallback order, with the expanding waiting rings around the robot image.
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawWaitingRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawWaitingRobot(canvas, x, y);
        }
    }

    public void setGotoAlpha(int alpha, int inverseAlpha) {
        // The pin and the prediction line fade with the inverse alpha: visible in GOTO, gone in
        // MAIN.
        gotoPinPaint.setAlpha(inverseAlpha);
        predictPaint.setAlpha(inverseAlpha);
        predictSleepingPaint.setAlpha(inverseAlpha);
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                // Sleeps until the surface exists and a render is requested. stopped is checked
                // inside the wait loop so a stop request ends the thread without drawing.
                while (!surfaceReady || !renderPending) {
                    // drawing flips to false when the loop goes idle and to true when it resumes,
                    // each time with notify, so a thread waiting on this monitor can see the
                    // change.
                    if (drawing) {
                        drawing = false;
                        notify();
                    }
                    if (stopped) {
                        return;
                    }
                    try {
                        // An interrupt is only logged. The loop checks its conditions again and
                        // keeps waiting.
                        wait();
                    } catch (InterruptedException e) {
                        Log.w(logTag, "Map drawing thread interrupted! Ignored\uff01");
                    }
                }
                if (!drawing) {
                    drawing = true;
                    notify();
                }
                // During the pin drop, the frozen frame is copied and only the pin is drawn over
                // it. If the drop has no frame bitmap, nothing is drawn for that pass.
                if (!usingSnapshot) {
                    drawFrame();
                } else if (frameBitmap != null) {
                    Canvas canvas = surfaceHolder.lockCanvas();
                    // Without a canvas during the drop, run returns and the thread ends.
                    if (canvas == null) {
                        return;
                    }
                    canvas.drawBitmap(frameBitmap, 0.0F, 0.0F, null);
                    drawGotoTarget(canvas);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                if (stopped) {
                    return;
                }
                try {
                    // The timed wait releases the monitor between frames, which is when UI-side
                    // synchronized calls can run. A notify cuts the wait short.
                    wait(refreshInterval);
                } catch (InterruptedException e) {
                    Log.w(logTag, "InterruptedException! " + e.getMessage());
                }
            }
        }
    }

    public final void drawWarningState(Canvas canvas) {
        float[] robot = this.robotScreenPos;
        if (robot != null) {
            drawWarningRobot(canvas, robot[0], robot[1]);
        } else {
            float[] path = this.pathPoints;
            float x;
            float y;
            if (path != null && path.length >= 2) {
                x = getLastPathX();
                y = getLastPathY();
            } else {
                Rect dock = this.dockRect;
                if (dock == null) {
                    return;
                }
                x = dock.centerX();
                y = this.dockRect.centerY();
            }
            drawWarningRobot(canvas, x, y);
        }
    }

    public void setMainAlpha(int alpha) {
        // The info bar fades with alpha, so it appears when going to MAIN and disappears when
        // leaving it.
        infoBarPaint.setAlpha(alpha);
        ViewMode previous = this.previousMode;
        ViewMode main = ViewMode.MAIN;
        // The travelled path fades only between MAIN and ZONED_CLEAN. Between MAIN and GOTO it
        // stays fully visible.
        if (previous == main && mode == ViewMode.ZONED_CLEAN || previous == ViewMode.ZONED_CLEAN && mode == main) {
            pathPaint.setAlpha(alpha);
            pathSleepingPaint.setAlpha(alpha);
        }
        fadePaint.setAlpha(alpha);
        zoneIndexPaint.setAlpha(alpha);
        // The stored zone masks follow the main fade at 30 % strength.
        int maskAlpha = (int) (alpha * 0.3F);
        zoneMaskStrokePaint.setAlpha(maskAlpha);
        zoneMaskFillPaint.setAlpha(maskAlpha);
    }

    public final void drawSleepingZ(Canvas canvas, float x, float y, float radius, int startOffset, int endOffset,
            float startScale, float endScale) {
        // Both the offset and the scale follow the same 2-second linear pulse, so the Z moves away
        // from the robot while it grows.
        float offset = oscillate(startOffset, endOffset, 2000);
        float scale = oscillate(startScale, endScale, 2000);
        sleepingZMatrix.reset();
        sleepingZMatrix.postScale(scale, scale);
        // The image's top-left starts at the circle's upper-right, radius to the right and radius
        // up. It then moves offset to the right and 1.732 times offset up, so it rises more
        // steeply than it moves sideways.
        sleepingZMatrix.postTranslate(x + radius + offset, y - radius - offset * 1.732F);
        canvas.drawBitmap(getSleepingZBitmap(), sleepingZMatrix, sleepingZPaint);
    }

    public void setPendingMapData(MapData data) {
        // null is ignored, so an empty update keeps any earlier pending data.
        if (data != null) {
            this.pendingMapData = data;
        }
    }

    public final void drawZonedCleanText(Canvas canvas) {
        MapData data = this.mapData;
        String text;
        // Fresh map data shows the zoned-clean hint. Stale or missing data shows the
        // no-real-time-map prompt, wrapped over several lines when setSize wrapped it.
        if (data != null && !data.isStale()) {
            text = zonedCleanBottomText;
        } else {
            List<String> lines = this.bottomTextLines;
            if (lines != null) {
                float offset = 0.0F;
                for (String line : lines) {
                    canvas.drawText(line, mapWidth / 2, bottomTextFirstY + offset, textPaint);
                    // ascent is negative, so subtracting it minus the extra space moves each line
                    // down. With ascent -30 and space 6, the lines are 36 px apart and the last
                    // one lands on textBaselineY.
                    offset -= textPaint.ascent() - bottomTextLineSpace;
                }
                return;
            }
            text = noRealTimeMapPrompt;
        }
        canvas.drawText(text, mapWidth / 2, textBaselineY, textPaint);
    }

    public void setRobotState(RobotState state) {
        // The map bitmap depends on whether the robot sleeps, so it is rendered again only when
        // the state enters or leaves Sleeping. Other changes just store the state.
        RobotState current = this.robotState;
        if (current != state) {
            RobotState sleeping = RobotState.Sleeping;
            if (current == sleeping || state == sleeping) {
                this.robotState = state;
                rerenderMap();
                return;
            }
        }
        this.robotState = state;
    }

    public void drawCurrentZones(Canvas canvas) {
        // Draws the zones stored with the map data, as translucent masks. They are separate from
        // the editable cleanZones.
        MapData data = this.mapData;
        if (data != null && data.getZones() != null && this.mapData.getZones().length > 0) {
            Region[] zones = this.mapData.getZones();
            for (Region zone : zones) {
                RectF rect = zone.mapToScreen(this.mapData, mapMatrix);
                canvas.drawRect(rect, zoneMaskStrokePaint);
                canvas.drawRect(rect, zoneMaskFillPaint);
            }
        }
    }

    public void switchMode(ViewMode targetMode) {
        // Each call starts its own animator. The listener's first frame switches mode, and its
        // frames change paints and the user matrix for barAnimateDuration milliseconds.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(barAnimateDuration.intValue());
        animator.addUpdateListener(new ModeTransitionListener(targetMode));
        animator.start();
    }

    // Returns the lowest index of a zone containing the point, or null.
    public Integer findZoneAt(float x, float y, Region[] zones) {
        // Scans from the last index down and keeps only the first hit, so the highest index that
        // contains the point wins. With zones 0 and 2 both under the finger, it returns 2; with no
        // hit, null.
        Integer found = null;
        for (int index = zones.length - 1; index >= 0; index--) {
            if (zones[index].containsPoint(x, y) && found == null) {
                found = index;
            }
        }
        return found;
    }

    public void setSize(int width, int height) {
        // Lays the map out between the status and title bars at the top and the info bar at the
        // bottom, and places the bottom text and the clean-times button.
        this.mapWidth = width;
        this.mapHeight = height;
        int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        mapBounds = new Rect(0, resources.getDimensionPixelSize(identifier) + titlebarHeight.intValue(), width,
                height - mapInfoBarHeight.intValue());
        if (mapData != null) {
            layoutMap();
        }
        float viewHeight = height;
        textBaselineY = viewHeight - bottomTextMargin;
        float bottomMargin = cleanTimesBottomMargin;
        // Only non-Chinese locales wrap the prompt, and only when it is wider than the view minus
        // bottomTextMinPadding on both sides.
        if (!resources.getConfiguration().locale.getLanguage().equals(Locale.CHINESE.getLanguage())
                && noRealTimeMapPromptWidth > this.mapWidth - bottomTextMinPadding * 2.0F) {
            bottomTextLines = TextWrapper.wrap(TextWrapper.split(noRealTimeMapPrompt), textPaint,
                    this.mapWidth - bottomTextMinPadding * 2.0F);
            float lineStep = textPaint.ascent() - bottomTextLineSpace;
            // lineStep is negative, so the first line moves up by one step per extra line. Three
            // lines with a step of -36 start at textBaselineY - 72.
            bottomTextFirstY = textBaselineY + (bottomTextLines.size() - 1) * lineStep;
            // Subtracting the negative step raises the clean-times button by the height of the
            // extra lines, from the shared static margin, which is left as it is.
            bottomMargin = cleanTimesBottomMargin - lineStep * (bottomTextLines.size() - 1);
        }
        // The button's right edge sits cleanTimesRightMargin from the view edge, and its bottom
        // sits bottomMargin above the view bottom.
        float left = width - cleanTimesRightMargin - cleanTimesWidth;
        float top = viewHeight - bottomMargin - cleanTimesHeight;
        cleanTimesRect = new RectF(left, top, cleanTimesWidth + left, cleanTimesHeight + top);
    }

    public Bitmap getDeleteBitmap() {
        if (deleteBitmap == null) {
            deleteBitmap = BitmapFactory.decodeResource(resources, R.drawable.clean_area_delete);
        }
        return deleteBitmap;
    }

    public void layoutMap() {
        // Needs both mapData and mapBounds. It redoes the base fit and then rebuilds every cached
        // screen array, like updateScreenPoints.
        computeBaseMatrix();
        updateMapMatrix();
        pathPoints = mapPoints(mapMatrix, mapData.getPathPoints());
        gotoPathPoints = mapPoints(mapMatrix, mapData.getGotoPath());
        predictPoints = mapPoints(mapMatrix, mapData.getPredictPath());
        dockRect = computeDockRect(mapMatrix);
        robotScreenPos = mapPoints(mapMatrix, mapData.getRobotPosition());
    }

    public Bitmap getScaleBitmap() {
        if (scaleBitmap == null) {
            scaleBitmap = BitmapFactory.decodeResource(resources, R.drawable.clean_area_scale);
        }
        return scaleBitmap;
    }

    public void onSingleTap(MotionEvent event) {
        // A tap edits zones in ZONED_CLEAN and places the goto target in GOTO. Other modes ignore
        // taps.
        switch (mode) {
            case ZONED_CLEAN:
                onZoneTap(event);
                return;
            case GOTO:
                setGotoTarget(event);
                return;
            default:
                return;
        }
    }

    public Bitmap getCleanTimesBgBitmap() {
        if (cleanTimesBgBitmap == null) {
            // Decoded with dithering to smooth the background's colour gradients.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            cleanTimesBgBitmap = BitmapFactory.decodeResource(resources, R.drawable.clean_times_bg, options);
        }
        return cleanTimesBgBitmap;
    }

    // Deletes the selected zone when its delete handle is tapped, otherwise selects the tapped zone.
    public void onZoneTap(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Region[] zones = cleanZones.toArray(new Region[cleanZones.size()]);
        // The hit is found before any deletion, so it is only used when nothing is deleted.
        Integer hit = findZoneAt(x, y, zones);
        Integer selected = this.selectedZoneIndex;
        Integer toDelete;
        // A tap on the selected zone's delete handle removes that zone, clears the selection and
        // reports when the list becomes empty. Any other tap selects the zone under the finger, or
        // clears the selection.
        if (selected != null && zones[selected.intValue()].isOnDeleteHandle(x, y)) {
            toDelete = this.selectedZoneIndex;
        } else {
            toDelete = null;
        }
        if (toDelete != null) {
            this.cleanZones.remove(toDelete.intValue());
            if (this.cleanZones.size() == 0) {
                callback.onZonesCleared();
            }
            this.selectedZoneIndex = null;
        } else {
            this.selectedZoneIndex = hit;
        }
        // notify requires the caller to hold this object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        renderPending = true;
        notify();
    }

    // Animates the transition between view modes by fading paints and interpolating the user matrix.
    public class ModeTransitionListener implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Pan and scale of userMatrix when the transition began. Frames interpolate from them
         * toward the fit values or toward the values saved when MAIN was left.
         */
        public float startTranslateX;
        public float startTranslateY;
        public float startScale;
        public final ViewMode targetMode;

        public ModeTransitionListener(ViewMode targetMode) {
            this.targetMode = targetMode;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float fraction = animator.getAnimatedFraction();
            float translateX = 0.0F;
            // Setup runs on the frame whose fraction is exactly 0, under the render monitor. The
            // animating guard skips the mode swap and capture when a transition is already
            // running.
            if (fraction == 0.0F) {
                synchronized (MapRenderThread.this) {
                    if (!animating) {
                        previousMode = mode;
                        mode = this.targetMode;
                        ViewMode target = this.targetMode;
                        ViewMode main = ViewMode.MAIN;
                        // The matrix is animated for every target except MAIN, and for MAIN only
                        // when coming back from GOTO or ZONED_CLEAN. In those cases the start
                        // values are captured.
                        if (target != main || target == main && previousMode == ViewMode.GOTO
                                || this.targetMode == main && previousMode == ViewMode.ZONED_CLEAN) {
                            userMatrix.getValues(matrixValues);
                            this.startTranslateX = matrixValues[2];
                            startTranslateY = matrixValues[5];
                            startScale = matrixValues[0];
                        }
                        // Leaving MAIN stores its pan and zoom, so the return to MAIN can restore
                        // them.
                        if (previousMode == main) {
                            userMatrix.getValues(matrixValues);
                            savedScale = matrixValues[0];
                            savedTranslateX = matrixValues[2];
                            savedTranslateY = matrixValues[5];
                        }
                    }
                    animating = true;
                    // A sleeping robot's map bitmap depends on the mode, so it is rendered again
                    // for the new mode.
                    if (robotState == RobotState.Sleeping) {
                        Bitmap oldBitmap = mapBitmap;
                        mapBitmap = MapInfoRenderer.renderMap(mapData, robotState, mode);
                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            oldBitmap.recycle();
                        }
                    }
                }
            }
            int alpha;
            float translateY;
            float scale;
            switch (this.targetMode) {
                case ZONED_CLEAN:
                case GOTO: {
                    // Entering an editing mode fades the main layers out and zooms to the fit. At
                    // fraction 0.25 with a start scale of 1 and fitScale 2, the scale is 1.25 and
                    // alpha 191.
                    alpha = (int) ((1.0F - fraction) * 255.0F);
                    translateX = (fitTranslateX - this.startTranslateX) * fraction + this.startTranslateX;
                    translateY = (fitTranslateY - startTranslateY) * fraction + startTranslateY;
                    scale = startScale + (fitScale - startScale) * fraction;
                    break;
                }
                case MAIN: {
                    alpha = (int) (255.0F * fraction);
                    // Coming to MAIN from another mode, such as HISTORY, only fades. The matrix is
                    // left untouched, because the condition further below is false.
                    if (previousMode != ViewMode.GOTO && previousMode != ViewMode.ZONED_CLEAN) {
                        translateY = 0.0F;
                        scale = 1.0F;
                        break;
                    }
                    translateX = (savedTranslateX - this.startTranslateX) * fraction + this.startTranslateX;
                    translateY = (savedTranslateY - startTranslateY) * fraction + startTranslateY;
                    scale = startScale + (savedScale - startScale) * fraction;
                    break;
                }
                // Other targets, such as HISTORY, keep full alpha, and their matrix is animated
                // toward scale 1 with no pan, resetting the view.
                default:
                    alpha = 255;
                    translateY = 0.0F;
                    scale = 1.0F;
                    break;
            }
            // alpha drives the main layers and inverseAlpha the editing layers, so the two
            // cross-fade.
            MapRenderThread.this.setMainAlpha(alpha);
            int inverseAlpha = 255 - alpha;
            textPaint.setAlpha(inverseAlpha);
            MapRenderThread.this.setZoneAlpha(inverseAlpha);
            MapRenderThread.this.setGotoAlpha(alpha, inverseAlpha);
            ViewMode target = this.targetMode;
            ViewMode main = ViewMode.MAIN;
            // userMatrix is rebuilt under the monitor, so the render loop never sees a
            // half-written matrix. The screen points are updated for every frame.
            if (target != main || target == main && previousMode == ViewMode.GOTO
                    || this.targetMode == main && previousMode == ViewMode.ZONED_CLEAN) {
                synchronized (MapRenderThread.this) {
                    userMatrix.reset();
                    userMatrix.setScale(scale, scale);
                    zoomFactor = scale;
                    userMatrix.postTranslate(translateX, translateY);
                    MapRenderThread.this.updateScreenPoints();
                }
            }
            // The last frame ends the transition. Entering ZONED_CLEAN with no zones adds a
            // default one, leaving GOTO for MAIN drops the target, and entering GOTO notifies the
            // callback.
            if (fraction == 1.0F) {
                synchronized (MapRenderThread.this) {
                    animating = false;
                    if (mode == ViewMode.ZONED_CLEAN) {
                        if (cleanZones.isEmpty()) {
                            MapRenderThread.this.addDefaultZone();
                        }
                    } else {
                        ViewMode previous = previousMode;
                        ViewMode gotoMode = ViewMode.GOTO;
                        if (previous == gotoMode && mode == main) {
                            gotoTarget = null;
                            pinPending = false;
                        } else if (mode == gotoMode) {
                            callback.onGotoModeEntered();
                        }
                    }
                }
            }
        }
    }

    // Animates the goto balloon falling from the top of the map onto the new target.
    public class PinDropListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        /**
         * Screen y of the tap, where the balloon lands.
         */
        public final float startY;

        public PinDropListener(float startY) {
            this.startY = startY;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            synchronized (MapRenderThread.this) {
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                refreshInterval = 50L;
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Switches the loop back to full scene drawing, frees the frame, restores the
            // interval, and then reports the new target.
            synchronized (MapRenderThread.this) {
                usingSnapshot = false;
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                refreshInterval = 50L;
            }
            callback.onGotoTargetSet();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {}

        @Override
        public void onAnimationStart(Animator animator) {
            synchronized (MapRenderThread.this) {
                frameBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
                MapRenderThread.this.draw(new Canvas(frameBitmap), true);
                usingSnapshot = true;
                pinPending = false;
                refreshInterval = 1L;
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float fraction = animator.getAnimatedFraction();
            // Moves the balloon's bottom from gotoBalloonHeight down to startY +
            // gotoBalloonHeight. drawGotoPin stops it at the pin once it passes the pin's y.
            pinY = fraction * startY + gotoBalloonHeight;
        }
    }
}
