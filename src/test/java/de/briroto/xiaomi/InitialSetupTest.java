/*
 * Checks the setup wizard that the main activity opens when no robot list is stored. Each test
 * clears the stored list, launches NavMainActivity, expects it to start InitialSetup, and then
 * builds the wizard from that same intent. Saving filled fields must write an encrypted JSON list
 * holding one robot and open the main screen, which reads that list back on its next launch. An
 * empty token must be refused with a field error and nothing stored, and the import button must
 * open XiaomiImport.
 */
package de.briroto.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RobotStandIn;
import unnamed.CipherUtil;
import unnamed.RobotDevice;

/** The wizard opened when no robot is stored. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {
    /**
     * The wizard activity, built from the very intent the launch started so it receives the same
     * extras.
     */
    private InitialSetup setup;

    @Before
    public void openWithoutRobots() {
        // Removing "Robots" with a synchronous commit makes the next launch find no stored list.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("Robots").commit();
        // The static list is reset too, so a list still held in memory is not used instead of the
        // empty preferences.
        NavMainActivity.robots = new ArrayList<RobotDevice>();
        StartedApp.launchStored();
        Intent wizard, started;
        // the wizard, then whatever else the start asked for (the permission request)
        wizard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the setup at once if the launch chose any screen other than the wizard.
        assertEquals(InitialSetup.class.getName(), wizard.getComponent().getClassName());
        // Empties the queue of started activities, so the next started activity a test reads comes
        // from the wizard and not from the launch.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null);
        setup = Robolectric.buildActivity(InitialSetup.class, wizard).setup().get();
    }

    /**
     * Types the three fields and taps save. An empty string leaves that field empty, which is how
     * the validation test triggers its error.
     */
    private void fill(String name, String ip, String token) {
        ((EditText) setup.findViewById(R.id.setup_name)).setText(name);
        ((EditText) setup.findViewById(R.id.setup_ip)).setText(ip);
        ((EditText) setup.findViewById(R.id.setup_token)).setText(token);
        setup.findViewById(R.id.setup_save).performClick();
    }

    @Test
    public void storesTheRobotAndOpensTheMainScreen() throws Exception {
        fill("Kitchen", "127.0.0.1", RobotStandIn.TOKEN);
        assertEquals(NavMainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // The raw stored value, with "" as the default when the key is absent.
        String stored = setup.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", "");
        // Decrypts with the same key the app uses. The TypeToken is needed because the generic
        // list type is erased at run time.
        List<RobotDevice> robots = new Gson().fromJson(CipherUtil.decrypt(stored, "CONFIG_ENCRYPTION_KEY"), new TypeToken<ArrayList<RobotDevice>>(){}.getType());
        assertEquals(1, robots.size());
        assertEquals("Kitchen", robots.get(0).getName());
        assertEquals("127.0.0.1", robots.get(0).getIp());
        assertEquals(RobotStandIn.TOKEN, robots.get(0).getToken());

        // the main screen reads it
        NavMainActivity main = StartedApp.launchStored();
        assertEquals("Kitchen", NavMainActivity.currentRobot.getName());
        // With a stored robot, the control fragment is the first screen shown.
        assertEquals(unnamed.RobotControlFragment.class, StartedApp.shown(main).getClass());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        fill("Kitchen", "127.0.0.1", "");
        // Only the empty token field carries the required-field error; the filled address field
        // must have none.
        assertEquals(setup.getString(R.string.setup_field_required), ((EditText) setup.findViewById(R.id.setup_token)).getError().toString());
        assertNull(((EditText) setup.findViewById(R.id.setup_ip)).getError());
        // The refused save starts no activity and leaves the preference at its default.
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertEquals("", setup.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Robots", ""));
    }

    @Test
    public void offersTheCloudImport() {
        // The import button skips manual entry and opens the cloud import screen.
        setup.findViewById(R.id.setup_import).performClick();
        assertEquals(XiaomiImport.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
