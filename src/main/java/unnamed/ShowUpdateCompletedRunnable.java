/*
 * Posted when the robot returns to idle. It closes the shared progress dialog and shows a
 * non-cancelable alert that the update completed; any exception, such as a fragment without a
 * context, is printed and no alert appears.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;

import de.briroto.xiaomi.R;

public class ShowUpdateCompletedRunnable implements Runnable {

    public final OtaStatePollTask pollTask;

    public ShowUpdateCompletedRunnable(OtaStatePollTask pollTask) {

        this.pollTask = pollTask;
    }

    public void run() {
        try {
            pollTask.dialog.dismiss();
            pollTask.dialog.hide();
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(pollTask.updateTask.clickListener.itemListener.firmwareFragment.getContext());
            alertBuilder.setTitle("Update");
            alertBuilder.setMessage(pollTask.updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.update_completed));
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("OK", null);
            alertBuilder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
