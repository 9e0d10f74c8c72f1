/*
 * Hosts the app's navigation drawer and fragment content. On creation it installs a process-wide
 * handler that posts uncaught exceptions to a crash server before passing them on. Back presses
 * are handled in three cases, checked in order: collapse the robot list or close an open drawer,
 * return to RobotControlFragment from any other screen, and on that screen exit after a second
 * press within two seconds. Drawer state and the theme choice are read from static fields of
 * MainNavHelper and ThemeSetter, and menu selections are delegated to MainNavHelper.
 */
package de.briroto.xiaomi;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import unnamed.RobotControlFragment;
import unnamed.MainNavHelper;
import unnamed.RobotDevice;
import unnamed.ThemeSetter;
import unnamed.TamperGuard;

public class NavMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    public static NavMainActivity instance;
    public static ArrayList<RobotDevice> robots = new ArrayList<RobotDevice>();

    public static RobotDevice currentRobot;

    /**
     * Set by the first back press on the control screen and cleared 2000 ms later; a press while
     * it is true exits.
     */
    public static boolean exitPending;

    /**
     * Static so that they outlive a recreated activity. crashHandler is the handler installed most
     * recently here, and crashOriginal is the one that was in place before it.
     */
    private static Thread.UncaughtExceptionHandler crashHandler, crashOriginal;

    /**
     * Takes the entry at count - 1, or at 0 when count is 0. For example, count 3 gives index 2.
     * Returns null when getFragments() is null.
     */
    public final Fragment getCurrentFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        return fragmentManager.getFragments() != null ? fragmentManager.getFragments().get(count > 0 ? count - 1 : count) : null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return MainNavHelper.handleNavItem(this, menuItem);
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // A value of 0 leaves the base theme unchanged; any other value layers ThemeSetter's style
        // on top, with force true so that it overrides attributes already set.
        if(ThemeSetter.selectedTheme != 0)
        {
            theme.applyStyle(ThemeSetter.getThemeStyle(), true);
        }
        return theme;
    }

    @Override
    public void onBackPressed() { // used for the navigation drawer
        try {
            Fragment fragment;
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // When this holds, an expanded robot list is collapsed first, and only the next press
            // closes the drawer.
            if (drawer.isDrawerOpen(GravityCompat.START))
            {
                if (MainNavHelper.robotListExpanded)
                {
                    MainNavHelper.robotListExpanded = false;
                    MainNavHelper.refreshDrawer(this);
                }
                else
                {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
            else if (!(getCurrentFragment() instanceof RobotControlFragment))
            {
                try
                {
                    fragment = RobotControlFragment.class.newInstance();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.flContent, fragment);
                    ft.commit();
                }
                catch (InstantiationException|IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Example: a press at time t sets exitPending and shows the toast. A second press
                // before t + 2000 ms finishes this activity and those below it with the same
                // affinity (API 16 and later), then ends the process with status 0.
                if (exitPending)
                {
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        finishAffinity();
                    }
                    System.exit(0);
                    return;
                }
                exitPending = true;
                Toast.makeText(this, getString(R.string.back_to_exit), Toast.LENGTH_SHORT).show();
                // new Handler() binds to the calling thread's looper, here the main thread, so the
                // reset runs on the UI thread.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setExitPending(false);
                    }
                }, 2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before being replaced, so crashes are still passed on to it after the report.
        // A recreated activity replaces its predecessor's handler and hands on to that one's original.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler)
            crashOriginal = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler originalHandler = crashOriginal;
        // Report uncaught exceptions to the crash server, then hand them to the previous handler
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                // The handler can run on the main thread, where StrictMode may forbid network
                // access; permitting everything lets the report go out from any thread.
                StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
                BufferedReader reader = null;
                StringBuilder sb = new StringBuilder();
                StringWriter sw;
                try
                {
                    URL url = new URL("https://crash-reports.example/crash.php");
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    sw = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(sw));
                    // Form-encoded body with the app version, the exception message and the full
                    // stack trace. The message becomes the text "null" when there is none, through
                    // String.valueOf, and the message and stack trace are URL-encoded as UTF-8.
                    wr.write("ver=" + TamperGuard.getVersion(NavMainActivity.this) + "&ex=" + URLEncoder.encode(String.valueOf(throwable.getMessage()), "UTF-8") + "&params=" + URLEncoder.encode(sw.toString(), "UTF-8"));
                    wr.close();
                    // Reading the response completes the request, and the 5-second connect and
                    // read timeouts bound how long a crash is held up.
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line).append(" ");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally {
                    try
                    {
                        // reader is still null when the request failed before the response, and
                        // the exception that close then throws is swallowed.
                        reader.close();
                    }
                    catch (Exception ignored) {}
                }
                // Passing the crash on lets the previous handler end the process as usual; without
                // one, the process exits with status 2.
                if (originalHandler != null) {
                    originalHandler.uncaughtException(thread, throwable);
                }
                else {
                    System.exit(2);
                }
            }
        });
        // Runs after the handler is installed, so crashes during drawer setup are reported too.
        MainNavHelper.initialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so no option items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action; other items go to the default
        // handling.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the value so that the call can be used inline; the delayed back-press reset calls
     * it.
     */
    public static boolean setExitPending(boolean value)
    {
        exitPending = value;
        return value;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
