/*
 * Tests the app's status, history and schedule screens under Robolectric. Each screen is opened
 * through the drawer while StartedApp's robot answers from a ScheduleMethods handler, whose
 * consumable times, timers and time zone the tests set and read back. Every test starts from a
 * launched activity, a reset handler and an empty log of received requests. Screens load
 * asynchronously, so checks on them go through wait. The last two tests call TimeUtils' schedule
 * conversion and RoboGauge directly, with no screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.StartedApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ScheduleMethods;

/** The status, history and schedule screens, opened from the drawer against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusHistoryScheduleTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * A fixed offset with no daylight saving, so the day and hour shifts in the conversion test
     * never depend on the date.
     */
    private static final TimeZone PLUS_TWO = TimeZone.getTimeZone("GMT+02:00");
    /**
     * Read when the test instance is built, before any test changes the default, so tearDown can
     * put the phone's zone back.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    private NavMainActivity activity;
    private ScheduleMethods robot;

    @Before
    public void setUp() throws Exception {
        activity = StartedApp.launch();
        robot = StartedApp.robot.handler(ScheduleMethods.class);
        robot.reset();
        // Cleared after the reset so that request counts and lastReceived only see what the test
        // itself caused.
        StartedApp.robot.received.clear();
    }

    @After
    public void tearDown() {
        // StartedApp.robot is static and outlives the test, so a test that silenced it would
        // otherwise leave the next one without answers.
        StartedApp.robot.answering = true;
        TimeZone.setDefault(phoneZone);
    }

    private View view(int id) {
        // Looks in whichever fragment is shown now. After select switches screens, the same id
        // resolves in the new fragment, and views fetched before the switch belong to the old one.
        return StartedApp.shown(activity).getView().findViewById(id);
    }

    private static void wait(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls until the condition holds or 8000 ms pass, then fails with the given label.
        assertTrue(what, StartedApp.waitFor(condition, 8000));
    }

    /**
     * Expects the latest dialog to be an androidx AlertDialog. idle runs the main-thread work the
     * click queued, so its effects are visible when this returns.
     */
    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.idle();
    }

    @Test
    public void statusShowsConsumablesAndSummaryAndResetsABrush() throws Exception {
        StartedApp.select(activity, R.id.nav_status);
        ArcProgress mainBrush = (ArcProgress) view(R.id.arcProgress2);
        // 360000 s of 300 h, 180000 s of 200 h, 540000 s of 150 h
        wait("gauges", () -> mainBrush.getMax() == 300 && mainBrush.getProgress() == 200);
        // The second figure above, 180000 s, is 50 h of 200 h and leaves 150; the third, 540000 s,
        // is all 150 h and leaves 0.
        assertEquals(150, ((ArcProgress) view(R.id.arcProgress3)).getProgress());
        assertEquals(0, ((ArcProgress) view(R.id.arcProgress5)).getProgress());
        wait("summary", () -> ((TextView) view(R.id.textView6)).getText().toString().equals("51m²"));
        assertEquals("1 h 5 min", ((TextView) view(R.id.textView8)).getText().toString());
        assertEquals("2", ((TextView) view(R.id.textView10)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.status_error).getVisibility());

        mainBrush.performClick();
        // The tap only asks for confirmation; reset_consumable goes out once the positive button
        // is pressed.
        confirm(ShadowDialog.getLatestDialog());
        wait("reset sent", () -> robot.mainBrushWorkTime == 0);
        assertEquals("main_brush_work_time", StartedApp.robot.lastReceived("reset_consumable").getJSONArray("params").getString(0));
        ((StatusFragment) StartedApp.shown(activity)).onRefresh();
        wait("reset shown", () -> mainBrush.getProgress() == 300);
        // Only the main brush was reset; the side brush keeps its 180000 s.
        assertEquals(180000, robot.sideBrushWorkTime);
    }

    @Test
    public void statusShowsErrorWhenRobotDoesNotAnswer() throws Exception {
        // With no answers the load fails, and the screen hides its gauges and summary behind the
        // error view.
        StartedApp.robot.answering = false;
        StartedApp.select(activity, R.id.nav_status);
        wait("error", () -> view(R.id.status_error).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.arcProgress2).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.textView6).getVisibility());
    }

    @Test
    public void historyListsRecordsAndOpensTheirMapAfterTheWarning() throws Exception {
        StartedApp.select(activity, R.id.nav_history);
        ListView list = (ListView) view(R.id.list_history);
        wait("records", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("40 min", ((TextView) row.findViewById(R.id.history_duration)).getText().toString());
        assertEquals("32 m²", ((TextView) row.findViewById(R.id.history_area)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.history_empty_view).getVisibility());
        // One get_clean_record request per listed record, so two rows mean two requests.
        assertEquals(2, StartedApp.robot.received.stream().filter(r -> r.optString("method").equals("get_clean_record")).count());

        // MapFragment takes the record's map id (it then sends a robot without map account to the settings)
        MapFragment.staticMapId = 0;
        // Position 1 is the second record. The warning dialog comes first, so nothing is chosen
        // until it is confirmed.
        list.performItemClick(row, 1, 1);
        StartedApp.idle();
        assertEquals(0, MapFragment.staticMapId);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(1700600000L, MapFragment.staticMapId);

        // the warning is shown once: the next tap opens the map straight away
        StartedApp.select(activity, R.id.nav_history);
        ListView again = (ListView) view(R.id.list_history);
        wait("records again", () -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        StartedApp.idle();
        assertEquals(1700000000L, MapFragment.staticMapId);
    }

    @Test
    public void historyShowsFailedViewWhenRobotDoesNotAnswer() throws Exception {
        StartedApp.robot.answering = false;
        StartedApp.select(activity, R.id.nav_history);
        wait("failed", () -> view(R.id.history_failed_view).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.history_empty_view).getVisibility());
    }

    private ListView timersShown(int count) throws Exception {
        ListView list = (ListView) view(R.id.alarms_list);
        // Also waits for the list to be visible and the refresh to finish, so the clicks that
        // follow act on the loaded rows and not on a list about to be replaced.
        wait(count + " timers", () -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getVisibility() == View.VISIBLE
                && !ScheduleFragment.getRefreshLayout((ScheduleFragment) StartedApp.shown(activity)).isRefreshing());
        return list;
    }

    /** The robot's cron string of that timer. */
    private String cron(String id) {
        // A timer is [id, "on" or "off", [cron, action]]. A missing timer gives "", so wait
        // conditions can compare strings without a null check.
        JSONArray timer = robot.find(id);
        return timer == null ? "" : timer.optJSONArray(2).optString(0);
    }

    private static void pickTime(int hour, int minute) {
        // Expects the picker opened by the click just before the call to be the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.idle();
    }

    @Test
    public void scheduleListsAndAddsTimersInThePhonesZone() throws Exception {
        TimeZone.setDefault(UTC);
        // In the Etc zone names the sign is reversed, so Etc/GMT-2 is two hours ahead of UTC.
        robot.timezone = "Etc/GMT-2"; // UTC+2
        StartedApp.select(activity, R.id.nav_schedule);
        ListView list = timersShown(1);
        View row = list.getAdapter().getView(0, null, list);
        // robot 09:30 Mon, Wed, Fri is 07:30 here
        assertEquals("07:30", ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());
        assertTrue(((CompoundButton) row.findViewById(R.id.alarm_day_1)).isChecked());
        assertFalse(((CompoundButton) row.findViewById(R.id.alarm_day_2)).isChecked());
        assertTrue(((CompoundButton) row.findViewById(R.id.alarm_enabled)).isChecked());

        view(R.id.alarm_add_alarm).performClick();
        pickTime(23, 0);
        // The new row is in the list at once, before the robot has stored the timer.
        assertEquals(2, list.getAdapter().getCount());
        wait("timer added", () -> robot.timers.size() == 2);
        JSONArray added = robot.timers.get(1);
        // 23:00 in UTC is 01:00 on the robot. With no day chosen the cron runs every day.
        assertEquals("0 1 * * *", added.getJSONArray(2).getString(0));
        // Sunday 23:00 here is Monday 01:00 on the robot
        ((CompoundButton) list.getAdapter().getView(1, null, list).findViewById(R.id.alarm_day_0)).performClick();
        wait("day sent", () -> cron(added.optString(0)).equals("0 1 * * 1"));

        ((ScheduleFragment) StartedApp.shown(activity)).onRefresh();
        row = timersShown(2).getAdapter().getView(1, null, list);
        assertEquals("23:00", ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());
        assertTrue(((CompoundButton) row.findViewById(R.id.alarm_day_0)).isChecked());
        assertFalse(((CompoundButton) row.findViewById(R.id.alarm_day_1)).isChecked());
    }

    @Test
    public void scheduleEditsTogglesAndDeletesTimers() throws Exception {
        TimeZone.setDefault(UTC);
        robot.timezone = "UTC";
        // A second timer, Sunday 06:00. The list shows it first and 1700000000000 second, which
        // the edits below depend on.
        robot.timers.add(new JSONArray("[\"1700000000001\",\"on\",[\"0 6 * * 0\",[\"start_clean\",\"\"]]]"));
        StartedApp.select(activity, R.id.nav_schedule);
        ListView list = timersShown(2);

        list.getAdapter().getView(1, null, list).findViewById(R.id.alarm_edit).performClick();
        pickTime(8, 15);
        // Only the time changes; the days 1, 3 and 5 stay as they were.
        wait("edit sent", () -> cron("1700000000000").equals("15 8 * * 1,3,5"));
        // Saving reloads the list, so the old reference no longer holds the current rows.
        list = timersShown(2);

        ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_enabled)).performClick();
        wait("toggle sent", () -> robot.find("1700000000001").optString(1).equals("off"));
        // Switching one timer off leaves the other one on.
        assertEquals("on", robot.find("1700000000000").optString(1));

        list.getAdapter().getView(1, null, list).findViewById(R.id.alarm_delete).performClick();
        list = timersShown(1);
        assertNull(robot.find("1700000000000"));
        // Only the Sunday 06:00 timer remains after the delete.
        assertEquals("06:00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_time)).getText().toString());
    }

    @Test
    public void scheduleSavesTimersWithFanPower() throws Exception {
        TimeZone.setDefault(UTC);
        robot.timezone = "UTC";
        robot.timers.set(0, new JSONArray("[\"1700000000000\",\"on\",[\"30 9 * * 1\",[\"start_clean\",{\"fan_power\":60}]]]"));
        StartedApp.select(activity, R.id.nav_schedule);
        ListView list = timersShown(1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_edit).performClick();
        pickTime(8, 15);
        wait("edit sent", () -> cron("1700000000000").equals("15 8 * * 1"));
        timersShown(1);
        // Changing the time keeps the action's parameters, here fan_power 60.
        assertEquals(60, robot.find("1700000000000").getJSONArray(2).getJSONArray(1).getJSONObject(1).getInt("fan_power"));
    }

    /** Sockets this process holds open. */
    static long sockets() {
        // Each entry of /proc/self/fd on Linux is a link to the open file, and a socket's link
        // text starts with "socket:". A descriptor that closes while it is being read counts as no
        // socket.
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:");
            } catch (IOException e) {
                return false;
            }
        }).count();
    }

    @Test
    public void loadsSavesAndDeletesCloseTheirSockets() throws Exception {
        TimeZone.setDefault(UTC);
        robot.timezone = "UTC";
        // True once the shown screen's swipe layout has stopped refreshing, that is, once its load
        // is done.
        java.util.function.BooleanSupplier loaded = () -> !((SwipeRefreshLayout) view(R.id.refreshlayout)).isRefreshing();
        StartedApp.select(activity, R.id.nav_status);
        wait("status", loaded);
        System.gc(); // the control screen's poll has stopped: what it left open goes
        Thread.sleep(500);
        // The baseline, taken once the first load has settled.
        long before = sockets();
        // History and schedule are each loaded twice, so a socket left open per load would push
        // the count above the baseline.
        for (int screen : new int[] {R.id.nav_status, R.id.nav_history, R.id.nav_history, R.id.nav_schedule, R.id.nav_schedule}) {
            StartedApp.select(activity, screen);
            wait("loaded", loaded);
        }
        ListView list = timersShown(1);
        ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_day_0)).performClick();
        // Ticking day 0 adds Sunday to Monday, Wednesday and Friday.
        wait("day sent", () -> cron("1700000000000").equals("30 9 * * 0,1,3,5"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_delete).performClick();
        wait("deleted", () -> robot.timers.isEmpty() && loaded.getAsBoolean());
        wait("sockets closed", () -> sockets() <= before);
    }

    @Test
    public void scheduleShowsErrorWhenRobotDoesNotAnswer() throws Exception {
        StartedApp.robot.answering = false;
        StartedApp.select(activity, R.id.nav_schedule);
        TextView label = (TextView) view(R.id.alarms_empty_view);
        // The error text goes into the list's empty view, and adding a timer is hidden while
        // loading has failed.
        wait("error", () -> label.getText().toString().equals(activity.getString(R.string.error_refreshing)));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.alarm_add_alarm).getVisibility());
    }

    @Test
    public void timerTimesMoveDaysAcrossMidnightBetweenZones() {
        // robot UTC+2 Monday and Wednesday 01:30 is Sunday and Tuesday 23:30 in UTC
        AlarmSchedule shown = TimeUtils.convertSchedule(UTC, PLUS_TWO, TimeUtils.parseSchedule("30 1 * * 1,3"));
        assertEquals("30 23 * * 0,2", TimeUtils.formatSchedule(shown));
        // and back, as saved
        assertEquals("30 1 * * 1,3", TimeUtils.formatSchedule(TimeUtils.toTimeZone(PLUS_TWO, shown)));
        // Saturday 20:45 in UTC is Sunday 02:15 in India (+05:30), the week wrapping around
        AlarmSchedule india = TimeUtils.convertSchedule(TimeZone.getTimeZone("Asia/Kolkata"), UTC, TimeUtils.parseSchedule("45 20 * * 6"));
        assertEquals("15 2 * * 0", TimeUtils.formatSchedule(india));
        // a timer for every day stays one
        assertEquals("30 23 * * *", TimeUtils.formatSchedule(TimeUtils.convertSchedule(UTC, PLUS_TWO, TimeUtils.parseSchedule("30 1 * * *"))));
    }

    @Test
    public void gaugeShowsHoursLeftAndNoneWhenWornOut() {
        RoboGauge filter = new RoboGauge(0, 0, 150);
        // With no work time the gauge is full at its 150 h.
        assertEquals(150, filter.getProgress());
        filter.setWorkTime(40 * 3600 + 1800);
        // 40 h 30 min used of 150 h leaves 109.5 h, shown as 110, so the half hour does not take a
        // whole hour off.
        assertEquals(110, filter.getProgress());
        filter.setWorkTime(200 * 3600);
        // 200 h is more than the 150 h, and the gauge stops at 0 rather than going negative.
        assertEquals(0, filter.getProgress());
    }
}
