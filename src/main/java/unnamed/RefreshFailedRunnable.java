/*
 * Main-thread step posted when the loader thread throws; it stops the history spinner and swallows
 * any exception.
 */
package unnamed;

public class RefreshFailedRunnable implements Runnable {
    public final HistoryLoader loader;

    public RefreshFailedRunnable(HistoryLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try{
            HistoryFragment.getSwipeRefreshLayout(loader.historyFragment).setRefreshing(false);
        }catch(Exception ex) {}
    }
}
