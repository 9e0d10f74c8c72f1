/*
 * Runs on the main thread each time the robot reports installing. It makes the progress dialog
 * indeterminate, since no percentage is requested in this state, and shows the installing message.
 */
package unnamed;

import de.briroto.xiaomi.R;

public class ShowInstallingRunnable implements Runnable {

    public final OtaStatePollTask pollTask;

    public ShowInstallingRunnable(OtaStatePollTask pollTask) {

        this.pollTask = pollTask;
    }

    public void run() {
        try {
            pollTask.dialog.setIndeterminate(true);
            pollTask.dialog.setMessage(pollTask.updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.installing_update));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
