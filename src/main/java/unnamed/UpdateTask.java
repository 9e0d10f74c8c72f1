/*
 * Starts a firmware update on the robot from a worker thread. It builds OTA parameters from the
 * package URL and MD5 at the confirmed list position, sends them over UDP and reads the reply
 * within 2000 ms. An ok result posts ShowProgressRunnable and starts OtaStatePollTask on another
 * thread with the same dialog. Any other result shows ShowFailedDialogRunnable, and any exception
 * shows ShowExceptionDialogRunnable.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import de.briroto.xiaomi.NavMainActivity;

import java.net.DatagramSocket;

import org.json.JSONObject;

public class UpdateTask implements Runnable {

    public final ConfirmUpdateClickListener clickListener;

    public UpdateTask(ConfirmUpdateClickListener clickListener) {

        this.clickListener = clickListener;
    }

    public void run() {
        // The ProgressDialog below is constructed on this worker thread, and Dialog construction
        // creates a Handler, which needs a looper on the calling thread.
        Looper.prepare();


        try (DatagramSocket sock = new DatagramSocket()) {

            sock.setReuseAddress(true);

            JSONObject params = new JSONObject();
            params.put("mode", "normal");
            params.put("install", "1");

            // The confirmed row position indexes both parallel arrays, so the URL and the MD5 come
            // from the same list entry.
            params.put("app_url", clickListener.itemListener.firmwareFragment.firmwarePackage[clickListener.position]);
            params.put("file_md5", clickListener.itemListener.firmwareFragment.firmwarePackagemd5[clickListener.position]);

            params.put("proc", "dnld install");

            RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequestObject(NavMainActivity.currentRobot, "miIO.ota", params));

            String response = new String(PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload);


            // create the dialog
            final ProgressDialog progressDialog = new ProgressDialog(clickListener.itemListener.firmwareFragment.getContext());

            JSONObject json = new JSONObject(response);
            String resultState = json.getJSONArray("result").getString(0);
            // Only a first result element equal to ok counts as accepted. The dialog is created
            // before this check but shown only on acceptance.
            if (resultState.equals("ok")) {


                new Handler(Looper.getMainLooper()).post(new ShowProgressRunnable(this, progressDialog));

                new Thread(new OtaStatePollTask(this, progressDialog)).start();

            } else {
                //error handling
                try {
                    clickListener.itemListener.firmwareFragment.getActivity().runOnUiThread(new ShowFailedDialogRunnable(this));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();

            try {
                clickListener.itemListener.firmwareFragment.getActivity().runOnUiThread(new ShowExceptionDialogRunnable(this));
            } catch (Exception exx) {
                exx.printStackTrace();
            }

        }

    }
}
