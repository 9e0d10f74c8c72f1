package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CipherUtil;
import unnamed.RobotDevice;

/**
 * The app's host for a run by hand (README): starts the robot and server stand-ins, stores the
 * stand-in robot at 127.0.0.1 (its map from its own web server) unless -Dhost.fresh=true (then the setup wizard opens), launches
 * NavMainActivity in Robolectric, lets the status poll run for -Dhost.seconds (default 4), opens
 * the drawer item -Dhost.screen (e.g. nav_status) if given, and prints what the screen shows (the
 * screen it opened instead, such as the setup wizard, when it finished).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        RobotStandIn.start("127.0.0.1");
        WebStandIn.start("127.0.0.1");
        if (!Boolean.getBoolean("host.fresh")) {
            RobotDevice robot = new RobotDevice("127.0.0.1", "Stand-in robot", RobotStandIn.TOKEN, RobotStandIn.DEVICE_ID);
            robot.setServer("webservice"); // the map comes from the robot's own web server
            robot.setMode("webservice");
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("Robots",
                    CipherUtil.encrypt(new Gson().toJson(new ArrayList<RobotDevice>(Arrays.asList(robot))), "CONFIG_ENCRYPTION_KEY")).commit();
        }
        NavMainActivity activity = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        String screen = System.getProperty("host.screen", "");
        if (!screen.isEmpty() && activity.findViewById(R.id.nav_view) != null) {
            int id = activity.getResources().getIdentifier(screen, "id", activity.getPackageName());
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
            activity.onNavigationItemSelected(item);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 4);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        android.app.Activity shown = activity;
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) { // the screen it opened instead
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        }
        System.out.println("=== " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        try { // ProgressBar and the libraries' progress views
            Object progress = view.getClass().getMethod("getProgress").invoke(view);
            line.append(" progress=").append(progress);
        } catch (ReflectiveOperationException ignored) {
        }
        if (!view.isEnabled()) line.append(" (disabled)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
