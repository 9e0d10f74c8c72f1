package unnamed;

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
            AlertHelper.AlertBuilder alertBuilder = new AlertHelper.AlertBuilder(pollTask.updateTask.clickListener.itemListener.firmwareFragment.s());
            alertBuilder.setTitle("Update");
            alertBuilder.setMessage(pollTask.updateTask.clickListener.itemListener.firmwareFragment.L(R.string.update_completed));
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("OK", null);
            alertBuilder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
