/*
 * Configures and shows the ProgressDialog that UpdateTask created, once the robot has accepted the
 * OTA request. It is posted to the main looper, and OtaStatePollTask's runnables later update this
 * same dialog.
 */
package unnamed;

import android.app.ProgressDialog;

import de.briroto.xiaomi.R;

public class ShowProgressRunnable implements Runnable {

    public final UpdateTask updateTask;
    public final ProgressDialog progressDialog;

    public ShowProgressRunnable(UpdateTask updateTask, ProgressDialog progressDialog) {

        this.updateTask = updateTask;
        this.progressDialog = progressDialog;
    }

    public void run() {
        try {
            // set the title
            progressDialog.setTitle(updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.updating));

            // set the message
            progressDialog.setMessage(updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.updating_explain));

            // Not cancelable, so the user cannot close it during the update; in this code only
            // ShowUpdateCompletedRunnable dismisses it.
            progressDialog.setCancelable(false);
            // horizontal style shows a progress bar
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // HIDE THE PERCENT NUMBERS
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);

            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
