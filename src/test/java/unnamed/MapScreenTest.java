/*
 * Drives the map screen of NavMainActivity against the RobotStandIn robot that StartedApp starts,
 * from the drawer to the commands the robot receives. Each test opens the screen through open or
 * openWithMap, which store a robot device with a server, mode and account, launch the activity,
 * select the map and fire the surface callbacks by hand. frame and uses draw one frame of the
 * render thread on a Bitmap while holding the thread's lock, click and touch feed the views, and
 * sent waits for the robot's last command of a name. tearDown resets the static flags and served
 * map that the tests change, since they outlive a single test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.StartedApp;
import de.briroto.xiaomi.VerificationActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.MapFileBuilder;
import standin.MapMethods;
import standin.MapRoutes;
import standin.RobotStandIn;

/**
 * The map screen opened from the drawer against the robot stand-in. Robolectric's SurfaceView has
 * no surface: the test plays the platform's part (surface created and sized) and draws the render
 * thread's frames on a Bitmap's Canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /**
     * The surface size reported in showMap and the size of every bitmap a frame is drawn on, so
     * touch coordinates taken from the thread's rectangles hit the same pixels.
     */
    private static final int WIDTH = 1080, HEIGHT = 1920;
    private NavMainActivity activity;
    private MapFragment fragment;
    private RobotStandIn robot;

    @After
    public void tearDown() {
        if (robot != null) robot.answering = true;
        MapRoutes.paid = false;
        MapDownloader.captchaActive = false;
        MapDownloader.useGzip = true;
        if (StartedApp.robot != null) StartedApp.robot.handler(MapMethods.class).served = null;
        if (fragment != null && fragment.mapController != null) fragment.mapController.stop();
    }

    private void open(String server) throws Exception {
        open(server, "robots@example.com", "vacuum");
    }

    /** Opens the map screen for the stand-in robot with that map source and account. */
    private void open(String server, String user, String password) throws Exception {
        StartedApp.standIns();
        robot = StartedApp.robot;
        // The robot reports state 8, which showsTheRobotsMap expects to read as Charging.
        robot.state = 8;
        RobotDevice device = StartedApp.standInRobot("Stand-in");
        device.setServer(server);
        // The server string is stored as the mode too, so "webservice" or "de" chooses the map
        // source and login path in both places.
        device.setMode(server);
        device.setUsername(user);
        device.setPassword(password);
        StartedApp.storeRobots(device);
        activity = StartedApp.launchStored();
        // Clearing what the robot received during launch means sent and lastReceived only see
        // commands given by the test.
        robot.received.clear();
        showMap();
    }

    /** Selects Map in the drawer; the test plays the platform's part: surface created and sized. */
    private void showMap() {
        Fragment shown = StartedApp.select(activity, R.id.nav_map);
        if (!(shown instanceof MapFragment)) return; // refused at once: the settings are shown
        fragment = (MapFragment) shown;
        SurfaceView view = fragment.getView().findViewById(R.id.clean_map_view);
        // The fake holder's callbacks are called directly, surfaceCreated before the size change,
        // as the platform would for a real surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, WIDTH, HEIGHT);
    }

    private MapRenderThread thread() {
        return fragment.mapController.renderThread;
    }

    /** One frame of the render thread, drawn as its loop draws it. */
    private Bitmap frame() {
        // ARGB_8888 at the full surface size so getPixel returns the colour the frame drew there.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        synchronized (thread()) {
            thread().draw(new Canvas(bitmap), false);
        }
        return bitmap;
    }

    private void openWithMap() throws Exception {
        open("webservice");
        // Waits up to 5 seconds for the downloaded map, then draws one frame before the tests read
        // screen rectangles such as dockRect.
        assertTrue(StartedApp.waitFor(() -> thread().getCurrentMapData() != null, 5000));
        frame();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        // Idling after the click lets work posted to the main thread by the click handler run
        // before the test checks its effects.
        StartedApp.idle();
    }

    /** Lets the mode change's animation run to its end. */
    private static void settle() {
        // 600 ms of looper time are run at once, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void touch(int action, long down, float x, float y) {
        // Every event of one gesture carries the same down time, and each event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        fragment.getView().findViewById(R.id.clean_map_view).dispatchTouchEvent(event);
        event.recycle();
    }

    /** What a long press copied. */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private JSONArray sent(String method) throws Exception {
        // Waits up to 3 seconds; optJSONArray returns null when the command has no params array.
        assertTrue(StartedApp.waitFor(() -> robot.lastReceived(method) != null, 3000));
        return robot.lastReceived(method).optJSONArray("params");
    }

    @Test
    public void showsTheRobotsMap() throws Exception {
        openWithMap();
        assertFalse(MapFragment.loadingDialog.isShowing());
        assertEquals(RobotState.Charging, thread().getRobotState());
        MapData map = thread().mapData;
        // The decoded image of the robot's map is 64 by 44 pixels.
        assertEquals(64, map.getImageBounds().width());
        assertEquals(44, map.getImageBounds().height());
        // The charging robot is drawn on the charger.
        assertEquals(MapRenderThread.chargingSpotColor, frame().getPixel(thread().dockRect.centerX(), thread().dockRect.centerY()));
    }

    @Test
    public void zonedCleanSendsTheZonesAsMovedByTouch() throws Exception {
        openWithMap();
        // Entering zoned mode starts with one zone, and zone_add adds a second one, which is
        // selected.
        click(R.id.main_page_zoned);
        settle();
        assertEquals(1, fragment.mapController.getZoneCount());
        click(R.id.zone_add);
        assertEquals(2, fragment.mapController.getZoneCount());
        // Snapshot of the zones before the drag, to show that only the dragged zone moves.
        JSONArray before = fragment.mapController.getZones();
        frame();
        // Drag the new (selected) zone to the right.
        float x = thread().cleanZones.get(1).mappedRect.centerX(), y = thread().cleanZones.get(1).mappedRect.centerY();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // Five moves of 20 pixels each, then the release 100 pixels right of the start.
        for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, down, x + 20 * i, y);
        touch(MotionEvent.ACTION_UP, down, x + 100, y);

        // A long click copies the zones JSON that the plain click then sends, so both must match.
        fragment.getView().findViewById(R.id.zoned_clean).performLongClick();
        JSONArray copied = new JSONArray(clipboard());
        click(R.id.zoned_clean);
        JSONArray zones = sent("app_zoned_clean");
        assertEquals(copied.toString(), zones.toString());
        assertEquals(2, zones.length());
        assertEquals(before.getJSONArray(0).toString(), zones.getJSONArray(0).toString());
        // The dragged zone's first coordinate grows while its second stays, a move purely to the
        // right; its fifth value stays 1.
        assertTrue(zones.getJSONArray(1).getInt(0) > before.getJSONArray(1).getInt(0));
        assertEquals(before.getJSONArray(1).getInt(1), zones.getJSONArray(1).getInt(1));
        assertEquals(1, zones.getJSONArray(1).getInt(4));
        // Sending the zones clears them from the screen, and the robot then reports state 17.
        assertEquals(0, fragment.mapController.getZoneCount());
        assertTrue(StartedApp.waitFor(() -> robot.state == 17, 1000));
    }

    @Test
    public void gotoSendsTheTappedPoint() throws Exception {
        openWithMap();
        click(R.id.main_page_goto);
        settle();
        // Tap the charger: the target is its position in millimetres.
        float x = thread().dockRect.centerX(), y = thread().dockRect.centerY();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        settle();
        assertEquals(2, uses(thread().gotoPinPaint)); // once a frame: the pin and its balloon
        fragment.getView().findViewById(R.id.goto_there).performLongClick();
        String copied = clipboard();
        click(R.id.goto_there);
        JSONArray target = sent("app_goto_target");
        assertEquals(copied, target.toString());
        // A tolerance of 50 mm allows for one map unit of rounding between the dock pixel and the
        // sent target.
        assertEquals(25000, target.getInt(0), 50);
        assertEquals(25000, target.getInt(1), 50);
        // After the goto command the robot reports state 16.
        assertTrue(StartedApp.waitFor(() -> robot.state == 16, 1000));
    }

    /** Outside a mode change, ZONED_CLEAN draws its zones once a frame (GOTO its pin: above). */
    @Test
    public void zonesAreDrawnOnceAFrame() throws Exception {
        openWithMap();
        click(R.id.main_page_zoned);
        settle();
        click(R.id.zone_add); // the first zone, no longer selected, is filled
        // The selected zone is drawn another way, so only the unselected first zone uses
        // zoneFillPaint, once.
        assertEquals(1, uses(thread().zoneFillPaint));
    }

    /** How often one frame draws with that paint. */
    private int uses(Paint paint) {
        int[] uses = {0};
        // Only drawRect(RectF, Paint) and drawBitmap(Bitmap, Rect, RectF, Paint) are counted;
        // draws through other overloads are not.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint used) {
                // Compared by identity, so only the exact Paint object handed in counts; each draw
                // still reaches the real canvas.
                if (used == paint) uses[0]++;
                super.drawRect(rect, used);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint used) {
                if (used == paint) uses[0]++;
                super.drawBitmap(bitmap, src, dst, used);
            }
        };
        synchronized (thread()) {
            thread().draw(canvas, false);
        }
        return uses[0];
    }

    @Test
    public void theCleanTimesButtonKeepsItsPlaceWhenTheSurfaceChangesAgain() throws Exception {
        open("webservice");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) fragment.getView().findViewById(R.id.clean_map_view)).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(0, 300, HEIGHT); // narrow: the no-map prompt wraps
        assertTrue(thread().bottomTextLines.size() > 1);
        // A copy, so the later comparison is not against the same object should the thread change
        // the rectangle in place.
        RectF first = new RectF(thread().cleanTimesRect);
        holder.emitSurfaceChanged(0, 300, HEIGHT);
        // A second surface change of the same size must leave the clean-times button where the
        // first one put it.
        assertEquals(first, thread().cleanTimesRect);
    }

    /** Bitmaps freed by recycleResources are loaded again for the next frame and info bar. */
    @Test
    public void framesDrawAgainAfterTheBitmapsWereFreed() throws Exception {
        openWithMap();
        // Frees the bitmaps, then sets a MapInfo with a battery level so the info bar is drawn
        // again too; the test passes if frame draws without throwing.
        thread().recycleResources();
        MapInfo info = new MapInfo();
        info.battery = 57;
        thread().setMapInfo(info);
        frame();
    }

    @Test
    public void spotAndSmartCharge() throws Exception {
        openWithMap();
        click(R.id.goto_spot);
        sent("app_spot");
        click(R.id.main_page_charge);
        sent("app_smart_charge");
        // Smart charge leaves the robot in state 6.
        assertTrue(StartedApp.waitFor(() -> robot.state == 6, 1000));
    }

    @Test
    public void startAsksFirstWhenVerifyStartIsOn() throws Exception {
        openWithMap();
        // commit writes the setting at once, before the start button reads it.
        activity.getSharedPreferences("settings", 0).edit().putBoolean("verify_start", true).commit();
        click(R.id.start_btn);
        // Gives a wrongly sent command 300 ms to reach the robot before asserting that none came.
        Thread.sleep(300);
        assertNull(robot.lastReceived("app_start"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sent("app_start");
    }

    @Test
    public void cancelLeavesTheLoadingMap() throws Exception {
        StartedApp.standIns();
        // The robot stops answering, so the map never arrives and the loading dialog stays open.
        StartedApp.robot.answering = false;
        open("webservice");
        ProgressDialog loading = MapFragment.loadingDialog;
        assertTrue(loading.isShowing());
        // The dialog's negative button cancels loading and leaves the map screen for the robot
        // control screen.
        loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartedApp.idle();
        assertFalse(loading.isShowing());
        assertTrue(StartedApp.shown(activity) instanceof RobotControlFragment);
    }

    @Test
    public void damagedMapFailsTheChecks() throws Exception {
        StartedApp.standIns();
        MapDownloader downloader = new MapDownloader(null, 0, 0);
        // Without gzip the served bytes are read as they are, so single bytes of the file can be
        // changed.
        downloader.setUseGzip(false);
        byte[] file = MapFileBuilder.build(StartedApp.robot);
        // One flipped bit changes the digested content, so the digest check must fail.
        file[40] ^= 1;
        StartedApp.robot.handler(MapMethods.class).served = file;
        assertFails(downloader, "Digest verify failed");
        file[40] ^= 1;
        // Bytes 4 and 5 are the low half of the map length, which becomes 4 + 0 * 256 = 4 while
        // the upper bytes are zero, less than the header's own fields.
        file[4] = 4; // a map length shorter than the header's first fields
        file[5] = 0;
        assertFails(downloader, "map size verify failed");
    }

    private static void assertFails(MapDownloader downloader, String message) {
        try {
            // Only a MapException is caught; any other exception fails the test through the throws
            // clause.
            downloader.downloadBytes("http://127.0.0.1/api/map/raw/latest");
        } catch (MapException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            return;
        }
        // Reached only when the download succeeded despite the damaged bytes.
        throw new AssertionError("no MapException");
    }

    private boolean toasted(int text) throws Exception {
        // Waits up to 5 seconds for the latest toast to carry that string resource's text.
        return StartedApp.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private void enter(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void withoutAccountDataTheSettingsTakeItAndTheServiceAsksForASubscription() throws Exception {
        // With no server, mode or account the map refuses at once, a toast is shown and showMap
        // finds no MapFragment.
        open("", "", "");
        settle();
        assertTrue(toasted(R.string.no_account_data));
        ((Spinner) activity.findViewById(R.id.robot_server)).setSelection(2);
        enter(R.id.robot_mode, "de");
        enter(R.id.robot_username, "robots@example.com");
        enter(R.id.robot_password, "vacuum");
        activity.findViewById(R.id.settings_account_save).performClick();
        // Clearing the recorded routes makes the map request sent after saving the first entry.
        MapRoutes.requested.clear();
        showMap();
        assertTrue(StartedApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.subscription_required), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The map request names the robot's device id and the map sequence of its MapMethods
        // handler.
        assertEquals("robomap/" + RobotStandIn.DEVICE_ID + "/" + robot.handler(MapMethods.class).mapSeq, MapRoutes.requested.get(0));
        // MapRoutes.paid is false here, so the service asks for a subscription and no map data
        // arrive.
        assertNull(thread().getCurrentMapData());
    }

    @Test
    public void refusedAccountsOpenTheSettingsWhoseDataThenLoadsTheMap() throws Exception {
        // With paid set, an account that passes login gets the map.
        MapRoutes.paid = true;
        open("de", "down@example.com", "vacuum");
        // The first account is refused with the two-factor toast and the settings screen is shown.
        assertTrue(toasted(R.string.twofa_enabled));
        assertTrue(StartedApp.shown(activity) instanceof SettingsFragment);
        // Opening again with a wrong password gives the invalid-data toast; correcting only the
        // password in the settings then loads the map.
        open("de", "robots@example.com", "wrong");
        assertTrue(toasted(R.string.account_data_invalid));
        enter(R.id.robot_password, "vacuum");
        activity.findViewById(R.id.settings_account_save).performClick();
        showMap();
        assertTrue(StartedApp.waitFor(() -> thread().getCurrentMapData() != null, 5000));
    }

    @Test
    public void theCaptchaShowsItsPictureAndItsAnswerLoadsTheMap() throws Exception {
        MapRoutes.paid = true;
        open("de", "max+robot@example.org", "vacuum");
        assertTrue(StartedApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && StartedApp.drawn((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.captcha_Image)), 5000));
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.captcha_Text)).setText("k7m2p");
        captcha.findViewById(R.id.button_ok).performClick();
        showMap();
        assertTrue(StartedApp.waitFor(() -> thread().getCurrentMapData() != null, 5000));
    }

    @Test
    public void aWebLoginAccountOpensTheVerificationScreen() throws Exception {
        open("de", "verify@example.com", "vacuum");
        Intent[] started = new Intent[1];
        // Polls the started activities until one with a component appears, storing it in the array
        // for the asserts below.
        assertTrue(StartedApp.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null, 5000));
        assertEquals(VerificationActivity.class.getName(), started[0].getComponent().getClassName());
        // The verification screen gets the login path with the account's user in its "url" extra.
        assertEquals("/pass/login?user=verify@example.com", started[0].getStringExtra("url").trim());
    }
}
