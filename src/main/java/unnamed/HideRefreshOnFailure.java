/*
 * Stops the refresh spinner of the loader's fragment. ShowAlarmsTask posts it to the main looper
 * after a failed load.
 */
package unnamed;

public class HideRefreshOnFailure implements Runnable {
    public final ShowAlarmsTask showTask;

    public HideRefreshOnFailure(ShowAlarmsTask showAlarmsTask) {
        this.showTask = showAlarmsTask;
    }

    @Override
    public void run() {
        ScheduleFragment.getRefreshLayout(this.showTask.loader.fragment).setRefreshing(false);
    }
}
