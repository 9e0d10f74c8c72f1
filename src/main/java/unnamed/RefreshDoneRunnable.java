/*
 * Main-thread step that stops the history spinner after a load attempt; any exception from the
 * call is swallowed.
 */
package unnamed;

public class RefreshDoneRunnable implements Runnable {
    public final HistoryLoader loader;

    public RefreshDoneRunnable(HistoryLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try{
            HistoryFragment.getSwipeRefreshLayout(loader.historyFragment).setRefreshing(false);
        }catch(Exception ex) {}
    }
}
