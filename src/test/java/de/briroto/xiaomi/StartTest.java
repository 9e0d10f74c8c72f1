/*
 * Checks how NavMainActivity starts and navigates, against the shared local servers. A connected
 * VPN stops the start with a dialog and then finishes the activity. A changed signing certificate
 * makes create throw. The drawer header shows the current robot, and switching robots updates the
 * header and "last_robot". An unknown model hides the map item and refuses Wi-Fi status, and the
 * support mail carries the password only masked. Back presses collapse the robot list, close the
 * drawer, return to the control screen and exit on the second press, and an uncaught exception is
 * sent to the crash server once and passed on to the earlier handler.
 */
package de.briroto.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.CipherUtil;
import unnamed.MainNavHelper;
import unnamed.RobotControlFragment;
import unnamed.RobotDevice;
import unnamed.StatusFragment;

/** The start: the security gate, the drawer, its items and back, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application context; preferences written here are the ones the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        StartedApp.standIns();
        // The static flag survives between tests, so it is reset and each drawer starts with the
        // robot list collapsed.
        MainNavHelper.robotListExpanded = false;
    }

    /**
     * Reads the message text of the newest dialog through the platform's message view id.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void activeVpnStopsTheStartWithADialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A VPN network that is available and connected, with subtype 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        StartedApp.storeRobots(StartedApp.standInRobot("Vpn"));
        NavMainActivity activity = StartedApp.launchStored();
        assertEquals(context.getString(R.string.vpn_unsupported), dialogMessage());
        // The start stopped before the drawer layout was inflated.
        assertNull(activity.findViewById(R.id.drawer_layout));
        // Dismissing the dialog is what makes the activity finish.
        ShadowDialog.getLatestDialog().dismiss();
        StartedApp.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foreignSigningCertificateStopsTheStart() throws Exception {
        // The internal, mutable package info, so the changed signatures are what the package
        // manager returns.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("308201a2")};
        StartedApp.storeRobots(StartedApp.standInRobot("Tamper"));
        ActivityController<NavMainActivity> controller = Robolectric.buildActivity(NavMainActivity.class);
        try {
            // create must throw; returning normally fails the test.
            controller.create();
            fail("the start went on");
        } catch (RuntimeException expected) {
        }
        assertNull(controller.get().findViewById(R.id.drawer_layout));
    }

    @Test
    public void drawerListsRobotsAndSwitchesTheCurrentOne() throws Exception {
        RobotDevice second = new RobotDevice("127.0.0.2", "Second", "00000000000000000000000000000000", 7);
        // Index 1 matches its position in the stored list and is the value later saved as
        // "last_robot".
        second.setIndex(1);
        StartedApp.storeRobots(StartedApp.standInRobot("First"), second);
        NavMainActivity activity = StartedApp.launchStored();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("First", ((TextView) nav.getHeaderView(0).findViewById(R.id.name_textView)).getText().toString());
        // Expanding the header's drop-down replaces the menu with one item per robot, giving two.
        nav.getHeaderView(0).findViewById(R.id.DropDownImageView).performClick();
        assertEquals(2, nav.getMenu().size());
        activity.onNavigationItemSelected(nav.getMenu().getItem(1));
        StartedApp.idle();
        assertEquals("Second", NavMainActivity.currentRobot.getName());
        assertEquals("127.0.0.2", ((TextView) nav.getHeaderView(0).findViewById(R.id.ip_textView)).getText().toString());
        // The choice is saved in the default preferences, not in "settings".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("last_robot", 0));
        // After the switch the menu shows the screen items again.
        assertTrue(nav.getMenu().findItem(R.id.nav_status) != null);
    }

    @Test
    public void unknownModelHidesScreensAndRefusesWifiStatus() throws Exception {
        RobotDevice robot = StartedApp.standInRobot("Unknown");
        robot.setModel("other.vacuum.x1");
        StartedApp.storeRobots(robot);
        NavMainActivity activity = StartedApp.launchStored();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The map screen is hidden for a model the app does not know.
        assertFalse(nav.getMenu().findItem(R.id.nav_map).isVisible());
        StartedApp.select(activity, R.id.nav_wifi_status);
        // Selecting Wi-Fi status opens the unavailable dialog instead of a screen.
        assertEquals(context.getString(R.string.function_unavailable), dialogMessage());
    }

    @Test
    public void supportMailMasksThePassword() throws Exception {
        RobotDevice robot = StartedApp.standInRobot("Mail");
        robot.setPassword("secret");
        StartedApp.storeRobots(robot);
        NavMainActivity activity = StartedApp.launchStored();
        StartedApp.select(activity, R.id.nav_send);
        // The chooser wraps the mail intent in EXTRA_INTENT. The 14 characters of "Support Data: "
        // are skipped, and the rest is decrypted with the config key.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String data = CipherUtil.decrypt(text.substring(text.indexOf("Support Data: ") + 14).trim(), "CONFIG_ENCRYPTION_KEY");
        // The password is stored as "PASSWORD", and the real value must not appear anywhere.
        assertTrue(data, data.contains("\"i\":\"PASSWORD\""));
        assertFalse(data.contains("secret"));
    }

    @Test
    public void shareAndDonateOpenIntents() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        StartedApp.select(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser, and donate opens a view intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        StartedApp.select(activity, R.id.nav_donate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backCollapsesClosesReturnsAndLeavesOnSecondPress() throws Exception {
        NavMainActivity activity = StartedApp.launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        MainNavHelper.robotListExpanded = true;
        // The first back press only collapses the robot list; the drawer stays open.
        activity.onBackPressed();
        assertFalse(MainNavHelper.robotListExpanded);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        // Fifty steps of 20 ms, one second in all, with computeScroll moving the drawer's scroller
        // each time.
        for (int frame = 0; frame < 50; frame++) { // the drawer slides as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(StartedApp.select(activity, R.id.nav_status) instanceof StatusFragment);
        // Back from another screen returns to the control fragment instead of leaving.
        activity.onBackPressed();
        StartedApp.idle();
        assertTrue(StartedApp.shown(activity) instanceof RobotControlFragment);
        // The static exit flag is reset, so the first of the next two presses only arms the exit
        // and the second exits once.
        NavMainActivity.exitPending = false;
        assertEquals(1, StartedApp.exitsDuring(() -> { activity.onBackPressed(); activity.onBackPressed(); }));
    }

    @Test
    public void uncaughtExceptionIsReportedToTheCrashServer() throws Exception {
        // The handler present before launch. The app's handler installed at launch is expected to
        // report the crash and then pass the throwable on to this one.
        final Throwable[] handed = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed[0] = throwable);
        StartedApp.launch();
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The newest report must carry the exception message in its ex field.
        assertTrue(StartedApp.web.crashReports.get(StartedApp.web.crashReports.size() - 1).contains("&ex=boom&params="));
        assertEquals(crash, handed[0]);
    }

    @Test
    public void recreatedActivityReportsACrashOnce() throws Exception {
        // A no-op earlier handler, so passing the exception on does nothing further.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
        StartedApp.launch();
        // The new instance destroys the first. Both were created, but a crash must still be
        // reported only once.
        StartedApp.launchStored(); // a new instance, as after a rotation
        int reports = StartedApp.web.crashReports.size();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("recreated"));
        assertEquals(reports + 1, StartedApp.web.crashReports.size());
    }
}
