/*
 * Robolectric tests of importing the robots of a cloud account. Each test fills the first import
 * screen, then runs the second one until it starts another activity or shows a dialog, and then
 * checks the next screen, the dialog or toast shown, and the robot list stored in the preferences.
 * The field next carries the found intent between these steps, and stored decrypts and parses the
 * saved "Robots" string. The cases are a plain import followed by control of a robot, a wrong
 * password, a captcha, a web login with and without its tokens, an answer missing a field, and an
 * unsupported model.
 */
package de.briroto.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RobotStandIn;
import unnamed.CipherUtil;
import unnamed.RobotControlFragment;
import unnamed.RobotDevice;

/** The import of the robots of a cloud account, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudImportTest {
    /**
     * Set by run and by some tests to the last started activity's intent, and read by
     * opensTheMainScreenWith.
     */
    private Intent next;

    @Before
    public void noRobots() throws Exception {
        // Clearing both the stored list and the static list keeps robots saved by an earlier test
        // out of this one.
        StartedApp.standIns();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("Robots").commit();
        NavMainActivity.robots = new ArrayList<RobotDevice>();
    }

    /** Fills the first screen, as the setup wizard opens it, and presses Next. */
    private Intent signIn(String user, String password, boolean save) {
        // setup drives the activity through create, start and resume, so its views exist before
        // the fields are filled.
        XiaomiImport first = Robolectric.buildActivity(XiaomiImport.class).setup().get();
        ((EditText) first.findViewById(R.id.editText)).setText(user);
        ((EditText) first.findViewById(R.id.editText2)).setText(password);
        ((AppCompatSpinner) first.findViewById(R.id.serverselect)).setSelection(3);
        ((AppCompatCheckBox) first.findViewById(R.id.mapsave)).setChecked(save);
        first.next(null);
        // The second screen's intent is read right after next(null), so that call must start it
        // synchronously.
        return shadowOf(first).getNextStartedActivity();
    }

    /** Starts XiaomiImport2 with the intent and runs until it starts the next screen or shows a dialog. */
    private Activity run(Intent intent) throws Exception {
        assertEquals(XiaomiImport2.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(XiaomiImport2.class, intent).setup().get();
        // The wait gives up after 15 seconds, and the caller's assertions then fail on the missing
        // intent or dialog; each pass moves the main looper's clock 100 ms forward and sleeps 20
        // ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        // next is assigned inside the condition, so the found intent is still in the field after
        // the loop.
        while (System.currentTimeMillis() < end && (next = shadowOf(activity).getNextStartedActivity()) == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return activity;
    }

    private static AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message text is compared with the string resource, so a different dialog
        // fails here.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Presses the dialog's OK and waits until it is gone: its dismiss runs on the thread that showed it. */
    private static void confirm(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartedApp.waitFor(() -> !dialog.isShowing(), 3000));
    }

    private static List<RobotDevice> stored() throws Exception {
        String robots = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", "");
        // An empty or missing preference means no robots; otherwise the string is decrypted with
        // the config key and parsed by Gson into a list.
        return robots.isEmpty() ? new ArrayList<RobotDevice>() : new Gson().<List<RobotDevice>>fromJson(CipherUtil.decrypt(robots, "CONFIG_ENCRYPTION_KEY"), new TypeToken<ArrayList<RobotDevice>>(){}.getType());
    }

    /**
     * The main screen must come next, and the stored robots must match names in order, each with
     * the loopback IP and RobotStandIn's TOKEN and DEVICE_ID.
     */
    private void opensTheMainScreenWith(String... names) throws Exception {
        assertEquals(NavMainActivity.class.getName(), next.getComponent().getClassName());
        List<RobotDevice> robots = stored();
        assertEquals(names.length, robots.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], robots.get(i).getName());
            assertEquals("127.0.0.1", robots.get(i).getIp());
            assertEquals(RobotStandIn.TOKEN, robots.get(i).getToken());
            assertEquals(RobotStandIn.DEVICE_ID, robots.get(i).getDeviceId());
        }
    }

    @Test
    public void importsTwoRobotsAfterWaitingAndControlsOne() throws Exception {
        Intent second = signIn("robots@example.com", "vacuum", true);
        // The spinner position 3 chosen in signIn arrives on the second screen as server "de".
        assertEquals("de", second.getStringExtra("server"));
        run(second);
        opensTheMainScreenWith("Living room", "Upstairs");
        // With the map save box checked, the account's user name is stored with the robots.
        assertEquals("robots@example.com", stored().get(1).getUsername());

        RobotStandIn robot = StartedApp.robot;
        // The robot is set to answer and its log is cleared, so the find_me check below sees only
        // what the control screen sends.
        robot.answering = true;
        robot.received.clear();
        // Built with the intent the import started, so the main screen opens on the imported
        // robots.
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class, next).setup().get();
        StartedApp.idle();
        assertEquals(RobotControlFragment.class, StartedApp.shown(main).getClass());
        StartedApp.shown(main).getView().findViewById(R.id.button_find).performClick();
        assertTrue(StartedApp.waitFor(() -> robot.lastReceived("find_me") != null, 5000));
    }

    @Test
    public void aWrongPasswordIsToldAndLeadsBackToTheFirstScreen() throws Exception {
        Activity importer = run(signIn("robots@example.com", "wrong", false));
        // Confirming the wrong-credentials dialog must lead back to the first import screen, with
        // nothing stored.
        confirm(dialog(R.string.wrong_credentials));
        assertTrue(StartedApp.waitFor(() -> (next = shadowOf(importer).getNextStartedActivity()) != null, 3000));
        assertEquals(XiaomiImport.class.getName(), next.getComponent().getClassName());
        assertEquals(0, stored().size());
    }

    @Test
    public void theCaptchaIsAskedForAndItsAnswerSent() throws Exception {
        // This account answers with a captcha request, so the captcha screen opens next.
        run(signIn("max+robot@example.org", "vacuum", false));
        assertEquals(XiaomiImportCaptcha.class.getName(), next.getComponent().getClassName());
        XiaomiImportCaptcha captcha = Robolectric.buildActivity(XiaomiImportCaptcha.class, next).setup().get();
        // The answer is typed only once the captcha image has been drawn.
        assertTrue(StartedApp.waitFor(() -> StartedApp.drawn((ImageView) captcha.findViewById(R.id.captcha_image)), 5000));
        ((EditText) captcha.findViewById(R.id.captcha_text)).setText("k7m2p");
        captcha.next(null);
        Intent retry = shadowOf(captcha).getNextStartedActivity();
        assertEquals("max+robot@example.org", retry.getStringExtra("username"));
        run(retry);
        opensTheMainScreenWith("Kitchen");
    }

    @Test
    public void theWebLoginsCookiesAreSentBack() throws Exception {
        // This account requires a web login, so the verification screen opens instead.
        run(signIn("verify@example.com", "vacuum", false));
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        WebView webView = verification.findViewById(R.id.webview);

        // what the WebView does: load the login page, keep its cookies, follow its redirect
        String login = shadowOf(webView).getLastLoadedUrl().trim();
        // Redirects are not followed, so the Set-Cookie headers and the Location of the first
        // response can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(login).openConnection();
        page.setInstanceFollowRedirects(false);
        // The loop starts at index 1 because HttpURLConnection gives the status line, which has no
        // key, at index 0.
        for (int i = 1; page.getHeaderFieldKey(i) != null; i++)
            if (page.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(login, page.getHeaderField(i));
        // Location is resolved against the login URL, so a relative redirect reaches the WebView
        // client as an absolute URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new URL(new URL(login), page.getHeaderField("Location")).toString());

        Intent retry = shadowOf(verification).getNextStartedActivity();
        // The returned cookies must begin with the URL-encoded user id, followed by the pass
        // token.
        assertTrue(retry.getStringExtra("cookies").startsWith("userId=verify%40example.com; passToken="));
        run(retry);
        opensTheMainScreenWith("Office");
    }

    @Test
    public void aWebLoginWithoutItsTokensAsksForTheLoginAgain() throws Exception {
        run(signIn("verify@example.com", "vacuum", false));
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        WebView webView = verification.findViewById(R.id.webview);
        String login = shadowOf(webView).getLastLoadedUrl().trim();
        // Only a passInfo cookie is set, with neither userId nor passToken, so the import opens
        // the verification screen again.
        CookieManager.getInstance().setCookie(login, "passInfo=login-end");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new URL(new URL(login), "/pass/done").toString());
        run(shadowOf(verification).getNextStartedActivity());
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAnswerLackingAFieldIsToldAndEndsTheImport() throws Exception {
        // Built directly rather than through run, since this case ends the activity with a toast
        // instead of starting a screen or showing a dialog.
        Activity importer = Robolectric.buildActivity(XiaomiImport2.class, signIn("noname@example.com", "vacuum", false)).setup().get();
        assertTrue(StartedApp.waitFor(importer::isFinishing, 5000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());
    }

    @Test
    public void anUnsupportedModelIsWarnedAboutAndStillImported() throws Exception {
        Activity importer = run(signIn("other@example.com", "vacuum", false));
        // The unsupported-model warning must be confirmed, after which the import still stores the
        // robot and opens the main screen.
        confirm(dialog(R.string.unsupported_model));
        next = shadowOf(importer).getNextStartedActivity();
        assertNotNull(next);
        opensTheMainScreenWith("Garage");
    }
}
