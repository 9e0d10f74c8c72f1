/*
 * Opens the settings, robot settings, about and Wi-Fi status screens through the drawer of a
 * launched NavMainActivity and checks that each choice takes effect elsewhere. Those places are
 * the control screen's start button, the replacement of notifications by the NLS listener, the
 * stored robot list and token, and the theme and language of the next launch. The tests change
 * process-wide state: the static ThemeSetter.selectedTheme, the default Locale and whether
 * StartedApp.robot answers. restore() puts these back after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.briroto.xiaomi.NLS;
import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.StartedApp;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import standin.RobotStandIn;

/** The settings, robot settings, about and Wi-Fi status screens, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The default locale is captured when the test object is created, so restore() can undo the
     * German locale set in the theme test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        ThemeSetter.selectedTheme = 0;
        Locale.setDefault(locale);
        // The Wi-Fi test silences the robot. The null check covers a run in which no robot was
        // started.
        if (StartedApp.robot != null) StartedApp.robot.answering = true;
    }

    private static void click(NavMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work posted by the click on the main looper, so assertions see its effect.
        StartedApp.idle();
    }

    @Test
    public void verifyStartAsksBeforeStarting() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        assertTrue(StartedApp.select(activity, R.id.nav_prefs) instanceof SettingsFragment);
        // The option is switched on through the settings screen itself rather than in the
        // preferences, so the screen's own saving is tested.
        click(activity, R.id.settings_verify_start);
        StartedApp.select(activity, R.id.nav_control);
        StartedApp.robot.received.clear();
        click(activity, R.id.button_start);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNotNull(dialog.findViewById(android.R.id.message));
        assertEquals(activity.getString(R.string.confirm_start_dialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The pause gives a start request time to arrive if the click had sent one anyway.
        Thread.sleep(300);
        assertNull(StartedApp.robot.lastReceived("app_start"));
    }

    @Test
    public void notificationsOffLeavesTheOriginal() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        NLS nls = Robolectric.buildService(NLS.class).create().get();
        // The shadow lets the test place notifications into the listener's active list.
        ShadowNotificationListenerService listener = Shadow.extract(nls);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification original = new Notification.Builder(activity, "robot").setSmallIcon(R.mipmap.mi_robot)
                .setContentTitle("Please clean the dust bin").setContentText("Dust bin").build();

        // Notifications on (the default): the original is replaced.
        listener.addActiveNotification("com.xiaomi.smarthome", 1, original);
        // With notifications on, the posted original is removed from the active list, and the
        // manager holds one notification of its own in its place.
        nls.onNotificationPosted(nls.getActiveNotifications()[0]);
        assertEquals(0, nls.getActiveNotifications().length);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        StartedApp.select(activity, R.id.nav_prefs);
        // Switching notifications off in settings makes the listener leave later originals alone.
        click(activity, R.id.settings_notifications);
        listener.addActiveNotification("com.xiaomi.smarthome", 2, original);
        nls.onNotificationPosted(nls.getActiveNotifications()[0]);
        // The second original stays active, and the manager still holds only the first
        // replacement.
        assertEquals(1, nls.getActiveNotifications().length);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void savedRobotTokenReachesTheNextGetStatus() throws Exception {
        StartedApp.standIns();
        RobotDevice wrongToken = StartedApp.standInRobot("Stand-in");
        // The stored robot starts with a token other than the one RobotStandIn uses, so only the
        // saved token can be the one in storage.
        wrongToken.setToken("00000000000000000000000000000000");
        StartedApp.storeRobots(wrongToken);
        NavMainActivity activity = StartedApp.launchStored();
        assertTrue(StartedApp.select(activity, R.id.nav_robotsettings) instanceof RobotSettingsFragment);

        ((EditText) activity.findViewById(R.id.robot_name)).setText("Kitchen");
        ((EditText) activity.findViewById(R.id.robot_token)).setText(RobotStandIn.TOKEN);
        // Cleared so the get_status check below only counts requests made after the save.
        StartedApp.robot.received.clear();
        click(activity, R.id.robot_save);

        View header = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Kitchen", ((TextView) header.findViewById(R.id.name_textView)).getText().toString());
        String stored = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", "");
        // The "Robots" preference is stored encrypted with CipherUtil, so it is decrypted before
        // the new token is looked for.
        assertTrue(CipherUtil.decrypt(stored, "CONFIG_ENCRYPTION_KEY").contains(RobotStandIn.TOKEN));
        StartedApp.select(activity, R.id.nav_control);
        // Opening the control screen afterwards leads the robot to receive a get_status request.
        assertTrue(StartedApp.waitFor(() -> StartedApp.robot.lastReceived("get_status") != null, 5000));
    }

    @Test
    public void robotSettingsRefuseAnEmptyName() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        StartedApp.select(activity, R.id.nav_robotsettings);
        // The stored list is read before the save so the test can show that a refused save leaves
        // it unchanged.
        String stored = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", "");

        ((EditText) activity.findViewById(R.id.robot_name)).setText("  ");
        click(activity, R.id.robot_save);

        // A name made only of spaces is refused with an error on the field. The current robot
        // keeps its name and the stored list stays as it was.
        assertNotNull(((EditText) activity.findViewById(R.id.robot_name)).getError());
        assertEquals("Stand-in", NavMainActivity.currentRobot.getName());
        assertEquals(stored, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", ""));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        assertTrue(StartedApp.select(activity, R.id.nav_about) instanceof AboutFragment);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.about_name)).getText().toString());
        // The version line is "Version " followed by TamperGuard.getVersion for this activity.
        assertEquals("Version " + TamperGuard.getVersion(activity), ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void wifiStatusShowsTheRobotsNetworkOrTheFailure() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        StartedApp.robot.ssid = "StandInNet";
        assertTrue(StartedApp.select(activity, R.id.nav_wifi_status) instanceof WifiStatusFragment);
        // The values panel only shows once the robot has replied. The IP is the robot's address,
        // and the signal is its rssi followed by " dBm".
        assertTrue(StartedApp.waitFor(() -> activity.findViewById(R.id.wifi_values).getVisibility() == View.VISIBLE, 5000));
        assertEquals("StandInNet", ((TextView) activity.findViewById(R.id.wifi_ssid)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.wifi_ip)).getText().toString());
        assertEquals(StartedApp.robot.rssi + " dBm", ((TextView) activity.findViewById(R.id.wifi_signal)).getText().toString());

        StartedApp.robot.answering = false;
        // With the robot silent, selecting the screen again shows the error view and hides the
        // values.
        StartedApp.select(activity, R.id.nav_wifi_status);
        assertTrue(StartedApp.waitFor(() -> activity.findViewById(R.id.wifi_error).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.wifi_values).getVisibility());
    }

    @Test
    public void themeAndEnglishApplyAtTheNextStart() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        StartedApp.select(activity, R.id.nav_prefs);
        ((Spinner) activity.findViewById(R.id.settings_theme)).setSelection(1);
        // Both choices are made in one settings session, and idle lets their saving finish.
        click(activity, R.id.settings_forceenglish);
        StartedApp.idle();
        assertEquals(1, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("theme", 0));
        // The theme is saved but not applied to the running process: selectedTheme stays 0 until
        // the next launch.
        assertEquals(0, ThemeSetter.selectedTheme);

        // A new start: the process begins with the base theme and the system language.
        Locale.setDefault(Locale.GERMAN);
        // The relaunch from stored settings picks up theme 1, so colorPrimary resolves to
        // darkPrimary and the default locale becomes English. The activity also does not finish
        // itself.
        NavMainActivity restarted = StartedApp.launchStored();
        assertEquals(1, ThemeSetter.selectedTheme);
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(restarted, R.color.darkPrimary), primary.data);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertFalse(restarted.isFinishing());
    }
}
