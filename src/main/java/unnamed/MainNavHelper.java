/*
 * Runs the main activity's startup and its navigation drawer through static members shared with
 * NavMainActivity. initialize first runs a VPN check, a signature check and a debugger check. It
 * may then import a robot list from external storage and restart, or load the stored list, pick
 * the last robot and, if needed, find its address by UDP broadcast. Only then does it build the
 * toolbar, the drawer and the first control screen. handleNavItem turns drawer choices into
 * screens, dialogs or outside intents, and switches robots when an item id matches a robot's menu
 * id. refreshDrawer rebuilds the drawer as either the normal menu or a robot list, according to
 * robotListExpanded.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.android.material.navigation.NavigationView;

import de.briroto.xiaomi.InitialSetup;
import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members. getRobotClient and isWifiConnected read NavMainActivity.instance, so
 * they rely on initialize having set it first.
 */
public class MainNavHelper {


    /**
     * Handles initial setup
     */
    public static void initialize(final NavMainActivity self) {
        //Constants
        final int CLOSE_APP_TIME_IN_SECONDS = 10;

        //Global variables
        NavMainActivity.instance = self;

        // When the VPN check is enabled and a VPN is active, the whole startup stops here. The
        // return means no layout is ever set, and the only way out is the dialog below, which
        // closes the app when dismissed.
        if (SecurityChecks.vpnCheckEnabled() && SecurityChecks.isVpnActive(self)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(self);
            ab.setTitle(self.getResources().getString(R.string.vpn_unsupported_title));
            ab.setMessage(self.getResources().getString(R.string.vpn_unsupported));
            ab.setCancelable(false);
            ab.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // finishAffinity needs API 16 or later. Older devices end the whole process
                    // instead.
                    if (Build.VERSION.SDK_INT >= 16) {
                        NavMainActivity.instance.finishAffinity();
                    } else {
                        System.exit(0);
                    }
                }
            });
            // With a null listener, tapping OK just dismisses the dialog. The dismissal still
            // fires the OnDismissListener above, so OK and closing the app are the same action.
            ab.setPositiveButton("OK", null);
            ab.show();
            return;
        }

        TamperGuard.start();

        // Any non-zero result from checkSignature sends startup into this branch. The branch
        // records a tracker event and then never reaches the layout code further down.
        if (SecurityChecks.checkSignature(self) != 0) {
            final int CHECK_FAILED_CLOSE_TIMER = 10;
            DeviceSession session = MainNavHelper.getRobotClient();
            EventTracker.EventBuilder event = EventTracker.d().b(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==",StringCrypto.getKey()), "action");
            event.d("SignatureTamper");
            event.e(1000f);
            event.c(session);
            session.a();
            try {
                // tamperLock is created with zero permits, so this tryAcquire only succeeds if
                // another thread releases a permit within ten seconds. A permit in time closes the
                // app, and so does an interruption. A timeout instead sets TamperGuard.tampered,
                // and the method returns without building any UI. The calling thread blocks for up
                // to the full ten seconds.
                if(!MainNavHelper.tamperLock.tryAcquire(CHECK_FAILED_CLOSE_TIMER, TimeUnit.SECONDS)) {
                    TamperGuard.tampered = true;
                } else {
                    if (Build.VERSION.SDK_INT >= 16) {
                        self.finishAffinity();
                    } else {
                        System.exit(0);
                    }
                }
            } catch (InterruptedException e) {
                if (Build.VERSION.SDK_INT >= 16) {
                    self.finishAffinity();
                } else {
                    System.exit(0);
                }
            }
            return;
        }

        // The debugger branch runs only when the app is debuggable and a debugger is attached. It
        // mirrors the signature branch, with its own event literal and CLOSE_APP_TIME_IN_SECONDS
        // as the wait.
        if (SecurityChecks.isDebuggable(self) && SecurityChecks.isDebuggerConnected()) {
            DeviceSession session = MainNavHelper.getRobotClient();
            EventTracker.EventBuilder event = EventTracker.d().b(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==",StringCrypto.getKey()), "action");
            event.d("DebugTamperControl");
            event.e(1000f);
            event.c(session);
            session.a();
            try {
                if(!MainNavHelper.tamperLock.tryAcquire(CLOSE_APP_TIME_IN_SECONDS, TimeUnit.SECONDS)) {
                    TamperGuard.tampered = true;
                } else {
                    if (Build.VERSION.SDK_INT >= 16) {
                        self.finishAffinity();
                    } else {
                        System.exit(0);
                    }
                }
            } catch (InterruptedException e) {
                if (Build.VERSION.SDK_INT >= 16) {
                    self.finishAffinity();
                } else {
                    System.exit(0);
                }
            }
            return;
        }
        // Two stores are used here. The default preferences hold last_robot. The private
        // "settings" file holds theme, Robots, discovery_address and forceenglish.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        sp.getBoolean("navigation_drawer_learned", false);
        final SharedPreferences settings = self.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The theme index is read before any layout is inflated and defaults to 0 when unset.
        ThemeSetter.selectedTheme = settings.getInt("theme", 0);

        //Import configuredRobots
        if (!(ContextCompat.checkSelfPermission(self, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||  ContextCompat.checkSelfPermission(self, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // Permission is not granted
            ActivityCompat.requestPermissions(NavMainActivity.instance,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            // The import only runs when at least one storage permission is granted. Otherwise
            // permissions are requested with request code 1, and startup goes on with whatever
            // list is already stored.
            File configFile = new File(Environment.getExternalStorageDirectory(), "RobotConfig.frc");
            if (configFile.exists()) {
                try {
                    Gson mapper = new Gson();
                    // readConfigFile hands back plain JSON whether the file held JSON or
                    // ciphertext, so Gson always parses a JSON array here.
                    NavMainActivity.robots = mapper.fromJson(readConfigFile(configFile), new TypeToken<ArrayList<RobotDevice>>(){}.getType());
                    SharedPreferences.Editor editor = settings.edit();
                    // The list is stored encrypted under "Robots". The read path below decrypts
                    // any stored value that does not start with '['.
                    editor.putString("Robots", CipherUtil.encrypt(mapper.toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY"));
                    editor.commit();
                    // Renaming the file means the next start no longer finds RobotConfig.frc, so
                    // the import does not repeat.
                    configFile.renameTo(new File(Environment.getExternalStorageDirectory(), "RobotConfig.imported.frc"));
                    // The activity is relaunched in a new task and the process then exits, so the
                    // fresh start reads the list that was just stored. After a successful import,
                    // nothing below this point runs.
                    Intent mStartActivity = new Intent(NavMainActivity.instance, NavMainActivity.class);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NavMainActivity.instance.startActivity(mStartActivity);
                    if(NavMainActivity.instance instanceof Activity) {
                        NavMainActivity.instance.finish();
                    }
                    Runtime.getRuntime().exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(self, R.string.config_import_failed, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Read robot configuration
        ArrayList<RobotDevice> configuredRobots = null;
        // An empty string means no robots have been saved yet. A stored value starting with '[' is
        // plain JSON, and anything else is treated as ciphertext.
        String configData = settings.getString("Robots", "");
        if (!configData.isEmpty()) {
            if (configData.charAt(0) != '[') {
                try {
                    // If decryption throws, configData keeps the stored text it had before.
                    configData = CipherUtil.decrypt(configData, "CONFIG_ENCRYPTION_KEY");
                } catch (Exception e) {
                }
            }
        }
        if (!configData.isEmpty()) {
            Gson mapper = new Gson();
            // Parsing only happens when some text is left. With no stored data, configuredRobots
            // stays null and startup goes to the setup wizard in the else branch.
            configuredRobots = mapper.fromJson(configData, new TypeToken<ArrayList<RobotDevice>>(){}.getType());
        }
        //If we found robots
        if (configuredRobots != null) {
            NavMainActivity.robots = configuredRobots;

            //Select last robot
            try {
                // last_robot defaults to 0. With two stored robots and last_robot = 3, get(3)
                // throws, so the catch selects index 0 and writes 0 back. With an empty list,
                // get(0) also throws and the setup wizard opens.
                int lastRobot = sp.getInt("last_robot", 0);
                NavMainActivity.currentRobot = configuredRobots.get(lastRobot);
                robotIndex = lastRobot;
            } catch (Exception e) {
                try {
                    NavMainActivity.currentRobot = configuredRobots.get(0);
                    robotIndex = 0;
                    sp.edit().putInt("last_robot",robotIndex).commit();
                } catch (Exception e2) {
                    //Open Wizard
                    Intent i = new Intent(self, InitialSetup.class);
                    // Setting FLAG_ACTIVITY_NO_ANIMATION and calling overridePendingTransition(0,
                    // 0) after both startActivity and finish keeps the switch to the wizard free
                    // of transitions.
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    self.startActivity(i);
                    self.overridePendingTransition( 0, 0);
                    self.finish();
                    self.overridePendingTransition( 0, 0);
                    return;
                }

            }

            //Check robot IP
            boolean placeholderIp;
            try {
                // "::1" marks a robot whose address still has to be found by the broadcast below.
                // If the robot or its IP is null, this line throws, which opens the wizard.
                placeholderIp = NavMainActivity.currentRobot.getIp().equals("::1");
            } catch (Exception e) {
                //Open Wizard
                Intent i = new Intent(self, InitialSetup.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                self.startActivity(i);
                self.overridePendingTransition( 0, 0);
                self.finish();
                self.overridePendingTransition( 0, 0);
                return;
            }
            // The broadcast makes up to three attempts (attempts 0, 1 and 2). Any exception moves
            // on to the next attempt, and the first success breaks out of the loop.
            if(placeholderIp) {
                for(int attempts = 0;attempts <= 2; attempts++) {
                    // try-with-resources closes the socket at the end of every attempt, whether it
                    // succeeded or failed.
                    try (DatagramSocket sock = new DatagramSocket()) {
                        // The permit-all thread policy allows the socket calls to run on the
                        // calling thread. Without it, StrictMode's network check would throw.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        sock.setReuseAddress(true);
                        // The broadcast flag must be set before sending to a broadcast address
                        // such as the default 255.255.255.255.
                        sock.setBroadcast(true);
                        // The target address comes from the discovery_address setting, which
                        // defaults to the limited broadcast address.
                        InetAddress addr = InetAddress.getByName(settings.getString("discovery_address", "255.255.255.255"));
                        // The packet is built from all-ones values in its two numeric fields and
                        // RobotProtocol.FILLER_BYTES, encoded by PacketCodec, and sent on the same
                        // socket that then waits for the reply.
                        RobotProtocol.sendPacketAsync(sock, addr, PacketCodec.encode(new PacketCodec.DecodedPacket(0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFF, RobotProtocol.FILLER_BYTES, null)));
                        // A 65535-byte buffer is large enough for any UDP datagram.
                        byte[] rx = new byte[65535];
                        // Whatever receiveHost returns becomes the robot's address. If it throws
                        // instead, the save below is skipped and the loop tries again.
                        NavMainActivity.currentRobot.setIp(RobotProtocol.receiveHost(sock, rx, 500));
                        // The updated robot is written back at robotIndex and the whole list is
                        // stored encrypted again. Later starts then find a real address and skip
                        // discovery.
                        NavMainActivity.robots.set(robotIndex, NavMainActivity.currentRobot);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("Robots", CipherUtil.encrypt(new Gson().toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY"));
                        editor.commit();
                       break;
                    } catch(Exception e) {
                        //Exception. Try again.
                    }
                }
            }

            // The English locale is applied before setContentView further down, so the layout
            // inflates with English strings. Changing the order would leave the first screen in
            // the device language.
            if (settings.getBoolean("forceenglish", false)) {
                Configuration config = self.getBaseContext().getResources().getConfiguration();
                config.locale = Locale.ENGLISH;
                NavMainActivity.instance.onConfigurationChanged( config );
                Locale.setDefault(config.locale);
                self.getBaseContext().getResources().updateConfiguration(config, self.getResources().getDisplayMetrics());
            }

            StartupState.set(0);
            // The flags must be loaded before refreshDrawer, which reads the visibility flags.
            // handleNavItem later reads the availability flags.
            FeatureFlags.load(self);
            // The layout must be set before any findViewById call below, or those calls return
            // null.
            self.setContentView(R.layout.activity_nav_main);

            Toolbar toolbar = self.findViewById(R.id.toolbar);
            self.setSupportActionBar(toolbar);

            final DrawerLayout drawerLayout = self.findViewById(R.id.drawer_layout);
            final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(self, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // Every drawer callback is passed on to the toggle so the toolbar icon follows the
            // drawer. On each slide, the drawer is also brought to the front and a layout is
            // requested so it draws above the content.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    drawerLayout.bringChildToFront(drawerView);
                    drawerLayout.requestLayout();
                    drawerToggle.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerToggle.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    drawerToggle.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerToggle.onDrawerClosed(drawerView);
                }
            });
            // syncState matches the toolbar indicator to the drawer's current open or closed
            // state.
            drawerToggle.syncState();

            // This runs after currentRobot is chosen. With no current robot, refreshDrawer would
            // show the robot-unavailable dialog instead of filling the header.
            refreshDrawer(self);


            Fragment fragment = null;
            try {
                Class fragmentClass;
                fragmentClass = RobotControlFragment.class;
                // Creating the fragment through reflection with newInstance needs a public
                // no-argument constructor.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {

            }
            // Insert the fragment by replacing any existing fragment
            FragmentTransaction ftt = self.getSupportFragmentManager().beginTransaction();
            // replace swaps whatever fragment sits in flContent for the control screen, which is
            // the first screen after startup.
            ftt.replace(R.id.flContent, fragment);
            ftt.commit();
        } else {
            //Open Wizard
            Intent i = new Intent(self, InitialSetup.class);
            // With no stored robot list, the setup wizard opens without animation and this
            // activity finishes.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            self.startActivity(i);
            self.overridePendingTransition( 0, 0);
            self.finish();
            self.overridePendingTransition( 0, 0);
            return;
        }

    }

    /**
     * Creates one DeviceSession lazily and reuses it. The method is synchronized, so threads
     * calling at the same time get the same instance. If creation throws, it returns null and
     * leaves robotClient null, so the next call tries again.
     */
    public static synchronized DeviceSession getRobotClient() {
        if(robotClient != null) {
            return robotClient;
        }
        try {
            ClientConfig config = ClientConfig.create(NavMainActivity.instance);

            // The session is built from a decrypted string and the number 10, using a config made
            // from the main activity.
            robotClient = TrackerConfig.create(StringCrypto.decrypt("tEAitrINkCUp/aSTuz4NUIYm4Ke2d62JkEqYWFiYeFaTHwY557zhVLC7bdr72fpJ",StringCrypto.getKey()), 10).createSession(config);
        } catch(Exception e) {
            return null;
        }
        robotClient.m(null);
        // 3 * 60 * 1000L evaluates to 180,000, which is three minutes if the interval is counted
        // in milliseconds.
        robotClient.setDispatchInterval(3 * 60 * 1000L);
        // The session's user id is the device's ANDROID_ID from secure settings.
        robotClient.setUserId(Settings.Secure.getString(NavMainActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID));
        EventTracker.d().a().a(robotClient);
        return robotClient;
    }

    /**
     * Holds the shared session. It stays null until getRobotClient succeeds.
     */
    public static DeviceSession robotClient;

    /**
     * Handles navigation drawer item selections
     */
    public static boolean handleNavItem(final NavMainActivity self, MenuItem item) {
        // Any selection collapses the robot list, so the next refreshDrawer shows the normal menu
        // again.
        robotListExpanded = false;

        // Cases that pick a screen fill this and break to the shared commit at the end. Cases that
        // handle everything themselves close the drawer and return early.
        Fragment fragment = null;


        switch (item.getItemId()) {
            case R.id.nav_status:
                // The status screen is gated by FeatureFlags.statusAvailable. When it is false, a
                // dialog is shown, the drawer closes and the current screen stays in place.
                if (FeatureFlags.statusAvailable) {
                    try {
                        Class fragmentClass;
                        fragmentClass = StatusFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {

                    }
                } else {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.function_unavailable_title));
                    messageBox.setMessage(self.getResources().getString(R.string.function_unavailable));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                    ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    return true;
                }
                break;
            case R.id.nav_history:
                // Same gating as the status entry, using historyAvailable.
                if (FeatureFlags.historyAvailable) {
                    try {
                        Class fragmentClass;
                        fragmentClass = HistoryFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {

                    }
                } else {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.function_unavailable_title));
                    messageBox.setMessage(self.getResources().getString(R.string.function_unavailable));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                    ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    return true;
                }
                break;
            case R.id.nav_about:
                // The about screen has no availability check.
                try {
                    Class fragmentClass;
                    fragmentClass = AboutFragment.class;
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {

                }
                break;
            case R.id.nav_control:
                // When the system auto-rotate setting is non-zero, the control screen follows the
                // sensor. When auto-rotate is 0, the requested orientation is left unchanged.
                if (Settings.System.getInt(self.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
                    self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                try {
                    Class fragmentClass;
                    fragmentClass = RobotControlFragment.class;
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {

                }
                break;
            case R.id.nav_map:
                // Same gating as the status entry, using mapAvailable.
                if (FeatureFlags.mapAvailable) {
                    try {
                        Class fragmentClass;
                        fragmentClass = MapFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {

                    }
                } else {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.function_unavailable_title));
                    messageBox.setMessage(self.getResources().getString(R.string.function_unavailable));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                    ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    return true;
                }
                break;
            case R.id.nav_voices:
                // Voices, firmware, app settings and robot settings have no availability check
                // here. Each commits its own transaction and returns true.
                Fragment f = new VoiceFragment();
                FragmentTransaction ft = self.getSupportFragmentManager().beginTransaction();
                // Insert the fragment by replacing any existing fragment
                ft.replace(R.id.flContent, f);
                ft.commit();
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_firmware:
                Fragment f2 = new FirmwareFragment();
                FragmentTransaction ft2 = self.getSupportFragmentManager().beginTransaction();
                // Insert the fragment by replacing any existing fragment
                ft2.replace(R.id.flContent, f2);
                ft2.commit();
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_prefs:
                Fragment f4 = new SettingsFragment();
                FragmentTransaction ft4 = self.getSupportFragmentManager().beginTransaction();
                // Insert the fragment by replacing any existing fragment
                ft4.replace(R.id.flContent, f4);
                ft4.commit();
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_robotsettings:
                Fragment f5 = new RobotSettingsFragment();
                FragmentTransaction ft5 = self.getSupportFragmentManager().beginTransaction();
                // Insert the fragment by replacing any existing fragment
                ft5.replace(R.id.flContent, f5);
                ft5.commit();
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_send:
                // Builds the debug text sent in the support mail: OS version and incremental
                // build, API level, device, model with product, and the app's versionName string.
                String version = "Debug-Infos:\n OS Version: " + System.getProperty("os.version") + "("+Build.VERSION.INCREMENTAL+")";      // OS VERSION
                version += "\n OS API Level: " + Build.VERSION.SDK_INT;    // API Level
                version += "\n Device: " + Build.DEVICE;       // Device
                version += "\n Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";
                version += "\n App Version: " + self.getString(R.string.versionName);   // App Version
                try {
                    Gson mapper = new Gson();

                    // The support data is the full robot list as JSON.
                    String supportData = mapper.toJson(NavMainActivity.robots);
                    if(NavMainActivity.currentRobot.getPassword().length() > 0) {
                        // This runs only when the current robot has a non-empty password. It
                        // rewrites every "i" field that is followed by another field. For example,
                        // {"i":"abc","n":"x"} becomes {"i":"PASSWORD","n":"x"}.
                        supportData = supportData.replaceAll("\"i\":\".+?(?=\",\")\"" , "\"i\":\"PASSWORD\"");
                    }
                    // A line saying whether the active network is Wi-Fi is appended before the
                    // whole block is encrypted.
                    if(isWifiConnected()) {
                        supportData+= "\n Wifi is used";
                    } else {
                        supportData+= "\n Wifi is not used";
                    }
                    // The support block is encrypted before it is added to the mail text.
                    version+="\n Support Data: " + CipherUtil.encrypt(supportData,"CONFIG_ENCRYPTION_KEY");
                } catch (Exception e) {
                    // Any exception here, such as a null currentRobot, puts the error message and
                    // stack trace into the mail instead of the support data.
                    version+="\n Error: " + e.getMessage() + "\n " + Log.getStackTraceString(e);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to mail apps. If no app can handle
                // the chooser, the mail is silently dropped, and the drawer still closes.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL , new String[] {"support@vacuum-app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "VacuumApp");
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n------------------------------------------------------------------------ \n" + version);
                try {
                    self.startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {

                }
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_share:
                // Shares a plain-text link through a chooser titled with the share_via string.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://vacuum-app.example");
                NavMainActivity.instance.startActivity(Intent.createChooser(shareIntent, self.getResources().getString(R.string.share_via)));
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_schedule:
                // Same gating as the status entry, using scheduleAvailable.
                if (FeatureFlags.scheduleAvailable) {
                    try {
                        Class fragmentClass;
                        fragmentClass = ScheduleFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {

                    }
                } else {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.function_unavailable_title));
                    messageBox.setMessage(self.getResources().getString(R.string.function_unavailable));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                    ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    return true;
                }
                break;
            case R.id.nav_donate:
                try {
                    // Opens a web link in whatever app handles ACTION_VIEW. Any failure shows the
                    // error_starting_webbrowser dialog.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID"));
                    NavMainActivity.instance.startActivity(i);
                } catch  (Exception e) {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.error));
                    messageBox.setMessage(self.getResources().getString(R.string.error_starting_webbrowser));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                }
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_wifi_status:
                // The Wi-Fi status screen is gated by statusAvailable, the same flag as the status
                // entry, not by a flag of its own.
                if (FeatureFlags.statusAvailable) {
                    try {
                        Class fragmentClass;
                        fragmentClass = WifiStatusFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {

                    }
                } else {
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
                    messageBox.setTitle(self.getResources().getString(R.string.function_unavailable_title));
                    messageBox.setMessage(self.getResources().getString(R.string.function_unavailable));
                    messageBox.setCancelable(false);
                    messageBox.setPositiveButton("OK", null);
                    messageBox.show();
                    ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    return true;
                }
                break;
            default:
                // Any id that matches no fixed entry is compared against each robot's menu id.
                // Those ids are the items refreshDrawer adds while the robot list is expanded. An
                // id that matches no robot just closes the drawer.
                for (RobotDevice robot : NavMainActivity.robots) {
                    if (item.getItemId() == robot.getMenuId()) {
                        NavMainActivity.currentRobot = robot;
                        // The robot's index in the list is saved as last_robot, so the next start
                        // selects this robot.
                        robotIndex = NavMainActivity.robots.indexOf(robot);
                        PreferenceManager.getDefaultSharedPreferences(self).edit().putInt("last_robot",robotIndex).commit();
                        // The new robot starts as at the app's start: its own sequence, handshake and screens
                        RobotControlFragment.msgSeq = 0;
                        RobotControlFragment.handshakeDone = false;
                        // Flags are reloaded for the new robot before the drawer is rebuilt, so
                        // the hidden entries match that robot.
                        FeatureFlags.load(self);
                        refreshDrawer(self);
                        handleNavItem(self, new MenuItem() {
                            @Override
                            public int getItemId() {
                                return R.id.nav_control;
                            }

                            @Override
                            public int getGroupId() {
                                return 0;
                            }

                            @Override
                            public int getOrder() {
                                return 0;
                            }

                            @Override
                            public MenuItem setTitle(CharSequence title) {
                                return null;
                            }

                            @Override
                            public MenuItem setTitle(int title) {
                                return null;
                            }

                            @Override
                            public CharSequence getTitle() {
                                return null;
                            }

                            @Override
                            public MenuItem setTitleCondensed(CharSequence title) {
                                return null;
                            }

                            @Override
                            public CharSequence getTitleCondensed() {
                                return null;
                            }

                            @Override
                            public MenuItem setIcon(Drawable icon) {
                                return null;
                            }

                            @Override
                            public MenuItem setIcon(int iconRes) {
                                return null;
                            }

                            @Override
                            public Drawable getIcon() {
                                return null;
                            }

                            @Override
                            public MenuItem setIntent(Intent intent) {
                                return null;
                            }

                            @Override
                            public Intent getIntent() {
                                return null;
                            }

                            @Override
                            public MenuItem setShortcut(char numericChar, char alphaChar) {
                                return null;
                            }

                            @Override
                            public MenuItem setNumericShortcut(char numericChar) {
                                return null;
                            }

                            @Override
                            public char getNumericShortcut() {
                                return 0;
                            }

                            @Override
                            public MenuItem setAlphabeticShortcut(char alphaChar) {
                                return null;
                            }

                            @Override
                            public char getAlphabeticShortcut() {
                                return 0;
                            }

                            @Override
                            public MenuItem setCheckable(boolean checkable) {
                                return null;
                            }

                            @Override
                            public boolean isCheckable() {
                                return false;
                            }

                            @Override
                            public MenuItem setChecked(boolean checked) {
                                return null;
                            }

                            @Override
                            public boolean isChecked() {
                                return false;
                            }

                            @Override
                            public MenuItem setVisible(boolean visible) {
                                return null;
                            }

                            @Override
                            public boolean isVisible() {
                                return false;
                            }

                            @Override
                            public MenuItem setEnabled(boolean enabled) {
                                return null;
                            }

                            @Override
                            public boolean isEnabled() {
                                return false;
                            }

                            @Override
                            public boolean hasSubMenu() {
                                return false;
                            }

                            @Override
                            public SubMenu getSubMenu() {
                                return null;
                            }

                            @Override
                            public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
                                return null;
                            }

                            @Override
                            public ContextMenu.ContextMenuInfo getMenuInfo() {
                                return null;
                            }

                            @Override
                            public void setShowAsAction(int actionEnum) {

                            }

                            @Override
                            public MenuItem setShowAsActionFlags(int actionEnum) {
                                return null;
                            }

                            @Override
                            public MenuItem setActionView(View view) {
                                return null;
                            }

                            @Override
                            public MenuItem setActionView(int resId) {
                                return null;
                            }

                            @Override
                            public View getActionView() {
                                return null;
                            }

                            @Override
                            public MenuItem setActionProvider(ActionProvider actionProvider) {
                                return null;
                            }

                            @Override
                            public ActionProvider getActionProvider() {
                                return null;
                            }

                            @Override
                            public boolean expandActionView() {
                                return false;
                            }

                            @Override
                            public boolean collapseActionView() {
                                return false;
                            }

                            @Override
                            public boolean isActionViewExpanded() {
                                return false;
                            }

                            @Override
                            public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
                                return null;
                            }
                        });
                    }
                }
                ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
        }


        // Insert the fragment by replacing any existing fragment
        FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
        // Shared end for the fragment cases: the chosen fragment replaces flContent and the drawer
        // closes.
        transaction.replace(R.id.flContent, fragment);
        transaction.commit();
        ((DrawerLayout)self.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Returns true only when there is an active network and its type is TYPE_WIFI. With no active
     * network it returns false, so the result is never null.
     */
    public static Boolean isWifiConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)NavMainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }






    /**
     * Selects the drawer mode. true shows one item per robot, and false shows the normal menu. The
     * header arrow toggles it, and handleNavItem clears it on every selection.
     */
    public static boolean robotListExpanded = false;

    /**
     * Position of currentRobot in NavMainActivity.robots. It is also the index stored as
     * last_robot and used when an updated robot is written back.
     */
    public static int robotIndex = 0;

    /**
     * Reads the robot configuration file
     * @return the de-obfuscated configuration file
     */
    public static String readConfigFile(File file) throws Exception{

        // Lines are joined with no separator, so "[{...}" followed by "]" becomes "[{...}]". Line
        // breaks therefore never reach the JSON parser or the decryption.
        String result = "";
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = "";
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        result = builder.toString();
        // Text starting with '[' is taken as plain JSON and anything else is decrypted. An empty
        // file makes charAt(0) throw, which initialize turns into the import-failed toast.
        if (result.charAt(0) != '[') {
            result = CipherUtil.decrypt(result, "CONFIG_ENCRYPTION_KEY");
        }
        return result;
    }


    public static void refreshDrawer(final NavMainActivity self) {
        try {
            // With more than one robot, the toolbar title shows the current robot's name before
            // the app name. Any exception here, such as a null action bar or robot, leaves the
            // title unchanged.
            if (NavMainActivity.robots.size() > 1) {
                self.getSupportActionBar().setTitle(NavMainActivity.currentRobot.getName() + " - " + self.getString(R.string.app_name));
            } else {
                self.getSupportActionBar().setTitle(self.getString(R.string.app_name));
            }
        } catch (Exception e) {
        }
        NavigationView mNavigationView = self.findViewById(R.id.nav_view);
        if (robotListExpanded) {
            // In list mode, the menu is cleared and one item per robot is added. Each item uses
            // the robot's menu id, which is how handleNavItem's default branch recognises the
            // choice.
            mNavigationView.getMenu().clear();
            for (RobotDevice robot:NavMainActivity.robots){
                SpannableString name= new SpannableString(robot.getName());
                SpannableString ip = new SpannableString(robot.getIp());
                name.setSpan(new RelativeSizeSpan(1f), 0,name.toString().length(),0);
                // The IP is drawn at three quarters of the name's size, with a space joining the
                // two.
                ip.setSpan(new RelativeSizeSpan(0.75f), 0,ip.toString().length(),0);
                mNavigationView.getMenu().add(Menu.NONE,robot.getMenuId(),Menu.NONE,TextUtils.concat(name, " " , ip));
            }
        } else {
            mNavigationView.getMenu().clear();
            // In normal mode, the full menu is inflated first, then each entry whose visibility
            // flag is false is hidden.
            mNavigationView.inflateMenu(R.menu.activity_nav_main_drawer);
            //Sidemenu hiding
            if (!FeatureFlags.scheduleVisible)
                mNavigationView.getMenu().findItem(R.id.nav_schedule).setVisible(false);
            if (!FeatureFlags.mapVisible)
                mNavigationView.getMenu().findItem(R.id.nav_map).setVisible(false);
            if (!FeatureFlags.statusVisible)
                mNavigationView.getMenu().findItem(R.id.nav_status).setVisible(false);
            if (!FeatureFlags.voicesVisible)
                mNavigationView.getMenu().findItem(R.id.nav_voices).setVisible(false);
            if (!FeatureFlags.firmwareVisible)
                mNavigationView.getMenu().findItem(R.id.nav_firmware).setVisible(false);
        }
        // The header is the first header view of the NavigationView. It shows the current robot
        // and holds the arrow that switches modes.
        View headerView = mNavigationView.getHeaderView(0);
        // With no current robot, a non-cancelable dialog is shown and the header keeps its
        // previous contents.
        if (NavMainActivity.currentRobot == null) {
            AlertDialog.Builder messageBox = new AlertDialog.Builder(self);
            messageBox.setTitle(self.getResources().getString(R.string.robot_unavailable_title));
            messageBox.setMessage(self.getResources().getString(R.string.robot_unavailable));
            messageBox.setCancelable(false);
            messageBox.setPositiveButton("OK", null);
            messageBox.show();
        } else {
            TextView name = headerView.findViewById(R.id.name_textView);
            TextView ip = headerView.findViewById(R.id.ip_textView);
            name.setText(NavMainActivity.currentRobot.getName());
            ip.setText(NavMainActivity.currentRobot.getIp());
            // Tapping the arrow flips the mode and rebuilds the drawer. The listener is set again
            // on every refresh.
            headerView.findViewById(R.id.DropDownImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    robotListExpanded = !robotListExpanded;
                    refreshDrawer(self);
                }
            });
            AppCompatImageView image = headerView.findViewById(R.id.DropDownImageView);
            // The arrow points up while the robot list is shown and down for the normal menu.
            image.setImageResource((robotListExpanded ? R.drawable.ic_arrow_drop_up : R.drawable.ic_arrow_drop_down));
        }
        // The activity itself is set to receive drawer item selections again after every rebuild.
        mNavigationView.setNavigationItemSelectedListener(self);
    }

    /**
     * Global Semaphore, that supports pausing the main thread
     * from another thread
     */
    public static Semaphore tamperLock = new Semaphore(0);
}
