/*
 * Polls the robot's OTA state every half second on its own thread until the state is idle or
 * failed, and drives the shared ProgressDialog through runnables posted to the main looper. Each
 * round opens a fresh UDP socket, asks for the state and maps the string to a code. While
 * downloading it also requests progress and posts UpdateProgressRunnable; while installing it
 * posts ShowInstallingRunnable. Idle posts ShowUpdateCompletedRunnable and failed posts
 * ReportUpdateErrorRunnable, and both end the loop.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import de.briroto.xiaomi.NavMainActivity;

import java.net.DatagramSocket;

import org.json.JSONObject;

public class OtaStatePollTask implements Runnable {

    /**
     * The posted runnables reach the fragment through updateTask and the dialog that
     * ShowProgressRunnable showed through dialog.
     */
    public final UpdateTask updateTask;
    public final ProgressDialog dialog;

    public OtaStatePollTask(UpdateTask updateTask, ProgressDialog progressDialog) {

        this.updateTask = updateTask;
        this.dialog = progressDialog;
    }

    public void run() {
        // Gives this worker thread a looper. Looper.loop is never called, and all UI work goes to
        // the main looper instead.
        Looper.prepare();
        // polling stops once the update has finished or failed
        int polling = 1;

        // Timeouts, socket errors and bad JSON are printed and the loop simply retries. Only the
        // idle or failed states set polling to 0.
        while (polling != 0) {
            try {
                Thread.sleep(500);

                try (DatagramSocket sock = new DatagramSocket()) {

                    sock.setReuseAddress(true);
                    RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequestObject(NavMainActivity.currentRobot, "miIO.get_ota_state", null));

                    String response = new String(PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload);
                    try {
                        JSONObject json = new JSONObject(response);
                        String otaState = json.getJSONArray("result").getString(0);
                        int currentOtaState;

                        // Mapping: downloading gives 2, installing 3, idle 1, failed 0 and
                        // anything else -1, which the default branch ignores so polling continues.
                        // For example, a result array starting with "downloading" yields 2 and
                        // triggers a progress request.
                        switch (otaState) {
                            case "downloading":
                                currentOtaState = 2;
                                break;
                            case "installing":
                                currentOtaState = 3;
                                break;
                            case "idle":
                                currentOtaState = 1;
                                break;
                            case "failed":
                                currentOtaState = 0;
                                break;
                            default:
                                currentOtaState = -1;
                                break;
                        }

                        switch (currentOtaState) {
                            case 1:
                                try {
                                    new Handler(Looper.getMainLooper()).post(new ShowUpdateCompletedRunnable(this));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                polling = 0;


                                break;
                            case 0:

                                try {

                                    new Handler(Looper.getMainLooper()).post(new ReportUpdateErrorRunnable(this));

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                polling = 0;


                                break;
                            case 2:


                                // The progress request reuses this round's socket. The decoded
                                // packet is handed over unparsed, and UpdateProgressRunnable reads
                                // the percentage on the main thread.
                                RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequestObject(NavMainActivity.currentRobot, "miIO.get_ota_progress", null));

                                PacketCodec.DecodedPacket progressPacket = PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes());


                                new Handler(Looper.getMainLooper()).post(new UpdateProgressRunnable(this, progressPacket));


                                break;
                            case 3:

                                new Handler(Looper.getMainLooper()).post(new ShowInstallingRunnable(this));

                                // installing
                                break;
                            default:

                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}
