/*
 * Performs one status poll for the control screen on a background thread. It runs a one-time hello
 * exchange to learn the robot's clock offset and a one-time model lookup that is saved to
 * settings. Then it sends a get_status request and hands the decoded reply to StatusUpdater on the
 * main thread. Each run opens its own UDP sockets and closes them with try-with-resources.
 * Failures are counted in the fragment's errorCount, which StatusUpdater shares, and the third in
 * a row brings up the no-connection bar.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.erz.joysticklibrary.JoyStick;
import com.google.gson.Gson;

import de.briroto.xiaomi.NavMainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONObject;

import unnamed.PacketCodec.DecodedPacket;

/**
 * Holds the views that StatusUpdater edits, so each poller belongs to one created view hierarchy.
 */
class StatusPoller implements Runnable {
    final RobotControlFragment fragment;
    final FancyButton powerButton;
    final FancyButton startButton;
    final FancyButton homeButton;
    final FancyButton spotButton;
    final FancyButton findButton;
    final JoyStick joystick;
    final NumberProgressBar batteryBar;
    final View rootView;

    StatusPoller(RobotControlFragment fragment,
                 FancyButton powerButton,
                 FancyButton startButton,
                 FancyButton homeButton,
                 FancyButton spotButton,
                 FancyButton findButton,
                 JoyStick joystick,
                 NumberProgressBar batteryBar,
                 View rootView) {
        this.fragment = fragment;
        this.powerButton = powerButton;
        this.startButton = startButton;
        this.homeButton = homeButton;
        this.spotButton = spotButton;
        this.findButton = findButton;
        this.joystick = joystick;
        this.batteryBar = batteryBar;
        this.rootView = rootView;
    }

    public void run() {
        // handshakeDone is static, so once any instance gets a hello reply the handshake is
        // skipped until the drawer switches to another robot.
        if (!RobotControlFragment.handshakeDone) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setReuseAddress(true);
                // The hello packet is built with -1 in its first two fields, the token bytes, and
                // no payload.
                DecodedPacket helloPacket = new DecodedPacket(
                        -1L,
                        -1,
                        NavMainActivity.currentRobot.getToken().getBytes(),
                        null);

                byte[] encoded = PacketCodec.encode(helloPacket);
                // The buffer is sized to the 16-bit UDP length limit, so any reply fits.
                byte[] responseData = new byte[65535];

                // Up to 30 tries with a 2 s receive timeout each, so about a minute at most. The
                // loop quits early once paused is set or fragment.isAdded() is false. If every try
                // fails, handshakeDone stays false and the status request below still runs.
                for (int retry = 0; retry < 30; retry++) {
                    if (RobotControlFragment.paused || !fragment.isAdded()) {
                        return;
                    }

                    try {
                        socket.send(new DatagramPacket(
                                encoded,
                                encoded.length,
                                NavMainActivity.currentRobot.getRobotAddress(),
                                54321));

                        DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
                        socket.setSoTimeout(2000);
                        socket.receive(responsePacket);

                        DecodedPacket helloResponse = PacketCodec.decode(responseData);
                        // Stores the offset in seconds between the robot's clock and this device's
                        // clock. Example: a robot timestamp of 1000 and a local time of 990 give
                        // an offset of 10.
                        RobotProtocol.timeOffset = (int) (helloResponse.timestamp - (System.currentTimeMillis() / 1000L));
                        RobotControlFragment.handshakeDone = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                NavMainActivity.currentRobot.reportError();
                e.printStackTrace();
            }
        }

        try (DatagramSocket statusSocket = new DatagramSocket()) {
            // Checked again after the handshake, because the handshake can take up to a minute.
            if (RobotControlFragment.paused || !fragment.isAdded()) {
                return;
            }

            try {
                // Runs only while the model is unknown. Once the model is set, the robot is
                // written back into the list at robotIndex and the whole list is saved, encrypted,
                // under the Robots key. Any failure here is reported, and the status request below
                // still runs.
                if (NavMainActivity.currentRobot.getModel() == null) try (DatagramSocket client = new DatagramSocket()) {
                    client.setReuseAddress(true);
                    RobotProtocol.sendPacket(
                            client,
                            NavMainActivity.currentRobot.getRobotAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "miIO.info", null));

                    byte[] responseBytes = RobotProtocol.receivePacket(client, 2000);
                    DecodedPacket response =
                            PacketCodec.decode(responseBytes, NavMainActivity.currentRobot.getToken().getBytes());
                    JSONObject json = new JSONObject(new String(response.payload));
                    JSONObject result = (JSONObject) json.get("result");

                    NavMainActivity.currentRobot.setModel(result.getString("model"));
                    NavMainActivity.robots.set(MainNavHelper.robotIndex, NavMainActivity.currentRobot);

                    SharedPreferences prefs =
                            fragment.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    String json2Save = new Gson().toJson(NavMainActivity.robots);
                    editor.putString("Robots", CipherUtil.encrypt(json2Save, "CONFIG_ENCRYPTION_KEY"));
                    editor.commit();
                }
            } catch (Exception e) {
                NavMainActivity.currentRobot.reportError();
            }

            DatagramSocket client = statusSocket;
            client.setReuseAddress(true);
            RobotProtocol.sendPacket(
                    client,
                    NavMainActivity.currentRobot.getRobotAddress(),
                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_status", null));

            // Waits up to 2000 ms for the reply.
            byte[] responseBytes = RobotProtocol.receivePacket(client, 2000);
            DecodedPacket robotResponse =
                    PacketCodec.decode(responseBytes, NavMainActivity.currentRobot.getToken().getBytes());

            // Views must be changed on the main thread, so the reply is posted there rather than
            // applied here.
            new Handler(Looper.getMainLooper()).post(new StatusUpdater(this, robotResponse));
        } catch (Exception e) {
            NavMainActivity.currentRobot.reportError();
            // Only a count of exactly 3 shows the bar, so later failures add no more bars until an
            // accepted reply resets the count.
            fragment.errorCount++;

            if (fragment.errorCount == 3) {
                fragment.showNoConnection(rootView);
            }
        }
    }
}
