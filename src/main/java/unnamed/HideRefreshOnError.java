/*
 * AlarmLoader posts this when loading throws. It stops the fragment's refresh spinner on the main
 * thread and drops any exception that raises.
 */
package unnamed;

public class HideRefreshOnError implements Runnable {
    public final AlarmLoader loader;

    public HideRefreshOnError(AlarmLoader alarmLoader) {
        this.loader = alarmLoader;
    }

    @Override
    public void run() {
        try {
            ScheduleFragment.getRefreshLayout(this.loader.fragment).setRefreshing(false);
        } catch (Exception ignored) {
        }
    }
}
