/*
 * Checks three things: that the NLS notification listener replaces known robot messages, that
 * WearReceiverService carries out a notification or widget button, and that RCWidget buttons reach
 * that service. post() feeds a built StatusBarNotification to the listener and reports whether it
 * stayed active. The tests expect known titles from the watched package, in English and in
 * Chinese, to be cancelled and replaced by one notification whose title depends on the message
 * group and which has at most one button starting WearReceiverService. Other titles, other
 * packages, or the "notifications" setting at false must leave the original in place. The service
 * and widget tests run WearReceiverService with an action and then wait until RobotStandIn reaches
 * the state that action leads to.
 */
package de.briroto.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.RobotStandIn;

/** The notification listener, the notification buttons' service and the widget. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest {
    private Application app;
    private NotificationManager manager;
    private NLS nls;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built through Robolectric so that its shadow can hold active notifications for the
        // listener to cancel.
        nls = Robolectric.buildService(NLS.class).create().get();
    }

    /** Posts a notification of that package to the listener; answers whether it is still active. */
    private boolean post(String pack, String title) {
        // Clears earlier replacements, so assertReplaced sees only what this post caused.
        manager.cancelAll();
        Notification notification = new NotificationCompat.Builder(app, "other").setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title).setContentText("text").build();
        // Notification id 7, with the package as both package and op package, the current
        // process's user, and a post time of 0.
        StatusBarNotification sbn = new StatusBarNotification(pack, pack, 7, null, 0, 0, notification, Process.myUserHandle(), null, 0);
        // Registering the notification as active first lets the listener's cancel call remove it,
        // so the count below shows whether it was cancelled.
        shadowOf(nls).addActiveNotification(sbn);
        nls.onNotificationPosted(sbn);
        boolean active = nls.getActiveNotifications().length > 0;
        // Cancels anything left, so the next post starts from an empty set.
        for (StatusBarNotification left : nls.getActiveNotifications()) nls.cancelNotification(left.getKey());
        return active;
    }

    /** The replacement posted, checked for its title and its one button's action (or none). */
    private void assertReplaced(int title, String action) {
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one replacement must exist; none, or one per matched rule, would fail here.
        assertEquals(1, posted.size());
        Notification replacement = posted.get(0);
        assertEquals(app.getString(title), replacement.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A null action means the replacement must carry no buttons at all, so its actions array
        // stays null.
        if (action == null) {
            assertNull(replacement.actions);
            return;
        }
        assertEquals(1, replacement.actions.length);
        // getSavedIntent reads back the intent wrapped in the button's PendingIntent.
        Intent intent = shadowOf(replacement.actions[0].actionIntent).getSavedIntent();
        assertEquals(WearReceiverService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("action"));
    }

    @Test
    public void miHomeTitlesAreReplacedByGroup() {
        // false means the listener cancelled the original. The Chinese texts that follow must fall
        // into the same groups as the English ones.
        assertFalse(post("com.xiaomi.smarthome", "Wheels are suspended. Move the vacuum to a different place and start the cleanup again."));
        assertReplaced(R.string.wheels_floating_title, "app_start");
        assertFalse(post("com.xiaomi.smarthome", "轮子悬空，请移动到新位置启动。"));
        assertReplaced(R.string.wheels_floating_title, "app_start");
        assertFalse(post("com.xiaomi.smarthome", "回充失败，未找到充电座，已返回起点。"));
        assertReplaced(R.string.charger_notfound_title, "app_charge");
        assertFalse(post("com.xiaomi.smarthome", "Starting a scheduled cleanup"));
        assertReplaced(R.string.cleaning_started_title, "app_pause");
        assertFalse(post("com.xiaomi.smarthome", "Finished cleaning. Going back to the dock."));
        // The finished-cleaning group gets a title but no button.
        assertReplaced(R.string.cleaning_finished_title, null);
    }

    @Test
    public void aButtonKeepsItsCommandBesideEarlierButtons() {
        // Start buttons of notifications still shown, at every request code a button could draw at random
        for (int code = 0; code < 150 * 37; code += 37)
            PendingIntent.getService(app, code, new Intent(app, WearReceiverService.class).putExtra("action", "app_start"), PendingIntent.FLAG_IMMUTABLE);
        assertFalse(post("com.xiaomi.smarthome", "Starting a scheduled cleanup"));
        assertReplaced(R.string.cleaning_started_title, "app_pause");
    }

    @Test
    public void otherNotificationsStay() {
        // Titles outside the known groups stay active, and so does a known title from a different
        // package.
        assertTrue(post("com.xiaomi.smarthome", "New device found"));
        assertTrue(post("com.xiaomi.smarthome", "Motion detected at the door"));
        assertTrue(post("com.xiaomi.smarthome", "Something else"));
        assertTrue(post("com.example.other", "Starting a scheduled cleanup"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void nothingIsReplacedWithNotificationsOff() {
        // With the switch at false the listener must not touch the notification. The key is
        // removed afterwards so other tests see the default.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("notifications", false).commit();
        assertTrue(post("com.xiaomi.smarthome", "Starting a scheduled cleanup"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("notifications").commit();
    }

    @Test
    public void wearReceiverSendsItsActionAndCancelsTheNotification() throws Exception {
        // Launching stores a robot and starts the local robot server the service sends to.
        StartedApp.launch();
        RobotStandIn robot = StartedApp.robot;
        robot.state = 3;
        // The notification with id 5 that the service is told, through the "id" extra, to cancel.
        manager.notify(5, new NotificationCompat.Builder(app, "fvac_mihome").setSmallIcon(R.drawable.ic_stat_name).build());
        Intent intent = new Intent(app, WearReceiverService.class).putExtra("action", "app_charge").putExtra("id", 5);
        // Robolectric does not run started services on its own, so the test creates the service
        // and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(WearReceiverService.class, intent).create().startCommand(0, 1);
        // The command runs off the main thread, so the test polls for up to 3000 ms until the
        // robot reaches state 6.
        assertTrue(StartedApp.waitFor(() -> robot.state == 6, 3000));
        assertNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void widgetButtonsReachWearReceiverService() throws Exception {
        StartedApp.launch();
        RobotStandIn robot = StartedApp.robot;
        robot.state = 8;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update and builds the widget's views from the rcwidget
        // layout.
        int id = widgets.createWidget(RCWidget.class, R.layout.rcwidget);
        String[] actions = {"app_start", "app_spot", "app_charge"};
        int[] buttons = {R.id.CleanImageView, R.id.SpotImageView, R.id.HomeImageView};
        // The state each action must lead to, paired by index: app_start gives 5, app_spot gives
        // 11 and app_charge gives 6.
        int[] states = {5, 11, 6};
        for (int i = 0; i < buttons.length; i++) {
            widgets.getViewFor(id).findViewById(buttons[i]).performClick();
            // Runs the click's posted work, so the service start it asks for is recorded.
            StartedApp.idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(WearReceiverService.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getStringExtra("action"));
            // The recorded intent is handed to a fresh service, as the system would do it.
            Robolectric.buildService(WearReceiverService.class, started).create().startCommand(0, 1);
            // Copied into a local variable so the lambda can capture it.
            int state = states[i];
            assertTrue(StartedApp.waitFor(() -> robot.state == state, 3000));
        }
    }
}
