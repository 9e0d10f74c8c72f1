/*
 * Checks the robot link at two levels. At the low level, a request encoded by RobotProtocol goes
 * over UDP to RobotStandIn, and the reply is decoded with the robot's token. At the app level, the
 * stored robot list in the "settings" preferences is checked in four ways. The list is written
 * back after the poller learns the model, and it is read both as plain JSON and encrypted. It is
 * imported from a config file on external storage, which ends in one exit, and it is updated with
 * the address found by a hello to the configured discovery address. Before each test the shared
 * local servers are started once.
 */
package de.briroto.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RobotStandIn;
import unnamed.CipherUtil;
import unnamed.PacketCodec;
import unnamed.RobotDevice;
import unnamed.RobotProtocol;

/** The robot link: the protocol against the robot stand-in, and the stored robot list. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        StartedApp.standIns();
    }

    /**
     * Decrypts the stored list so tests can look for a field in the JSON text.
     */
    private String storedRobots() throws Exception {
        String stored = context.getSharedPreferences("settings", 0).getString("Robots", "");
        return CipherUtil.decrypt(stored, "CONFIG_ENCRYPTION_KEY");
    }

    @Test
    public void requestReachesStandInAndReplyDecodes() throws Exception {
        RobotDevice robot = StartedApp.standInRobot("Link");
        NavMainActivity.robots = new ArrayList<RobotDevice>(Arrays.asList(robot));
        // Set before the request so the status reply carries 77.
        StartedApp.robot.battery = 77;
        // An unbound-by-choice socket on a free local port; the reply comes back to it.
        DatagramSocket socket = new DatagramSocket();
        RobotProtocol.sendPacket(socket, robot.getRobotAddress(), RobotProtocol.encodeRequest(robot, "get_status", null));
        // Waits for the reply with 2000 passed as the wait, then decodes it with the same token
        // bytes the request was encoded with.
        PacketCodec.DecodedPacket reply = PacketCodec.decode(RobotProtocol.receivePacket(socket, 2000), robot.getToken().getBytes());
        // The status is the first object of the reply's result array.
        JSONObject status = new JSONObject(new String(reply.payload)).getJSONArray("result").getJSONObject(0);
        assertEquals(77, RobotProtocol.getBattery(status));
        // The server's record confirms the method name arrived unchanged.
        assertEquals("get_status", StartedApp.robot.lastReceived("get_status").getString("method"));
    }

    @Test
    public void listSavedByThePollerLoadsAtNextStart() throws Exception {
        StartedApp.robot.model = "roborock.vacuum.s6";
        NavMainActivity first = StartedApp.launch();
        // The poller learns the model from the robot in the background; up to 8000 ms are allowed.
        assertTrue(StartedApp.waitFor(() -> "roborock.vacuum.s6".equals(NavMainActivity.currentRobot.getModel()), 8000));
        first.finish();
        // Cleared so the next launch can only get the model from the stored list.
        NavMainActivity.currentRobot = null;
        StartedApp.launchStored();
        assertEquals("roborock.vacuum.s6", NavMainActivity.currentRobot.getModel());
        assertTrue(storedRobots().contains("\"model\":\"roborock.vacuum.s6\""));
        // Puts the server's model back for the other tests.
        StartedApp.robot.model = "roborock.vacuum.s5";
    }

    @Test
    public void plainJsonListLoads() throws Exception {
        // An unencrypted JSON list must still load.
        context.getSharedPreferences("settings", 0).edit()
                .putString("Robots", new Gson().toJson(Arrays.asList(StartedApp.standInRobot("Plain")))).commit();
        StartedApp.launchStored();
        assertEquals("Plain", NavMainActivity.currentRobot.getName());
    }

    @Test
    public void configFileIsImportedAndAppRestarts() throws Exception {
        // The import reads external storage only with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "RobotConfig.frc");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // The file holds the list encrypted with the same key as the preferences.
            out.write(CipherUtil.encrypt(new Gson().toJson(Arrays.asList(StartedApp.standInRobot("Imported"))), "CONFIG_ENCRYPTION_KEY"));
        }
        // Importing restarts the app, which must call System.exit exactly once.
        assertEquals(1, StartedApp.exitsDuring(StartedApp::launchStored));
        assertFalse(file.exists());
        // The imported file is renamed rather than deleted.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "RobotConfig.imported.frc").exists());
        assertTrue(storedRobots().contains("\"name\":\"Imported\""));
    }

    @Test
    public void robotWithoutAddressIsFoundByHello() throws Exception {
        // The robot starts with "::1" instead of the address the server answers on.
        RobotDevice unknown = new RobotDevice("::1", "Found", RobotStandIn.TOKEN, RobotStandIn.DEVICE_ID);
        StartedApp.storeRobots(unknown);
        context.getSharedPreferences("settings", 0).edit().putString("discovery_address", "127.0.0.1").commit();
        StartedApp.launchStored();
        // getHostAddress gives the same text form the app stores, so the comparison does not
        // depend on how the address was written.
        assertEquals(InetAddress.getByName("127.0.0.1").getHostAddress(), NavMainActivity.currentRobot.getIp());
        assertTrue(storedRobots().contains("\"ip\":\"127.0.0.1\""));
    }
}
