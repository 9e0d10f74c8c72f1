package unnamed;

import de.briroto.xiaomi.R;

public class ShowFailedDialogRunnable implements Runnable {

    public final UpdateTask updateTask;

    public ShowFailedDialogRunnable(UpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    public void run() {
        AlertHelper.AlertBuilder alertBuilder = new AlertHelper.AlertBuilder(updateTask.clickListener.itemListener.firmwareFragment.s());
        alertBuilder.setTitle("Update");
        alertBuilder.setMessage(updateTask.clickListener.itemListener.firmwareFragment.L(R.string.update_error));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.create().show();
    }
}
