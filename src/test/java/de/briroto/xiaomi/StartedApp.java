package de.briroto.xiaomi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.RobotStandIn;
import standin.WebStandIn;
import unnamed.CipherUtil;
import unnamed.RobotDevice;

/** The app as a person starts it, against the stand-ins on this machine. */
public final class StartedApp {
    public static RobotStandIn robot;
    public static WebStandIn web;

    /** Starts the robot and server stand-ins once for all tests. */
    public static synchronized void standIns() throws Exception {
        if (robot == null) {
            robot = RobotStandIn.start("127.0.0.1");
            web = WebStandIn.start("127.0.0.1");
        }
    }

    /** The stand-in robot as the user enters it: at 127.0.0.1, with its token and id. */
    public static RobotDevice standInRobot(String name) {
        return new RobotDevice("127.0.0.1", name, RobotStandIn.TOKEN, RobotStandIn.DEVICE_ID);
    }

    /** Stores the robots as the app's writers do ("Robots" in the "settings" preferences). */
    public static void storeRobots(RobotDevice... robots) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("Robots",
                CipherUtil.encrypt(new Gson().toJson(new ArrayList<RobotDevice>(Arrays.asList(robots))), "CONFIG_ENCRYPTION_KEY")).commit();
    }

    /** Stores the stand-in robot and launches NavMainActivity as the launcher does. */
    public static NavMainActivity launch() throws Exception {
        standIns();
        storeRobots(standInRobot("Stand-in"));
        return launchStored();
    }

    /** Launches NavMainActivity with whatever is stored. */
    public static NavMainActivity launchStored() {
        if (last != null) {
            try { // the activity of an earlier launch goes, as when the user leaves it
                last.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        last = Robolectric.buildActivity(NavMainActivity.class);
        NavMainActivity activity = last.setup().get();
        idle();
        return activity;
    }

    private static ActivityController<NavMainActivity> last;

    /** Selects a drawer item as a tap on it does. */
    public static Fragment select(NavMainActivity activity, int navId) {
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(navId);
        activity.onNavigationItemSelected(item);
        idle();
        return shown(activity);
    }

    public static Fragment shown(NavMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Whether the view shows a picture with something drawn on it, not one plain colour. */
    public static boolean drawn(ImageView view) {
        if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != bitmap.getPixel(0, 0)) return true;
        return false;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action with System.exit turned into a SecurityException, counting the exits. */
    public static int exitsDuring(Runnable action) {
        final int[] exits = {0};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { exits[0]++; throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission permission) { }
        });
        try {
            action.run();
        } finally {
            System.setSecurityManager(previous);
        }
        return exits[0];
    }

    /** Runs the main looper (and lets worker threads work) until the condition holds or ms pass. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}
