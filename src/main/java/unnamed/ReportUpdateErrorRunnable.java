/*
 * Posted to the main looper for the failed state. It forwards to ShowUpdateErrorDialogRunnable
 * through the fragment's activity and prints any exception.
 */
package unnamed;

public class ReportUpdateErrorRunnable implements Runnable {

    public final OtaStatePollTask pollTask;

    public ReportUpdateErrorRunnable(OtaStatePollTask pollTask) {

        this.pollTask = pollTask;
    }

    public void run() {
        try {

            pollTask.updateTask.clickListener.itemListener.firmwareFragment.getActivity().runOnUiThread(new ShowUpdateErrorDialogRunnable(this));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
