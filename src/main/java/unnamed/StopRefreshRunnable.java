/*
 * Stops the history spinner after a failed load, reaching the fragment through the update
 * runnable's loader; any exception is swallowed.
 */
package unnamed;

public class StopRefreshRunnable implements Runnable {
    public final UpdateListRunnable updateRunnable;

    public StopRefreshRunnable(UpdateListRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }

    @Override
    public void run() {
        try{
            HistoryFragment.getSwipeRefreshLayout(updateRunnable.loader.historyFragment).setRefreshing(false);
        }catch(Exception ex) {}
    }
}
