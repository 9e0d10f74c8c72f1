/*
 * Last step of the failed-state path, run through runOnUiThread by ReportUpdateErrorRunnable. It
 * reaches the fragment by walking back through the poll task, UpdateTask and both click listeners,
 * then shows a non-cancelable update-error alert.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;

import de.briroto.xiaomi.R;

public class ShowUpdateErrorDialogRunnable implements Runnable {

    public final ReportUpdateErrorRunnable reportRunnable;

    public ShowUpdateErrorDialogRunnable(ReportUpdateErrorRunnable reportRunnable) {

        this.reportRunnable = reportRunnable;
    }

    public void run() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(reportRunnable.pollTask.updateTask.clickListener.itemListener.firmwareFragment.getContext());
        alertBuilder.setTitle("Update");
        alertBuilder.setMessage(reportRunnable.pollTask.updateTask.clickListener.itemListener.firmwareFragment.getString(R.string.update_error));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.create().show();
    }
}
