package unnamed;

import de.briroto.xiaomi.R;

public class ShowUpdateErrorDialogRunnable implements Runnable {

    public final ReportUpdateErrorRunnable reportRunnable;

    public ShowUpdateErrorDialogRunnable(ReportUpdateErrorRunnable reportRunnable) {

        this.reportRunnable = reportRunnable;
    }

    public void run() {
        AlertHelper.AlertBuilder alertBuilder = new AlertHelper.AlertBuilder(reportRunnable.pollTask.updateTask.clickListener.itemListener.firmwareFragment.s());
        alertBuilder.setTitle("Update");
        alertBuilder.setMessage(reportRunnable.pollTask.updateTask.clickListener.itemListener.firmwareFragment.L(R.string.update_error));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.create().show();
    }
}
