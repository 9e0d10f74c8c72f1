/*
 * Drives the robot control screen opened through NavMainActivity while a RobotStandIn robot
 * answers on the network, and checks which commands reach the robot and how status replies change
 * the labels and locks. The robot's fields are changed directly, and the next status poll carries
 * the change to the screen. Each test therefore waits, with timeouts, for a poll, for a received
 * method or for a view condition. RobotControlFragment.msgSeq and remoteActive are static and
 * outlive each test. For this reason close() lifts the robot's sequence past the fragment's, and
 * reply() can hand the screen a single status reply without going through the network.
 */
package unnamed;

import static de.briroto.xiaomi.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.erz.joysticklibrary.JoyStick;
import com.google.android.material.navigation.NavigationView;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.StartedApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RobotStandIn;

/** The control screen as NavMainActivity opens it, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RobotControlTest {
    private RobotStandIn robot;
    private NavMainActivity activity;
    private RobotControlFragment fragment;
    private View view;

    @Before
    public void open() throws Exception {
        // Fan power 102 is expected to show as medium power on an s5.
        open(102, "roborock.vacuum.s5", R.string.mediumpower);
    }

    /** Opens the screen on a charging robot and waits for the first reply to set the fan label. */
    private void open(int fanPower, String model, int label) throws Exception {
        StartedApp.standIns();
        robot = StartedApp.robot;
        robot.answering = true;
        // The robot starts in state 8, which leaves the home button disabled until another state
        // is polled.
        robot.state = 8;
        robot.battery = 100;
        robot.fanPower = fanPower;
        robot.errorCode = 0;
        robot.model = model;
        // Cleared so that lastReceived only sees requests from this test.
        robot.received.clear();
        activity = StartedApp.launch();
        fragment = (RobotControlFragment) StartedApp.shown(activity);
        view = fragment.getView();
        // The fan label is the first thing a status reply sets, so a match shows that a reply has
        // been applied before any test starts.
        assertTrue(waitFor(() -> text(R.id.button_power).equals(activity.getString(label)), 8000));
    }

    @After
    public void close() {
        // commitNow removes the fragment at once, so its polling stops before the next test opens
        // another one.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The fragment keeps the highest msgSeq it has seen in a static field, and it ignores
        // replies that are not newer. If the robot's sequence were not lifted to at least that
        // value, the next test's replies would be dropped.
        robot.msgSeq = Math.max(robot.msgSeq, RobotControlFragment.msgSeq);
    }

    private FancyButton button(int id) {
        return (FancyButton) view.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a status reply the robot made after now to be shown. */
    private void polled() throws InterruptedException {
        // The snapshot is the robot's sequence now, so only a reply numbered after this call can
        // satisfy the wait.
        int seq = robot.msgSeq;
        assertTrue(waitFor(() -> RobotControlFragment.msgSeq > seq, 8000));
    }

    private boolean receivedWithin(String method) throws InterruptedException {
        return waitFor(() -> robot.lastReceived(method) != null, 3000);
    }

    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 8000);
    }

    @Test
    public void startAsksFirstWhenVerifyStartIsOnThenPauses() throws Exception {
        // The setting is written straight to the "settings" preferences and removed at the end of
        // the test, so the confirmation dialog only gates this test's start.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("verify_start", true).commit();
        button(R.id.button_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The pause gives a request time to reach the robot if the click had sent one without
        // waiting for the dialog.
        Thread.sleep(300);
        assertNull(robot.lastReceived("app_start"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends app_start. Once the running state shows, the label turns to pause and
        // home and spot are locked.
        assertTrue(receivedWithin("app_start"));
        assertTrue(within(() -> text(R.id.button_start).equals(activity.getString(R.string.main_pause))));
        assertFalse(button(R.id.button_home).isEnabled());
        assertFalse(button(R.id.button_spot).isEnabled());

        // A second press while running sends app_pause, which unlocks home again.
        button(R.id.button_start).performClick();
        assertTrue(receivedWithin("app_pause"));
        assertTrue(within(() -> text(R.id.button_start).equals(activity.getString(R.string.main_start))));
        assertTrue(button(R.id.button_home).isEnabled());
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("verify_start").commit();
    }

    @Test
    public void homeSendsChargeThenAborts() throws Exception {
        assertFalse(button(R.id.button_home).isEnabled());
        // State 3 is not charging, so the next poll enables the home button.
        robot.state = 3;
        assertTrue(within(() -> button(R.id.button_home).isEnabled()));

        button(R.id.button_home).performClick();
        // While the robot returns to the dock, the home button becomes an abort, and every other
        // control, including the joystick joy2, is locked.
        assertTrue(receivedWithin("app_charge"));
        assertTrue(within(() -> text(R.id.button_home).equals(activity.getString(R.string.abort_home))));
        for (int id : new int[]{R.id.button_start, R.id.button_spot, R.id.button_find, R.id.button_power, R.id.joy2})
            assertFalse(view.findViewById(id).isEnabled());

        // Aborting sends app_pause rather than another charge command, and the locks are lifted
        // again.
        button(R.id.button_home).performClick();
        assertTrue(receivedWithin("app_pause"));
        assertTrue(within(() -> text(R.id.button_home).equals(activity.getString(R.string.main_returnhome))));
        for (int id : new int[]{R.id.button_start, R.id.button_spot, R.id.button_find, R.id.button_power, R.id.joy2})
            assertTrue(view.findViewById(id).isEnabled());
    }

    @Test
    public void spotCleansAndLocksThePower() throws Exception {
        button(R.id.button_spot).performClick();
        assertTrue(receivedWithin("app_spot"));
        // During spot cleaning the start button offers stop, and fan power and spot stay locked.
        // The robot itself moves to state 11 on app_spot.
        assertTrue(within(() -> text(R.id.button_start).equals(activity.getString(R.string.main_stop))));
        assertFalse(button(R.id.button_power).isEnabled());
        assertFalse(button(R.id.button_spot).isEnabled());
        assertEquals(11, robot.state);
    }

    @Test
    public void findSendsFindMe() throws Exception {
        button(R.id.button_find).performClick();
        assertTrue(receivedWithin("find_me"));
    }

    /** Presses the power button until the codes are sent, each one kept by the next status reply. */
    private void cycle(String... labels) throws Exception {
        // Maps fragment.powerMode 0 to 4 onto the fan codes. For example, mode 2 (high) is sent as
        // 103.
        int[] codes = {101, 102, 103, 104, 105};
        for (String label : labels) {
            button(R.id.button_power).performClick();
            // The label changes on the click itself, before the robot has confirmed anything.
            assertEquals(label, text(R.id.button_power));
            int code = codes[fragment.powerMode];
            // The code is read after the click, so it is the one for the new mode.
            assertTrue(within(() -> robot.fanPower == code));
            polled();
            // Checked again after a poll, so a status reply that carries the new code keeps the
            // label instead of resetting it.
            assertEquals(label, text(R.id.button_power));
        }
    }

    @Test
    public void fanPowerCyclesFourLevelsWithoutMop() throws Exception {
        // Starting at medium (mode 1, 102), three presses give high (103), super (104) and then
        // low (101). On an s5 the press after super wraps to mode 0 and skips mop mode.
        cycle(activity.getString(R.string.highpower), activity.getString(R.string.superpower), activity.getString(R.string.lowpower));
        assertEquals(0, fragment.powerMode);
    }

    @Test
    public void fanPowerReachesMopModeWithMop() throws Exception {
        // Reopens the screen for an s6 at fan power 104, so the cycle begins at super.
        close();
        open(104, "roborock.vacuum.s6", R.string.superpower);
        assertEquals("roborock.vacuum.s6", NavMainActivity.currentRobot.getModel());
        // On an s6 the press after super reaches mop mode (105), and the next one wraps to low.
        // The check on params confirms that the low level went out through set_custom_mode as
        // [101].
        cycle(activity.getString(R.string.mopmode), activity.getString(R.string.lowpower));
        assertEquals(new JSONArray().put(101).toString(), robot.lastReceived("set_custom_mode").get("params").toString());
    }

    private void touch(JoyStick joystick, int action, double angle, double reach) {
        // Angle is in radians, counter-clockwise from the right, and reach is a fraction of the
        // radius. The y offset is subtracted because screen y grows downward. For example, PI/2 at
        // reach 1 lands at (width/2, height/2 - radius), the top edge.
        float radius = Math.min(joystick.getWidth(), joystick.getHeight()) / 2f;
        float x = joystick.getWidth() / 2f + (float) (Math.cos(angle) * reach * radius);
        float y = joystick.getHeight() / 2f - (float) (Math.sin(angle) * reach * radius);
        long now = SystemClock.uptimeMillis();
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private List<JSONObject> moves() {
        List<JSONObject> moves = new ArrayList<JSONObject>();
        // The list is read while holding its own lock, so iteration does not interleave with code
        // that adds to the list under that lock.
        synchronized (robot.received) {
            for (JSONObject request : robot.received)
                if (request.optString("method").equals("app_rc_move"))
                    moves.add(request.optJSONArray("params").optJSONObject(0));
        }
        // Sorting by seqnum puts the moves in sending order, whatever order they arrived in.
        moves.sort((a, b) -> a.optInt("seqnum") - b.optInt("seqnum"));
        return moves;
    }

    @Test
    public void joystickDrivesWithFilteredClampedMoves() throws Exception {
        JoyStick joystick = (JoyStick) view.findViewById(R.id.joy2);
        assertTrue(joystick.getWidth() > 0);
        // The sequence is: press at the top, turn 0.05 rad, swing to the bottom and release.
        touch(joystick, MotionEvent.ACTION_DOWN, Math.PI / 2, 1);
        touch(joystick, MotionEvent.ACTION_MOVE, Math.PI / 2 - 0.05, 1);
        touch(joystick, MotionEvent.ACTION_MOVE, -Math.PI / 2, 1);
        touch(joystick, MotionEvent.ACTION_UP, -Math.PI / 2, 1);
        assertTrue(receivedWithin("app_rc_start"));
        assertTrue(receivedWithin("app_rc_end"));
        // Gives any late app_rc_move requests time to arrive before they are counted.
        Thread.sleep(300);

        List<JSONObject> moves = moves();
        // the first move resends the stick's last position; the small turn is dropped
        assertEquals(3, moves.size());
        assertEquals(1.5, moves.get(0).getDouble("omega"), 0);
        assertEquals(0, moves.get(0).getDouble("velocity"), 0);
        // Full reach straight up becomes velocity 0.28 with omega 0.0001, and straight down
        // becomes -0.28.
        assertEquals(0.0001, moves.get(1).getDouble("omega"), 0);
        assertEquals(0.28, moves.get(1).getDouble("velocity"), 0);
        assertEquals(0.0001, moves.get(2).getDouble("omega"), 0);
        assertEquals(-0.28, moves.get(2).getDouble("velocity"), 0);
        // The moves are numbered 1 to 3 within this drive, and app_rc_end takes the next number,
        // 4.
        assertEquals(3, moves.get(2).getInt("seqnum"));
        assertEquals(4, robot.lastReceived("app_rc_end").getJSONArray("params").getJSONObject(0).getInt("seqnum"));
        assertFalse(RobotControlFragment.remoteActive);
    }

    @Test
    public void cancelledTouchEndsRemoteDriving() throws Exception {
        JoyStick joystick = (JoyStick) view.findViewById(R.id.joy2);
        touch(joystick, MotionEvent.ACTION_DOWN, Math.PI / 2, 1);
        // A cancelled gesture is handled like a release: app_rc_end is sent and remote driving
        // ends.
        touch(joystick, MotionEvent.ACTION_CANCEL, Math.PI / 2, 1);
        assertTrue(receivedWithin("app_rc_end"));
        assertFalse(RobotControlFragment.remoteActive);
    }

    @Test
    public void pollsCloseTheirSockets() throws Exception {
        // The first poll lets sockets from opening the screen settle before the count is taken.
        polled();
        long open = StatusHistoryScheduleTest.sockets();
        for (int poll = 0; poll < 5; poll++)
            polled();
        // If each poll left one socket open, five polls would add five. The bound allows at most
        // two more.
        assertTrue(StatusHistoryScheduleTest.sockets() < open + 3);
    }

    @Test
    public void pollDrivesTheBatteryBarAndItsChargingColour() throws Exception {
        NumberProgressBar bar = (NumberProgressBar) view.findViewById(R.id.progressBar);
        int charge = activity.getResources().getColor(R.color.chargeColor);
        int accent = activity.getResources().getColor(R.color.colorAccent);
        robot.battery = 42;
        // In state 8 the bar shows the battery in the charging colour.
        assertTrue(within(() -> bar.getProgress() == 42));
        assertEquals(charge, bar.getReachedBarColor());
        // State 100 is not treated as charging, so the bar returns to the accent colour.
        robot.state = 100;
        robot.battery = 43;
        assertTrue(within(() -> bar.getProgress() == 43));
        assertEquals(accent, bar.getReachedBarColor());
    }

    @Test
    public void aRobotPickedInTheDrawerShowsItsOwnStatusAndScreens() throws Exception {
        robot.msgSeq += 500; // the first robot has long been polled
        RobotStandIn other = RobotStandIn.start("127.0.0.3");
        try {
            other.battery = 42;
            // The second robot uses the same token and device id as the first, but it has its own
            // address, index 1 and model.
            RobotDevice second = new RobotDevice("127.0.0.3", "Second", RobotStandIn.TOKEN, RobotStandIn.DEVICE_ID);
            second.setIndex(1);
            second.setModel("other.vacuum.x1");
            // Both robots are stored and the activity is launched from storage, so the drawer
            // lists two robots.
            StartedApp.storeRobots(StartedApp.standInRobot("First"), second);
            activity = StartedApp.launchStored();
            polled();
            NavigationView nav = activity.findViewById(R.id.nav_view);
            for (int index : new int[]{1, 0}) {
                // the robot left falls silent first, so none of its replies is still queued at the switch
                (index == 1 ? robot : other).answering = false;
                (index == 1 ? other : robot).answering = true;
                // The pause and the idle let replies from the robot that is about to be left drain
                // before the switch.
                Thread.sleep(300);
                StartedApp.idle();
                // Opening the drop-down in the drawer header shows the robots as menu items, and
                // index selects one of them.
                nav.getHeaderView(0).findViewById(R.id.DropDownImageView).performClick();
                activity.onNavigationItemSelected(nav.getMenu().getItem(index));
                StartedApp.idle();
                fragment = (RobotControlFragment) StartedApp.shown(activity);
                NumberProgressBar bar = (NumberProgressBar) fragment.getView().findViewById(R.id.progressBar);
                // Each robot's own battery shows after the switch: 42 for the second robot and 100
                // for the first. The map entry is visible only while the first robot is chosen.
                assertTrue(within(() -> bar.getProgress() == (index == 1 ? 42 : 100)));
                assertEquals(index == 0, nav.getMenu().findItem(R.id.nav_map).isVisible());
            }
        } finally {
            other.stop();
        }
    }

    @Test
    public void errorBannerShowsTheRobotsErrorAndGoes() throws Exception {
        robot.state = 12;
        robot.errorCode = 8;
        // State 12 with error code 8 shows the banner with that error's text and an animated icon.
        assertTrue(within(() -> fragment.errorLayout.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.robot_error_8), text(R.id.error_text));
        assertTrue(fragment.errorIcon.getAnimation() != null);

        robot.state = 8;
        robot.errorCode = 0;
        // When the error clears, the banner is hidden and its text is emptied.
        assertTrue(within(() -> fragment.errorLayout.getVisibility() == View.GONE));
        assertEquals("", text(R.id.error_text));
    }

    private TextView noConnectionBar() {
        TextView bar = (TextView) activity.findViewById(R.id.snackbar_text);
        // Returns the snackbar text only while it shows the no-connection message, and null
        // otherwise.
        return bar != null && bar.getText().toString().equals(activity.getString(R.string.main_no_conn)) ? bar : null;
    }

    @Test
    public void noConnectionBarAfterThreeFailedPollsUntilTheRobotAnswers() throws Exception {
        robot.answering = false;
        // polls left running by other screens may fail at the same time
        assertTrue(waitFor(() -> fragment.errorCount >= 2, 10000));
        // The bar needs a third failure. It is only checked as absent at exactly two failures,
        // because other failing polls may already have pushed the count higher.
        if (fragment.errorCount == 2)
            assertNull(noConnectionBar());
        assertTrue(waitFor(() -> noConnectionBar() != null, 6000));
        robot.answering = true;
        // The first successful poll hides the bar and resets the failure count to 0.
        assertTrue(within(() -> noConnectionBar() == null));
        assertEquals(0, fragment.errorCount);
    }

    /** Hands the screen one get_status reply as the poller does. */
    private void reply(int seq, Object state) throws Exception {
        // The state is passed as an Object, so a test can send a non-numeric state.
        JSONObject status = new JSONObject().put("msg_seq", seq).put("msg_ver", 2).put("state", state)
                .put("battery", 80).put("error_code", 0).put("fan_power", 102);
        // A poller bound to this screen's widgets. StatusUpdater.run is then called on the test
        // thread, so the reply is applied before reply returns.
        StatusPoller poller = new StatusPoller(fragment, button(R.id.button_power), button(R.id.button_start), button(R.id.button_home),
                button(R.id.button_spot), button(R.id.button_find), (JoyStick) view.findViewById(R.id.joy2),
                (NumberProgressBar) view.findViewById(R.id.progressBar), view);
        new StatusUpdater(poller, new PacketCodec.DecodedPacket(0, 0, null,
                new JSONObject().put("result", new JSONArray().put(status)).toString().getBytes())).run();
    }

    @Test
    public void statusRepliesApplyOnlyWhenNewerAndBadOnesCountAsFailures() throws Exception {
        // One above the fragment's last sequence, so the first reply counts as newer.
        int seq = RobotControlFragment.msgSeq + 1;
        reply(seq, 5);
        assertEquals(activity.getString(R.string.main_pause), text(R.id.button_start));
        // A reply with the same sequence and one with an older sequence are both ignored, so state
        // 8 does not replace the pause label.
        reply(seq, 8);
        reply(seq - 1, 8);
        assertEquals(activity.getString(R.string.main_pause), text(R.id.button_start));
        int errors = fragment.errorCount;
        // A string state cannot be applied and is counted as one failure.
        reply(seq + 1, "cleaning");
        assertEquals(errors + 1, fragment.errorCount);
        // The next newer valid reply applies and resets the failure count to 0.
        reply(seq + 2, 8);
        assertEquals(activity.getString(R.string.main_start), text(R.id.button_start));
        assertEquals(0, fragment.errorCount);
    }

    @Test
    public void stateRulesSetLabelsAndLocks() throws Exception {
        int seq = RobotControlFragment.msgSeq + 1;
        // State 17 counts as running: start shows pause, home, spot and the joystick are locked,
        // and fan power stays free.
        reply(seq, 17);
        assertEquals(activity.getString(R.string.main_pause), text(R.id.button_start));
        assertFalse(button(R.id.button_home).isEnabled());
        assertFalse(button(R.id.button_spot).isEnabled());
        assertTrue(button(R.id.button_power).isEnabled());
        assertFalse(view.findViewById(R.id.joy2).isEnabled());
        // the label changes only when running flips: still "pause" in spot cleaning
        reply(seq + 1, 11);
        assertEquals(activity.getString(R.string.main_pause), text(R.id.button_start));
        assertFalse(button(R.id.button_power).isEnabled());
        // remote driving keeps the joystick as it is
        RobotControlFragment.remoteActive = true;
        reply(seq + 2, 3);
        RobotControlFragment.remoteActive = false;
        assertFalse(view.findViewById(R.id.joy2).isEnabled());
        assertTrue(button(R.id.button_spot).isEnabled());
        assertTrue(button(R.id.button_home).isEnabled());
        assertEquals(activity.getString(R.string.main_start), text(R.id.button_start));
        // State 16 locks home and spot again.
        reply(seq + 3, 16);
        assertFalse(button(R.id.button_home).isEnabled());
        assertFalse(button(R.id.button_spot).isEnabled());
    }
}
