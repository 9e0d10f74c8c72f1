/*
 * Shows a non-cancelable update-error alert when UpdateTask throws while sending the OTA request
 * or reading its reply. UpdateTask runs it through runOnUiThread, and OK only closes the alert.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;

import de.briroto.xiaomi.R;

public class ShowExceptionDialogRunnable implements Runnable {

    public final UpdateTask updateTask;

    public ShowExceptionDialogRunnable(UpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    public void run() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(updateTask.clickListener.itemListener.firmwareFragment.getContext());
        alertBuilder.setTitle("Update");
        alertBuilder.setMessage(updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.update_error));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.create().show();
    }
}
