/*
 * Runs on the main thread for each downloading poll. It makes the dialog determinate, sets the
 * downloading message, then sets progress from the first element of the reply's result array, so a
 * payload {"result":[42]} sets progress to 42. A malformed payload is printed and the previous
 * progress stays.
 */
package unnamed;

import de.briroto.xiaomi.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProgressRunnable implements Runnable {

    public final OtaStatePollTask pollTask;
    public final PacketCodec.DecodedPacket packet;

    public UpdateProgressRunnable(OtaStatePollTask pollTask, PacketCodec.DecodedPacket packet) {

        this.pollTask = pollTask;
        this.packet = packet;
    }

    public void run() {
        try {
            pollTask.dialog.setIndeterminate(false);
            pollTask.dialog.setMessage(pollTask.updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.downloading_update));
            JSONObject json = new JSONObject(new String(packet.payload));
            JSONArray resultpercent = json.getJSONArray("result");
            pollTask.dialog.setProgress(resultpercent.getInt(0));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
